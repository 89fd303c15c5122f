/*
 * Splits an animation into consecutive spans, each holding a frame count and a time span, and maps
 * between overall frame indexes and elapsed milliseconds. Frame lookups walk the spans in order,
 * carrying the frames and milliseconds of the spans already passed, and hand the remainder to the
 * matching span. Replacing the span list raises framesChanged.
 */
package com.weather.pangea.time

import com.weather.pangea.core.EventSource
import com.weather.pangea.core.Round
import com.weather.pangea.core.createEventSource

/**
 * The storyboard is used to specify frame rates for [Animator] that may change over its course.
 */
class StoryBoard(frameSpans: List<FrameSpan>) {
    private val _framesChanged = createEventSource<Unit>()
    internal val framesChanged: EventSource<Unit> get() = _framesChanged

    internal var frameSpans: List<FrameSpan> = frameSpans
        set(value) {
            // all is true on an empty list, so an empty list is rejected as well.
            if (value.all { it.frames == 0 }) {
                throw IllegalArgumentException("Cannot have storyboard without any frames")
            } else {
                field = value
                _framesChanged.trigger(Unit)
            }
        }

    internal val frameCount get() = frameSpans.fold(0) { acc, frameSpan -> acc + frameSpan.frames }

    internal fun calculateTimeForFrame(frame: Int): TimeSpan {
        // Clamping to frameCount guarantees some span matches, which the !! below relies on.
        return frame.coerceAtMost(maximumValue = frameCount).let { targetFrame ->
            var currentFrame = targetFrame
            var previousTimes = 0L // 0 milliseconds
            val currentFrameSpan = frameSpans.find { frameSpan ->
                (currentFrame <= frameSpan.frames).also {
                    if (!it) {
                        currentFrame -= frameSpan.frames
                        previousTimes += frameSpan.span.inWholeMilliseconds
                    }
                }
            }
            val frameSpan = currentFrameSpan!!
            previousTimes + frameSpan.getTimeForFrameMs(currentFrame)
        }.let { timespan -> TimeSpan(milliseconds = timespan) }
    }

    /**
     * return the frame that is closest to the target time
     */
    internal fun findFrame(targetTimeMs: Long, round: Round): Int {
        var frame = 0
        var lastDuration
                = 0L
        var duration = 0L
        frameSpans.forEach {
            val spanDuration = it.span.inWholeMilliseconds
            val nextDuration = duration + spanDuration
            // Spans with zero frames never match but still add their duration, leaving
            // lastDuration at the end of the last span with frames.
            if (it.frames > 0) {
                if (nextDuration >= targetTimeMs) {
                    // A target falling in the gap made by zero-frame spans is resolved between the
                    // frames on either side. With (4 frames, 1000 ms), (0, 500 ms), (2, 1000 ms)
                    // and 1200 ms, the gap is 1000 to 1500, so NEAREST gives frame 4.
                    return if (duration > targetTimeMs && frame > 0) {
                        pickFrame(frame, lastDuration, duration, targetTimeMs, round)
                    } else {
                        frame + it.findFrame(targetTimeMs - duration, round)
                    }
                }
                lastDuration = nextDuration
            }
            duration = nextDuration
            frame += it.frames
        }

        // A target past the end returns the total frame count.
        return frame
    }

    private fun pickFrame(frame: Int, lastDuration: Long, duration: Long, targetTimeMs: Long, round: Round) =
            when (round) {
                // A tie goes to the later frame.
                Round.NEAREST -> if ((targetTimeMs - lastDuration) < (duration - targetTimeMs)) frame else frame + 1
                Round.UP -> frame + 1
                Round.DOWN -> frame
            }

    internal fun dispose() {
        _framesChanged.complete()
    }
}
