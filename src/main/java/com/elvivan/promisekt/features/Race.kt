package com.elvivan.promisekt.features

import com.elvivan.promisekt.Guarantee
import com.elvivan.promisekt.PMKError
import com.elvivan.promisekt.PMKUnambiguousInitializer
import com.elvivan.promisekt.Promise
import com.elvivan.promisekt.Thenable

/**
 Generate a promise that resolves as soon as one of the provided thenables resolves.
 - Returns: A new promise that takes the result of the first thenable to resolve.
 */
@Suppress("UNCHECKED_CAST")
fun <T> race(vararg thenables: Thenable<T>): Promise<T> {
    return race(thenables.asIterable())
}

fun <T> race(thenables: Iterable<Thenable<T>>): Promise<T> {
    // An empty input could never settle, so it is rejected with bad input right away.
    if (thenables.count() == 0)
        return Promise(PMKError.badInput())

    val pending = Promise<T>(PMKUnambiguousInitializer.pending)
    for (pipe in thenables) {
        // Every input seals the same box, so the first to settle decides the result.
        pipe.pipe { pending.box.seal(it) }
    }

    return pending
}

/**
 Generate a guarantee that resolves as soon as one of the provided guarantees resolves.
 - Returns: A new guarantee that takes the value of the first guarantee to resolve.
 */
@Suppress("UNCHECKED_CAST")
fun <T> raceGuarantee(vararg guarantees: Guarantee<T>): Guarantee<T> {
    return raceGuarantee(guarantees.asIterable())
}

fun <T> raceGuarantee(guarantees: Iterable<Guarantee<T>>): Guarantee<T> {
    // Unlike race, empty input is not rejected, and the guarantee then never resolves.
    val guarantee = Guarantee<T>(PMKUnambiguousInitializer.pending)
    for (pipe in guarantees) {
        pipe.pipeTo { guarantee.box.seal(it) }
    }
    return guarantee
}
