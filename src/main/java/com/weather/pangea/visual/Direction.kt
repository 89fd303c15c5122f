package com.weather.pangea.visual

/**
 * The directions in which a text background stretches to fit its text.
 */
enum class Direction {
    NONE, HORIZONTAL, VERTICAL, BOTH
}
