package com.weather.pangea.visual

/**
 * The point of an image or text that is placed on its position.
 */
enum class Anchor {
    CENTER, LEFT, RIGHT, TOP, TOP_LEFT, TOP_RIGHT, BOTTOM, BOTTOM_LEFT, BOTTOM_RIGHT
}
