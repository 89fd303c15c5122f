package com.weather.pangea.time

/**
 * How an [Animator] changes frames: by playing them one after another, or, when stopped, by
 * simulating the change to each frame it is asked for.
 */
interface AnimatorMode {
    /**
     * True while this mode plays frames by itself.
     */
    val isAnimatingMode: Boolean

    /**
     * True while this mode has frames to change to.
     */
    val isAnimationActive: Boolean

    fun start()

    fun dispose()

    /**
     * Aborts the frame change in progress, if any, then runs [postAbortAction].
     */
    fun abort(postAbortAction: () -> Unit)

    /**
     * The frame this mode will change to next, or null when that is not known.
     */
    fun findNextFrame(): FramePreview?

    fun enableTweening(enabled: Boolean)
}

/**
 * One frame spanning no time, so that an animator always has a frame.
 */
internal val DEFAULT_STORYBOARD: List<FrameSpan> = listOf(FrameSpan(1, TimeSpan.ZERO))

internal val DEFAULT_PLAY_RATE: TimeSpan = TimeSpan(milliseconds = 500)

internal val DEFAULT_SLIDING_RATE: TimeSpan = TimeSpan(minutes = 1)
