package com.weather.pangea.transition

import com.weather.pangea.time.TimeSpan
import com.weather.pangea.visual.interpolateDouble

/**
 * A [Transition] of Double values, interpolated linearly between key frames.
 */
fun DoubleTransition(
    startValue: Double,
    keyFrames: List<KeyFrame>,
    isReversed: Boolean,
    playRate: TimeSpan?,
    onChange: (Double) -> Unit
): Transition = Transition(
    startValue,
    keyFrames,
    { start, end, fraction -> interpolateDouble(start as Double, end as Double, fraction) },
    isReversed,
    playRate
) { onChange(it as Double) }
