package com.weather.pangea.visual

private val UNSCALED = DoubleLiteral(1.0)

/**
 * Factors by which a layer scales the sizes of its circles, by zoom level.
 */
data class CircleScale(
    val radius: CalculatedDouble = UNSCALED,
    val stroke: CalculatedDouble = UNSCALED,
    val strokeBlur: CalculatedDouble = UNSCALED
) {
    companion object {
        @JvmField
        val DEFAULT: CircleScale = CircleScale()
    }
}

/**
 * Factors by which a layer scales its lines, by zoom level.
 */
data class LineScale(
    val offset: CalculatedDouble = UNSCALED,
    val width: CalculatedDouble = UNSCALED,
    val blur: CalculatedDouble = UNSCALED
) {
    companion object {
        @JvmField
        val DEFAULT: LineScale = LineScale()
    }
}

/**
 * Factor by which a layer scales its images, by zoom level.
 */
data class ImageScale(val scale: CalculatedDouble = UNSCALED) {
    companion object {
        @JvmField
        val DEFAULT: ImageScale = ImageScale()
    }
}

/**
 * Factors by which a layer scales its texts and their backgrounds, by zoom level.
 */
data class TextScale(
    val size: CalculatedDouble = UNSCALED,
    val letterSpacing: CalculatedDouble = UNSCALED,
    val maximumWidth: CalculatedDouble = UNSCALED,
    val strokeWidth: CalculatedDouble = UNSCALED,
    val lineHeight: CalculatedDouble = UNSCALED,
    val backgroundScale: CalculatedDouble = UNSCALED
) {
    companion object {
        @JvmField
        val DEFAULT: TextScale = TextScale()
    }
}

/**
 * Factors by which a layer scales the outlines of its polygons, by zoom level.
 */
data class PolygonScale(
    val strokeWidth: CalculatedDouble = UNSCALED,
    val strokeBlur: CalculatedDouble = UNSCALED
) {
    companion object {
        @JvmField
        val DEFAULT: PolygonScale = PolygonScale()
    }
}
