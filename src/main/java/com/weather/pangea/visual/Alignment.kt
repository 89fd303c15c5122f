package com.weather.pangea.visual

/**
 * Horizontal alignment of the lines of a text.
 */
enum class Alignment {
    LEFT, RIGHT, CENTER
}
