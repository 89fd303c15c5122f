package com.weather.pangea.mapbox.sky

import com.weather.pangea.core.DoubleRange
import com.weather.pangea.visual.BLACK
import com.weather.pangea.visual.CalculatedColor
import com.weather.pangea.visual.CalculatedDouble
import com.weather.pangea.visual.ColorLiteral
import com.weather.pangea.visual.DoubleLiteral
import com.weather.pangea.visual.WHITE
import com.weather.pangea.visual.colorOfInt

val DEFAULT_HORIZON_COLOR: CalculatedColor = ColorLiteral(WHITE)
/**
 * toInt() is needed because a hex literal above Int.MAX_VALUE is a Long in Kotlin. With an opaque
 * alpha, the Int comes out negative.
 */
val DEFAULT_SKY_COLOR: CalculatedColor = ColorLiteral(colorOfInt(0xFF245CDF.toInt()))
val DEFAULT_SPACE_COLOR: CalculatedColor = ColorLiteral(BLACK)

/** The range is a twentieth of the style's atmosphere range, 0.5 to 10 by default. */
val DEFAULT_HORIZON_RANGE = DoubleRange(0.025, 0.5)
/**
 * Both defaults are literals, so they stay constant unless a calculated value replaces them.
 */
val DEFAULT_HORIZON_BLEND: CalculatedDouble = DoubleLiteral(0.5)
val DEFAULT_STAR_INTENSITY: CalculatedDouble = DoubleLiteral(0.15)

/**
 * The sky drawn above the horizon: the colours near the horizon, high in the sky and in space, where
 * the horizon fades, how it blends, and how bright the stars are.
 */
data class MapboxSky(
    val horizonColor: CalculatedColor = DEFAULT_HORIZON_COLOR,
    val skyColor: CalculatedColor = DEFAULT_SKY_COLOR,
    val spaceColor: CalculatedColor = DEFAULT_SPACE_COLOR,
    val horizonRange: DoubleRange = DEFAULT_HORIZON_RANGE,
    val horizonBlend: CalculatedDouble = DEFAULT_HORIZON_BLEND,
    val starIntensity: CalculatedDouble = DEFAULT_STAR_INTENSITY
)
