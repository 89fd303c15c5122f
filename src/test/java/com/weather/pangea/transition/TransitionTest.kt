package com.weather.pangea.transition

import com.weather.pangea.time.TimeSpan
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.setMain
import kotlinx.coroutines.withContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test

/**
 * Transitions play on the shared looper in real time, on a main thread of their own here.
 */
class TransitionTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun useMainThread() {
            Dispatchers.setMain(Executors.newSingleThreadExecutor().asCoroutineDispatcher())
        }
    }

    private val values = CopyOnWriteArrayList<Double>()

    private fun transition(isReversed: Boolean, vararg keyFrames: KeyFrame) =
        DoubleTransition(0.0, keyFrames.toList(), isReversed, null) { values += it }

    private fun onMain(block: () -> Unit) = runBlocking { withContext(Dispatchers.Main) { block() } }

    private fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out, values: $values" }
            Thread.sleep(5)
        }
    }

    private fun playToEnd(transition: Transition): List<Double> {
        onMain { transition.start() }
        waitUntil { values.isNotEmpty() && !transition.isPlaying }
        return values.toList()
    }

    private fun assertMonotonic(values: List<Double>, increasing: Boolean) {
        values.zipWithNext().forEach { (a, b) -> assertTrue("$values", if (increasing) b >= a else b <= a) }
    }

    @Test
    fun forwardPlaysFromTheStartValueToTheLastKeyFrame() {
        val played = playToEnd(transition(false, KeyFrame(TimeSpan(milliseconds = 300), 100.0)))

        assertMonotonic(played, increasing = true)
        assertTrue("$played", played.first() < 50.0)
        assertEquals(100.0, played.last(), 0.0)
    }

    @Test
    fun reversePlaysFromTheLastKeyFrameBackToTheStartValue() {
        val played = playToEnd(transition(true, KeyFrame(TimeSpan(milliseconds = 300), 100.0)))

        assertMonotonic(played, increasing = false)
        assertTrue("$played", played.first() > 50.0)
        assertEquals(0.0, played.last(), 0.0)
    }

    @Test
    fun resumeGoesOnFromWhereItStopped() {
        for (isReversed in listOf(false, true)) {
            values.clear()
            val transition = transition(isReversed, KeyFrame(TimeSpan(milliseconds = 1_000), 100.0))
            onMain { transition.start() }
            waitUntil { values.any { abs(it - 50.0) < 30.0 } }
            onMain { transition.stop() }
            Thread.sleep(50)
            val atStop = values.last()

            Thread.sleep(300)
            onMain { transition.resume() }
            waitUntil { values.last() != atStop }
            assertTrue("reversed: $isReversed, $atStop then ${values.last()}", abs(values.last() - atStop) < 15.0)

            waitUntil { !transition.isPlaying }
            assertEquals(if (isReversed) 0.0 else 100.0, values.last(), 0.0)
        }
    }

    @Test
    fun aKeyFrameSpanningNoTimeIsReachedAtOnce() {
        val played = playToEnd(
            transition(true, KeyFrame(TimeSpan.ZERO, 50.0), KeyFrame(TimeSpan(milliseconds = 200), 100.0))
        )

        assertTrue("$played", played.none { it.isNaN() })
        assertEquals(50.0, played.last(), 0.0)
    }
}
