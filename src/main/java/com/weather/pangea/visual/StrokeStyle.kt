package com.weather.pangea.visual

/**
 * The outline of a shape or text. [blur] is relative to [width] where the renderer says so.
 */
data class StrokeStyle(
    val color: Color = BLACK,
    val width: Double = 1.0,
    val opacity: Double = 1.0,
    val blur: Double = 0.0
) {
    constructor(options: StrokeStyleOptions) : this(options.color, options.width, options.opacity)
}
