package com.weather.pangea.visual

/**
 * How the corners of a line are drawn.
 */
enum class LineJoin {
    MITER, BEVEL, ROUND
}
