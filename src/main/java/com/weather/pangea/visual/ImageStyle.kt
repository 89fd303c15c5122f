/*
 * Holds an immutable image style in which every field has a default. It is built directly or by
 * copying each field from an ImageStyleOptions builder, and DEFAULT is the all-defaults instance.
 */
package com.weather.pangea.visual

import com.weather.pangea.core.Point

data class ImageStyle(
    val source: String = "__empty",
    val anchor: Anchor = Anchor.CENTER,
    val offset: Point = DEFAULT_OFFSET,
    val opacity: Double = 1.0,
    val rotation: Double = 0.0,
    val scale: Double = 1.0,
) : Style {

    constructor(options: ImageStyleOptions) : this(
        source = options.source,
        anchor = options.anchor,
        offset = options.offset,
        opacity = options.opacity,
        rotation = options.rotation,
        scale = options.scale
    )

    /**
     * Runs for both constructors, so styles built from options get the same checks.
     */
    init {
        requireValidOpacity(opacity)
        requireScale(scale)
    }

    companion object {

        @JvmField
        val DEFAULT: ImageStyle = ImageStyle()

    }

}
