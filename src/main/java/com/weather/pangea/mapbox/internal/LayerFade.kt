/*
 * Computes an opacity from 0 to 1 for a value that fades in across one range and out across
 * another; a null range means no fade on that side.
 */
package com.weather.pangea.mapbox.internal

import com.weather.pangea.core.DoubleRange
import com.weather.pangea.visual.interpolateDouble

fun calculateFadeOpacity(value: Double, fadeInRange: DoubleRange?, fadeOutRange: DoubleRange?): Double {
    return when {
        // Reaching or passing either outer edge gives 0 first, so this wins when the ranges
        // overlap, and a range with equal ends never reaches the division below.
        fadeInRange != null && value <= fadeInRange.first ||
            fadeOutRange != null && value >= fadeOutRange.last -> 0.0
        // A value outside the fade-in range is either fully opaque or fading out. For example,
        // with fade-out 8..10 and value 9.5, the fraction is 0.75 along the way from 1 to 0.
        fadeInRange == null || value !in fadeInRange -> when {
            fadeOutRange == null || value !in fadeOutRange -> 1.0
            else -> interpolateDouble(1.0, 0.0, (value - fadeOutRange.first) / (fadeOutRange.last - fadeOutRange.first))
        }
        else -> interpolateDouble(0.0, 1.0, (value - fadeInRange.first) / (fadeInRange.last - fadeInRange.first))
    }
}
