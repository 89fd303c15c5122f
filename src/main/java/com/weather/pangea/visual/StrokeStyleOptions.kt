package com.weather.pangea.visual

/**
 * Builder for a [StrokeStyle]; its defaults are the style's.
 */
class StrokeStyleOptions {
    var color: Color = BLACK

    fun withColor(color: Color) = apply {
        this.color = color
    }

    var opacity: Double = 1.0

    fun withOpacity(opacity: Double) = apply {
        this.opacity = opacity
    }

    var width: Double = 1.0

    fun withWidth(width: Double) = apply {
        this.width = width
    }
}
