package com.weather.pangea.mapbox.internal

import com.weather.pangea.visual.Interpolation

/**
 * Maps each interpolation to the matching Mapbox raster resampling value, and every enum value is
 * covered.
 */
internal fun Interpolation.toMapboxRaster(): Any {
    return when (this) {
        Interpolation.NEAREST_NEIGHBOR -> RASTER_RESAMPLING_NEAREST
        Interpolation.LINEAR -> RASTER_RESAMPLING_LINEAR
    }
}
