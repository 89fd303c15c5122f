package com.weather.pangea.visual

/**
 * A line; [dashArray] holds dash and gap lengths in pixels, null for a solid line.
 */
data class LineStyle(
    val color: Color = BLACK,
    val opacity: Double = 1.0,
    val width: Double = 1.0,
    val blur: Double = 0.0,
    val join: LineJoin = LineJoin.MITER,
    val offset: Double = 0.0,
    val pattern: String? = null,
    val cap: LineCap = LineCap.BUTT,
    val dashArray: List<Double>? = null
) : Style {

    constructor(options: LineStyleOptions) : this(
        color = options.color,
        opacity = options.opacity,
        width = options.width
    )

    companion object {
        @JvmField
        val DEFAULT: LineStyle = LineStyle()
    }
}
