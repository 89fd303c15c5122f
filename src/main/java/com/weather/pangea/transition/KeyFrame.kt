package com.weather.pangea.transition

import com.weather.pangea.time.TimeSpan

/**
 * Makes a transition reach [value] after [duration] from the key frame before it, with [easing]
 * mapping the linear progress (0..1) to the one interpolated.
 */
class KeyFrame(
    duration: TimeSpan,
    val value: Any,
    val easing: (Double) -> Double = { it }
) {
    val span: TimeSpan = duration
}

/**
 * Gives the value between a start and an end at a fraction (0..1) of the way.
 */
typealias Interpolator = (start: Any, end: Any, fraction: Double) -> Any
