package com.weather.pangea.map

import com.weather.pangea.time.TimeSpan

/**
 * How a camera move is animated. A move animates only when [duration] is positive; [flying]
 * selects a fly-to arc instead of a straight ease.
 */
data class AnimationOptions(
    val duration: TimeSpan = TimeSpan.ZERO,
    val easeIn: Boolean = false,
    val easeOut: Boolean = false,
    val flying: Boolean = false
) {
    /**
     * A zero or negative duration means an instant move, as in NOT_ANIMATING.
     */
    val enabled: Boolean get() = duration > TimeSpan.ZERO

    val easing: Boolean get() = easeIn || easeOut

    companion object {
        /**
         * All defaults: zero duration, so enabled is false.
         */
        val NOT_ANIMATING = AnimationOptions()
    }
}
