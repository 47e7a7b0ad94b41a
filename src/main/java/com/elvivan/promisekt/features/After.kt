/*
 * Creates a pending guarantee and has the global DispatchExecutor seal it with Unit via asyncAfter
 * after the given delay.
 */
package com.elvivan.promisekt.features

import com.elvivan.promisekt.DispatchExecutor
import com.elvivan.promisekt.Guarantee
import com.elvivan.promisekt.asyncAfter

fun after(seconds: Double): Guarantee<Unit> {
    val (pending, seal) = Guarantee.pending<Unit>()
    DispatchExecutor.global.asyncAfter(seconds) {
        seal(Unit)
    }
    return pending
}
