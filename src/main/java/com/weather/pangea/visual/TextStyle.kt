package com.weather.pangea.visual

import com.weather.pangea.core.Padding
import com.weather.pangea.core.Point

/**
 * A text label. [maximumWidth] and [lineHeight] are in ems, [offset] in pixels; [background] is an
 * image drawn behind the text, stretched in the [fit] directions with [padding] around it.
 */
data class TextStyle(
    val color: Color = BLACK,
    val opacity: Double = 1.0,
    val size: Double = 16.0,
    val font: Font = DEFAULT_FONT,
    val rotation: Double = 0.0,
    val offset: Point = DEFAULT_OFFSET,
    val anchor: Anchor = Anchor.CENTER,
    val alignment: Alignment = Alignment.CENTER,
    val maximumWidth: Double = 10.0,
    val letterSpacing: Double = 0.0,
    val stroke: StrokeStyle? = null,
    val background: ImageStyle? = null,
    val fit: Direction = Direction.NONE,
    val padding: Padding = Padding.NONE,
    val lineHeight: Double = 1.2
) : Style {

    constructor(options: TextStyleOptions) : this(
        color = options.color,
        size = options.size,
        font = options.font
    )

    companion object {
        internal val DEFAULT_FONT = Font("Open Sans Regular")

        @JvmField
        val DEFAULT: TextStyle = TextStyle()
    }
}
