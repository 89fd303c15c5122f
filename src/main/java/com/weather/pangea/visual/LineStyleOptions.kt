package com.weather.pangea.visual

/**
 * Builder for a [LineStyle]; its defaults are the style's.
 */
class LineStyleOptions {
    var color: Color = BLACK
    var opacity: Double = 1.0
    var width: Double = 1.0
}
