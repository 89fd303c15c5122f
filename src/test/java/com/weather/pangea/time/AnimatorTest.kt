package com.weather.pangea.time

import com.weather.pangea.core.ComparableRange
import com.weather.pangea.core.Round
import kotlin.math.roundToLong
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestCoroutineScheduler
import kotlinx.datetime.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Virtual time drives the animator's modes. Robolectric hosts it: the coroutine machinery probes
 * android.os.Build, which fails outside the sandbox and breaks later Robolectric tests in the JVM.
 */
@RunWith(RobolectricTestRunner::class)
class AnimatorTest {
    private val start = Instant.parse("2024-05-01T12:00:00Z")
    private val scheduler = TestCoroutineScheduler()

    // Frames 1..3 one hour apart, no frames for half an hour, then frames 4..5 one hour apart.
    private val storyBoard = listOf(
        FrameSpan(3, TimeSpan(hours = 2)),
        FrameSpan(0, TimeSpan(minutes = 30)),
        FrameSpan(2, TimeSpan(hours = 1))
    )

    // Virtual time drives the modes' delays, so each frame waits its play or dwell rate exactly.
    private fun animator(slidingEnabled: Boolean = false) = Animator(
        dwellRate = TimeSpan(seconds = 5),
        playRate = TimeSpan(seconds = 1),
        slidingEnabled = slidingEnabled,
        startTime = start,
        storyBoard = storyBoard,
        coroutineContext = StandardTestDispatcher(scheduler),
        systemRefreshFlow = emptyFlow()
    )

    /**
     * Fractional hours become whole minutes past the start: hours(2.3) is start plus 138 minutes,
     * hours(2.5) plus 150.
     */
    private fun hours(value: Double) = start + TimeSpan(minutes = (value * 60).roundToLong())

    @Test
    fun playStepsThroughFramesDwellsOnTheLastAndStops() {
        val animator = animator()
        val frames = mutableListOf<Int>()
        val changing = mutableListOf<FrameChangingEvent>()
        var started = 0
        var stopped = 0
        animator.frameChanged += { frames += it }
        animator.frameChanging += { changing += it }
        animator.started += { started++ }
        animator.stopped += { stopped++ }

        animator.play()
        assertTrue(animator.isPlaying)
        // At a 1 s play rate the step to frame 2 comes at 1 s; 1.5 s stops short of the next step
        // at 2 s.
        scheduler.advanceTimeBy(1_500)
        assertEquals(listOf(2), frames)
        // Frame 2's range runs from its own time, 1 h, to frame 3's time, 2 h.
        assertEquals(FrameChangingEvent(2, hours(1.0), TimeSpan.ZERO, ComparableRange(hours(1.0), hours(2.0))), changing[0])
        assertEquals(hours(1.0), animator.time)
        assertEquals(hours(2.0), animator.findNextFrame()?.time)

        // Frames 3, 4 and 5 follow at 2, 3 and 4 s.
        scheduler.advanceTimeBy(3_000)
        assertEquals(listOf(2, 3, 4, 5), frames)
        // The last frame has no next one, so its range closes on its own time, 3.5 h.
        assertEquals(ComparableRange(hours(3.5), hours(3.5)), changing.last().frameRange)
        scheduler.advanceTimeBy(4_000) // the last frame dwells for 5 s
        assertEquals(listOf(2, 3, 4, 5), frames)
        // Frame 5 came at 4 s, so its 5 s dwell ends at 9 s and play wraps back to frame 1 at the
        // start time.
        scheduler.advanceTimeBy(1_000)
        assertEquals(listOf(2, 3, 4, 5, 1), frames)
        assertEquals(start, animator.time)

        animator.stop()
        scheduler.advanceTimeBy(10_000)
        assertFalse(animator.isPlaying)
        assertNull(animator.findNextFrame())
        assertEquals(listOf(2, 3, 4, 5, 1), frames)
        // Wrapping to frame 1 raised no second started event.
        assertEquals(1 to 1, started to stopped)
    }

    @Test
    fun playWaitsForTheDelayThatAFrameChangeAsksFor() {
        val animator = animator()
        val changing = mutableListOf<Instant>()
        animator.frameChanging += {
            changing += it.time
            animator.delay(TimeSpan(seconds = 10))
        }

        animator.play()
        // The first change, at 1 s, asked for 10 s, so at 5 s frame 2 has been announced but is
        // not yet shown.
        scheduler.advanceTimeBy(5_000)
        assertEquals(listOf(hours(1.0)), changing)
        assertTrue(animator.isDelayed)
        assertEquals(1, animator.playhead.frame)

        // Resuming ends the delay early, and the pending frame shows without more virtual time
        // passing.
        animator.resume()
        scheduler.runCurrent()
        assertEquals(2, animator.playhead.frame)
        assertEquals(hours(1.0), animator.time)

        // A delay that nobody ends runs out by itself.
        scheduler.advanceTimeBy(10_000)
        assertEquals(listOf(hours(1.0), hours(2.0)), changing)
        assertEquals(2, animator.playhead.frame)
        // The change to frame 3 came at 6 s and asked for its own 10 s, which run out at 16 s.
        scheduler.advanceTimeBy(2_000)
        assertEquals(3, animator.playhead.frame)
    }

    @Test
    fun slidingMovesTheStartTimeByTheTimeThatPassed() {
        val animator = animator(slidingEnabled = true)
        val events = mutableListOf<TimeChangedEvent>()
        animator.timeChanged += { events += it }

        animator.slideBy(start, currentTime - TimeSpan(hours = 1))

        val slide = events.single().slideAmount
        // The minute of slack covers time that passes while the test runs.
        assertTrue("slid by $slide", slide >= TimeSpan(hours = 1) && slide < TimeSpan(hours = 1, minutes = 1))
        assertEquals(start + slide, animator.startTime)
        assertEquals(start + slide, events.single().time)
    }

    @Test
    fun storyBoardMapsFramesAndTimesAcrossAGapWithoutFrames() {
        val animator = animator()

        // The empty half hour puts frame 4 at 2.5 h rather than 3 h.
        assertEquals(listOf(start, hours(1.0), hours(2.0), hours(2.5), hours(3.5)), (1..5).map { animator.findTime(it) })
        // 2.3 h is 0.2 h from frame 4 and 0.3 h from frame 3, so NEAREST picks 4.
        assertEquals(4, animator.findFrame(hours(2.3), Round.NEAREST))
        assertEquals(3, animator.findFrame(hours(2.1), Round.NEAREST))
        assertEquals(3, animator.findFrame(hours(2.4), Round.DOWN))
        assertEquals(2, animator.findFrame(hours(1.2), Round.NEAREST))
        // A time past the last frame gives the last frame.
        assertEquals(5, animator.findFrame(hours(9.0), Round.NEAREST))

        // Two frames over one hour sit at 0 h and 1 h, so a frame past the end maps to 1 h.
        animator.storyBoard = listOf(FrameSpan(2, TimeSpan(hours = 1)))
        assertEquals(2, animator.length)
        assertEquals(hours(1.0), animator.findTime(7))
        try {
            animator.storyBoard = listOf(FrameSpan(0, TimeSpan(hours = 1)))
            throw AssertionError("a story board without frames must be refused")
        } catch (expected: IllegalArgumentException) {
            // The refused board leaves the previous one in place.
            assertEquals(2, animator.length)
        }
    }
}
