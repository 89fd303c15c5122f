package com.weather.pangea.visual

/**
 * The inside of a shape: a colour at an opacity, or a named image pattern.
 */
data class FillStyle(
    val color: Color = BLACK,
    val opacity: Double = 1.0,
    val pattern: String? = null
) {
    constructor(options: FillStyleOptions) : this(options.color, options.opacity)
}
