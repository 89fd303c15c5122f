/*
 * Holds the settings of a time animator: nullable play, dwell, tweening and sliding rates, a start
 * instant, an optional refresh flow, a storyboard of FrameSpan entries, the current frame and
 * tween, and the looping, sliding and tweening switches. Equality compares eleven of these
 * settings and leaves out coroutineContext and systemRefreshFlow. hashCode mixes the same eleven
 * fields, so two option sets that differ only in context or refresh flow are equal and hash alike.
 */
package com.weather.pangea.time

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.flow.Flow
import kotlinx.datetime.Instant

public class AnimatorOptions {
    public var playRate: TimeSpan? = null
        private set
    public var dwellRate: TimeSpan? = null
        private set
    public var tweeningRate: TimeSpan? = null
        private set
    public var slidingRate: TimeSpan? = null
        private set
    /**
     * This is the only setting with a public setter, and it is left out of equals and hashCode.
     */
    public var coroutineContext: CoroutineContext? = null
    public var startTime: Instant? = null
        private set
    public var systemRefreshFlow: Flow<Unit>? = null
        private set
    public var storyBoard: List<FrameSpan>? = null
        private set
    /**
     * Frames count from 1, as FrameSpan also numbers them.
     */
    public var frame: Int = 1
        private set
    public var frameTween: Double = 1.0
        private set
    public var tweeningEnabled: Boolean = false
        private set
    public var loopingEnabled: Boolean = true
        private set
    public var slidingEnabled: Boolean = true
        private set

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // The runtime classes must match exactly, so an instance of a subclass never equals a
        // plain instance.
        if (other == null || this::class.java != other::class.java) return false
        other as AnimatorOptions
        if (dwellRate != other.dwellRate) return false
        if (frame != other.frame) return false
        if (frameTween != other.frameTween) return false
        if (loopingEnabled != other.loopingEnabled) return false
        if (playRate != other.playRate) return false
        if (slidingEnabled != other.slidingEnabled) return false
        if (slidingRate != other.slidingRate) return false
        if (startTime != other.startTime) return false
        if (storyBoard != other.storyBoard) return false
        if (tweeningEnabled != other.tweeningEnabled) return false
        if (tweeningRate != other.tweeningRate) return false
        return true
    }

    /**
     * Each step multiplies by 31 and adds the next field, with a null field counting as 0, so
     * options that are equal always hash alike.
     */
    override fun hashCode(): Int {
        var result = dwellRate?.hashCode() ?: 0
        result = 31 * result + frame.hashCode()

        result = 31 * result + frameTween.hashCode()
        result = 31 * result + loopingEnabled.hashCode()
        result = 31 * result + (playRate?.hashCode() ?: 0)
        result = 31 * result + slidingEnabled.hashCode()
        result = 31 * result + (slidingRate?.hashCode() ?: 0)
        result = 31 * result + (startTime?.hashCode() ?: 0)
        result = 31 * result + (storyBoard?.hashCode() ?: 0)
        result = 31 * result + tweeningEnabled.hashCode()
        result = 31 * result + (tweeningRate?.hashCode() ?: 0)
        return result
    }
}
