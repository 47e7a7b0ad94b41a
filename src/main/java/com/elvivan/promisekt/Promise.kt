package com.elvivan.promisekt

/** Anything that settles once with a Result. */
interface Thenable<T> {
    fun pipe(to: (Result<T>) -> Unit)
}

class Promise<T> private constructor(val box: Box<Result<T>>) : Thenable<T> {

    constructor(@Suppress("UNUSED_PARAMETER") initializer: PMKUnambiguousInitializer) : this(Box())

    /** A promise rejected with the given error. */
    constructor(error: Throwable) : this(Box()) {
        box.seal(Result.Rejected(error))
    }

    override fun pipe(to: (Result<T>) -> Unit) = box.inspect(to)

    companion object {
        fun <T> value(value: T): Promise<T> {
            val promise = Promise<T>(PMKUnambiguousInitializer.pending)
            promise.box.seal(Result.Fulfilled(value))
            return promise
        }

        /** A pending promise and the resolver that settles it. */
        fun <T> pending(): Pair<Promise<T>, Resolver<T>> {
            val promise = Promise<T>(PMKUnambiguousInitializer.pending)
            return Pair(promise, Resolver(promise.box))
        }
    }
}

class Resolver<T>(val box: Box<Result<T>>) {
    fun reject(error: Throwable) = box.seal(Result.Rejected(error))
}

fun <T> Resolver<T>.fulfill(value: T) = box.seal(Result.Fulfilled(value))

/** Runs body on the configured queue; a throw rejects the returned promise. */
private fun <T, U> Thenable<T>.chain(
    queue: java.util.concurrent.Executor,
    body: (Result<T>, Promise<U>) -> Unit
): Promise<U> {
    val next = Promise<U>(PMKUnambiguousInitializer.pending)
    pipe { result ->
        queue.execute {
            try {
                body(result, next)
            } catch (error: Throwable) {
                next.box.seal(Result.Rejected(error))
            }
        }
    }
    return next
}

/** Transforms the value; errors pass through. */
fun <T, U> Thenable<T>.map(transform: (T) -> U): Promise<U> =
    chain(PMKConfiguration.Q.map) { result, next ->
        when (result) {
            is Result.Fulfilled -> next.box.seal(Result.Fulfilled(transform(result.value)))
            is Result.Rejected -> next.box.seal(result)
        }
    }

/** Continues with the thenable the body returns; errors pass through. */
fun <T, U> Thenable<T>.thenMap(body: (T) -> Thenable<U>): Promise<U> =
    chain(PMKConfiguration.Q.map) { result, next ->
        when (result) {
            is Result.Fulfilled -> body(result.value).pipe { next.box.seal(it) }
            is Result.Rejected -> next.box.seal(result)
        }
    }

/** Consumes the value; errors pass through. */
fun <T> Thenable<T>.done(body: (T) -> Unit): Promise<Unit> =
    chain(PMKConfiguration.Q.`return`) { result, next ->
        when (result) {
            is Result.Fulfilled -> {
                body(result.value)
                next.box.seal(Result.Fulfilled(Unit))
            }
            is Result.Rejected -> next.box.seal(result)
        }
    }

/** Runs body whether the promise fulfils or rejects, then passes the result on. */
fun <T> Thenable<T>.ensure(body: () -> Unit): Promise<T> =
    chain(PMKConfiguration.Q.`return`) { result, next ->
        body()
        next.box.seal(result)
    }

/** On an error, continues with the thenable the body returns; a value passes through. */
fun <T> Thenable<T>.recover(body: (Throwable) -> Thenable<T>): Promise<T> =
    chain(PMKConfiguration.Q.map) { result, next ->
        when (result) {
            is Result.Fulfilled -> next.box.seal(result)
            is Result.Rejected -> body(result.error).pipe { next.box.seal(it) }
        }
    }
