package com.weather.mapsdk.container

/**
 * Frame times, in epoch milliseconds, of the forecast and observed parts of an animation.
 */
data class AnimatorData(
    val futureToPlaybackTime: List<Long>,
    val observedToPlaybackTime: List<Long>
)
