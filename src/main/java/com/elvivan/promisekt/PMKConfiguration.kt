package com.elvivan.promisekt

import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/** The queues that chained bodies run on: map for transforms, return for done and ensure. */
object PMKConfiguration {
    class Value(val map: Executor, val `return`: Executor)

    var Q = Value(Executor { it.run() }, Executor { it.run() })
}

object DispatchExecutor {
    /** A background pool of daemon threads. */
    val global: Executor = Executors.newCachedThreadPool { runnable ->
        Thread(runnable, "promisekt-global").apply { isDaemon = true }
    }

    internal val timer: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "promisekt-timer").apply { isDaemon = true }
    }
}

/** Runs body on this executor once the given number of seconds has passed. */
fun Executor.asyncAfter(seconds: Double, body: () -> Unit) {
    DispatchExecutor.timer.schedule({ execute(body) }, (seconds * 1000).toLong(), TimeUnit.MILLISECONDS)
}
