/*
 * Checks three promise helpers. after must not settle before its delay, and race must settle with
 * whichever input settles first. race must also reject with PMKError when given no inputs, and
 * raceGuarantee must take the first guarantee sealed. The await helper blocks on a latch, so the
 * checks work whichever thread settles the promise.
 */
package com.elvivan.promisekt

import com.elvivan.promisekt.features.after
import com.elvivan.promisekt.features.race
import com.elvivan.promisekt.features.raceGuarantee
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class PromiseFeaturesTest {

    private fun <T> Thenable<T>.await(): Result<T> {
        val latch = CountDownLatch(1)
        var result: Result<T>? = null
        // pipe may call back at once on a settled promise or later on another thread; the latch
        // covers both cases. The five-second wait fails the test instead of letting it hang.
        pipe { result = it; latch.countDown() }
        assertTrue("did not settle", latch.await(5, TimeUnit.SECONDS))
        return result!!
    }

    @Test
    fun afterResolvesOnlyOnceTheDelayHasPassed() {
        val start = System.nanoTime()
        val latch = CountDownLatch(1)
        after(0.2).pipeTo { latch.countDown() }
        assertTrue(latch.await(5, TimeUnit.SECONDS))
        assertTrue(System.nanoTime() - start >= TimeUnit.MILLISECONDS.toNanos(200))
    }

    @Test
    fun raceTakesTheFirstToSettleAndRejectsEmptyInput() {
        val (slow, slowResolver) = Promise.pending<String>()
        val (fast, fastResolver) = Promise.pending<String>()
        val winner = race(slow, fast)
        // Fast is rejected before slow fulfils, so the race is expected to end with fast's error
        // even though slow later succeeds.
        fastResolver.reject(IllegalStateException("fast failed"))
        slowResolver.fulfill("slow")
        val result = winner.await()
        assertTrue(result is Result.Rejected && result.error.message == "fast failed")

        val empty = race(emptyList<Thenable<String>>()).await()
        assertTrue(empty is Result.Rejected && empty.error is PMKError)

        val (first, sealFirst) = Guarantee.pending<Int>()
        val (second, sealSecond) = Guarantee.pending<Int>()
        val guaranteed = raceGuarantee(first, second)
        var value = 0
        guaranteed.pipeTo { value = it }
        sealSecond(2)
        sealFirst(1)
        assertEquals(2, value)
    }
}
