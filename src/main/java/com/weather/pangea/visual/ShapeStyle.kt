package com.weather.pangea.visual

/**
 * A shape drawn with an optional [fill] and an optional [stroke].
 */
data class ShapeStyle(val fill: FillStyle?, val stroke: StrokeStyle?) : Style {

    companion object {
        @JvmField
        val DEFAULT: ShapeStyle = ShapeStyle(FillStyle(), StrokeStyle())
    }
}
