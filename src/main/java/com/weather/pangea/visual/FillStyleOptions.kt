package com.weather.pangea.visual

/**
 * Builder for a [FillStyle]; its defaults are the style's.
 */
class FillStyleOptions {
    var color: Color = BLACK

    fun withColor(color: Color) = apply {
        this.color = color
    }

    var opacity: Double = 1.0

    fun withOpacity(opacity: Double) = apply {
        this.opacity = opacity
    }
}
