package com.elvivan.promisekt

/** Like a promise, but it can only fulfil. */
class Guarantee<T>(@Suppress("UNUSED_PARAMETER") initializer: PMKUnambiguousInitializer) {
    val box = Box<T>()

    fun pipeTo(to: (T) -> Unit) = box.inspect(to)

    companion object {
        /** A pending guarantee and the function that seals it. */
        fun <T> pending(): Pair<Guarantee<T>, (T) -> Unit> {
            val guarantee = Guarantee<T>(PMKUnambiguousInitializer.pending)
            return Pair(guarantee, { value: T -> guarantee.box.seal(value) })
        }
    }
}
