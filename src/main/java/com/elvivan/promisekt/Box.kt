package com.elvivan.promisekt

/**
 * Holds a value that is set once. Handlers added before it is sealed run when it is sealed; those
 * added after run at once. Each handler runs once.
 */
class Box<R> {
    private var value: R? = null
    private var sealed = false
    private val handlers = mutableListOf<(R) -> Unit>()

    fun seal(value: R) {
        val waiting: List<(R) -> Unit>
        synchronized(this) {
            if (sealed) return
            this.value = value
            sealed = true
            waiting = handlers.toList()
            handlers.clear()
        }
        waiting.forEach { it(value) }
    }

    fun inspect(handler: (R) -> Unit) {
        val current: R
        synchronized(this) {
            if (!sealed) {
                handlers.add(handler)
                return
            }
            @Suppress("UNCHECKED_CAST")
            current = value as R
        }
        handler(current)
    }
}

/** How a promise settled: with a value or with an error. */
sealed class Result<out T> {
    data class Fulfilled<out T>(val value: T) : Result<T>()
    data class Rejected(val error: Throwable) : Result<Nothing>()
}

/** Distinguishes the constructor of a pending promise or guarantee. */
enum class PMKUnambiguousInitializer { pending }

class PMKError(message: String) : Exception(message) {
    companion object {
        /** The input given to a function could not produce a result. */
        fun badInput() = PMKError("bad input")
    }
}
