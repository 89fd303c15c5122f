package com.weather.pangea.visual

/**
 * Builder for a [TextStyle]; its defaults are the style's.
 */
class TextStyleOptions {
    var color: Color = BLACK
    var size: Double = 16.0
    var font: Font = TextStyle.DEFAULT_FONT
}
