/*
 * Converts between Pangea and Mapbox zoom levels, where Pangea's level is one higher, and builds a
 * layer opacity expression. That expression scales an item's opacity by an optional timeline
 * opacity and fades it in and out across zoom ranges given in Pangea levels.
 */
package com.weather.pangea.mapbox

import com.mapbox.maps.extension.style.expressions.generated.Expression
import com.weather.pangea.core.DoubleRange
import com.weather.pangea.mapbox.internal.ExpressionInterpolateExpressionBuilder
import com.weather.pangea.mapbox.internal.linear
import com.weather.pangea.mapbox.internal.product
import com.weather.pangea.mapbox.internal.toLiteral
import com.weather.pangea.mapbox.internal.zoom

/**
 * Pangea 5.0 becomes 4.0, but 0.5 clamps to 0.0, so converting back gives 1.0 and below 1 the
 * round trip is not exact.
 */
internal fun Double.convertToMapboxZoom() = (this - 1).coerceAtLeast(0.0)

internal fun Double.convertToPangeaZoom() = this + 1

internal fun createOpacityExpression(
    itemOpacity: Double,
    fadeInRange: DoubleRange?,
    fadeOutRange: DoubleRange?,
    timelineOpacity: Expression?
): Expression {
    var opacity = itemOpacity.toLiteral()

    if (timelineOpacity != null) {
        opacity = opacity.product(timelineOpacity)
    }

    // Example: fade-in 3..5 and fade-out 8..10 give stops at Mapbox zoom 2 → 0, 4 → opacity, 7 →
    // opacity and 9 → 0, interpolated linearly; the minus 1 matches convertToMapboxZoom without
    // its clamp.
    if (fadeInRange != null || fadeOutRange != null) {
        opacity = ExpressionInterpolateExpressionBuilder(linear(), zoom())
            .let {
                if (fadeInRange != null) {
                    it.addStop(fadeInRange.first - 1.0, 0.0.toLiteral())
                    it.addStop(fadeInRange.last - 1.0, opacity)
                }

                if (fadeOutRange != null) {
                    it.addStop(fadeOutRange.first - 1.0, opacity)
                    it.addStop(fadeOutRange.last - 1.0, 0.0.toLiteral())
                }

                it.build()
            }
    }

    // With neither range set, the result is the literal alone, or its product with the timeline
    // opacity.
    return opacity
}
