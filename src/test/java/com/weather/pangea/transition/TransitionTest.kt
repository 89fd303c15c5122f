package com.weather.pangea.transition

import android.os.Looper
import com.weather.pangea.time.TimeSpan
import java.time.Duration
import kotlin.math.abs
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Transitions play on the shared looper on the main thread. The test lets real time pass (the
 * transitions' clock) while it runs the main looper, as a device would.
 */
@RunWith(RobolectricTestRunner::class)
class TransitionTest {

    private val values = mutableListOf<Double>()

    private fun transition(isReversed: Boolean, vararg keyFrames: KeyFrame) =
        DoubleTransition(0.0, keyFrames.toList(), isReversed, null) { values += it }

    /**
     * Sleeping and idling the main looper by the same 8 ms keeps the transitions' real clock and
     * the looper in step. The wait gives up after 10 s.
     */
    private fun runUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out, values: $values" }
            Thread.sleep(8)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(8))
        }
    }

    // The shared looper stops itself on its first tick without transitions; a new test's main looper
    // would drop that tick.
    @After
    fun letTheLooperStop() {
        Thread.sleep(50)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    }

    private fun playToEnd(transition: Transition): List<Double> {
        transition.start()
        // Waiting for a first value stops a check made before the first frame from ending the
        // wait.
        runUntil { values.isNotEmpty() && !transition.isPlaying }
        return values.toList()
    }

    private fun assertMonotonic(values: List<Double>, increasing: Boolean) {
        values.zipWithNext().forEach { (a, b) -> assertTrue("$values", if (increasing) b >= a else b <= a) }
    }

    @Test
    fun forwardPlaysFromTheStartValueToTheLastKeyFrame() {
        val played = playToEnd(transition(false, KeyFrame(TimeSpan(milliseconds = 1_000), 100.0)))

        assertMonotonic(played, increasing = true)
        // The first value lies in the lower half, so play begins near the start value.
        assertTrue("$played", played.first() < 50.0)
        // The end value must be hit exactly, with no tolerance.
        assertEquals(100.0, played.last(), 0.0)
    }

    @Test
    fun reversePlaysFromTheLastKeyFrameBackToTheStartValue() {
        val played = playToEnd(transition(true, KeyFrame(TimeSpan(milliseconds = 1_000), 100.0)))

        assertMonotonic(played, increasing = false)
        assertTrue("$played", played.first() > 50.0)
        assertEquals(0.0, played.last(), 0.0)
    }

    @Test
    fun resumeGoesOnFromWhereItStopped() {
        for (isReversed in listOf(false, true)) {
            values.clear()
            val transition = transition(isReversed, KeyFrame(TimeSpan(milliseconds = 1_000), 100.0))
            transition.start()
            // Stop somewhere between 10 and 90, partway through.
            runUntil { values.any { abs(it - 50.0) < 40.0 } }
            transition.stop()
            val atStop = values.last()

            // Real time passes while stopped. At an even pace, counting these 300 ms of the 1 s
            // span would add about 30, which the tolerance of 15 below would catch.
            Thread.sleep(300)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
            transition.resume()
            runUntil { values.last() != atStop }
            assertTrue("reversed: $isReversed, $atStop then ${values.last()}", abs(values.last() - atStop) < 15.0)

            runUntil { !transition.isPlaying }
            assertEquals(if (isReversed) 0.0 else 100.0, values.last(), 0.0)
        }
    }
}
