package com.weather.pangea.time

import com.weather.pangea.core.EventSource
import com.weather.pangea.core.TriggerableEventSource
import com.weather.pangea.core.createEventSource
import com.weather.pangea.core.event

/**
 * A class used for moving across discrete frames (not time) over a certain range, useful for representing a time slider on the user interface
 */
public class Playhead(length: Int, frameTween: Double) {

    /**
     * Fires on every change to the fractional position, after frameChanged when the whole frame
     * also changes.
     */
    private val frameTweenSource: TriggerableEventSource<Double> = createEventSource()
    public val frameTweened: EventSource<Double> get() = frameTweenSource

    /**
     * Clamped only from above; a value below 1 is caught by the frame check in init.
     */
    private var frameTween: Double = frameTween.coerceAtMost(length.toDouble())

    private val frameSource: TriggerableEventSource<Int> = createEventSource()
    public val frameChanged: EventSource<Int> get() = frameSource

    /**
     * Get the frame the playhead is at. This is a whole number but given the use of frameTween one can effectively get the frame + 0.?
     */
    public val frame: Int get() = frameTween.toInt()

    /**
     * A number indicating what percentage the frame was between frame and frame +1
     */
    public val tweenPercentage: Double get() = frameTween - frame

    private val lengthSource: TriggerableEventSource<Int> = createEventSource()
    public val lengthChanged: EventSource<Int> get() = lengthSource

    /**
     * The validator rejects zero or negative lengths before the new value is stored.
     */
    public var length: Int by event(lengthSource, length) { value ->
        if (value <= 0) throw IllegalArgumentException("length $value must be a positive number")
    }

    init {
        // Checks the starting frame, which is the whole part of the clamped frameTween.
        if (frame <= 0) throw IllegalArgumentException("frame $frame must be a positive number")
        // Announces the starting length before the listener below is attached, so that listener
        // does not see it.
        lengthSource.trigger(length)
        // Shrinking the length below the current frame pulls the playhead back to the new last
        // frame.
        lengthChanged.subscribe {
            if (frame > this.length) {
                this.move(this.length)
            }
        }
    }

    public fun move(frame: Int) {
        if (frame !in 1..length) throw IndexOutOfBoundsException("The frame $frame is out of range [1, $length]")
        setFrameTween(frame.toDouble())
    }

    private fun setFrameTween(newFrameTween: Double) {
        // Equal values are ignored, so repeated calls raise no events.
        if (frameTween != newFrameTween) {
            // Must be read before frameTween is replaced, since frame is derived from it.
            val isFrameChanged = frame != newFrameTween.toInt()
            frameTween = newFrameTween
            if (isFrameChanged) {
                frameSource.trigger(frame)
            }
            frameTweenSource.trigger(newFrameTween)
        }
    }

    public fun tween(newFrameTween: Double) {
        // Both ends are inclusive, so tweening to exactly length is allowed.
        if (newFrameTween !in 1.0..length.toDouble()) throw IllegalArgumentException("The frameTween $newFrameTween is out of range [1, $length]")

        setFrameTween(newFrameTween)
    }

    /**
     * Ends all three event streams; further changes should not be expected to reach subscribers.
     */
    public fun complete() {
        lengthSource.complete()
        frameSource.complete()
        frameTweenSource.complete()
    }
}
