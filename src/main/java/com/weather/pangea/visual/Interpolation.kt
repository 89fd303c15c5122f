package com.weather.pangea.visual

/**
 * How raster pixels are sampled when drawn at another size.
 */
enum class Interpolation {
    LINEAR, NEAREST_NEIGHBOR
}
