package com.weather.pangea.visual

import com.weather.pangea.core.Point

/**
 * The look of an overlay: an image, a shape, a line or a text.
 */
sealed interface Style

internal val DEFAULT_OFFSET = Point(0.0, 0.0)

internal fun requireValidOpacity(opacity: Double) {
    require(opacity in 0.0..1.0) { "opacity, $opacity, must be within [0, 1]" }
}

internal fun requireScale(scale: Double) {
    require(scale >= 0.0) { "scale, $scale, must not be negative" }
}
