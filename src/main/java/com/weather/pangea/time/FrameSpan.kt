/*
 * Maps between 1-based frame numbers and millisecond offsets within a span split into evenly
 * spaced frames. The first frame sits at offset 0 and the last at the full span, so the step is
 * span / (frames - 1).
 */
package com.weather.pangea.time

import com.weather.pangea.core.Round
import kotlin.math.ceil
import kotlin.math.roundToInt
import kotlin.math.roundToLong

public class FrameSpan(val frames: Int, val span: TimeSpan) {

    private val periodPerFrame: Double
        get() = when {
            // With fewer than two frames there is no gap to divide, so the step is 0.
            frames < 2 -> 0.0
            else -> span.totalMilliseconds / (frames - 1)
        }

    init {
        if (frames < 0)
            throw IllegalArgumentException("Frames, $frames, is negative")
    }

    /**
     * With 5 frames over 1000 ms the step is 250 ms, so frame 3 sits at 500 ms.
     */
    internal fun getTimeForFrameMs(time: Int): Long {
        return (this.periodPerFrame * (time - 1)).roundToLong()
    }

    /**
     * With a 250 ms step, 600 ms gives a ratio of 2.4, which becomes frame 3 (DOWN), 4 (UP) or 3
     * (NEAREST).
     */
    internal fun findFrame(timeMs: Long, round: Round): Int {
        val ratio = if (this.periodPerFrame == 0.0) 0.0 else (timeMs / this.periodPerFrame)
        val frameValue = when (round) {
            Round.DOWN -> ratio.toInt()
            Round.UP -> ceil(ratio).toInt()
            Round.NEAREST -> ratio.roundToInt()
        }
        // Clamping puts times before the start on frame 1 and times past the end on the last
        // frame.
        return (frameValue + 1).coerceIn(1..frames)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is FrameSpan) return false

        if (frames != other.frames) return false
        if (span != other.span) return false

        return true
    }

    override fun hashCode(): Int {
        var result = frames.hashCode()
        result = 31 * result + span.hashCode()
        return result
    }

    override fun toString(): String {
        return "FrameSpan(frames=$frames, span=$span)"
    }
}
