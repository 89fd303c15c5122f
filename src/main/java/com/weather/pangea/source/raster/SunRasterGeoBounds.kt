package com.weather.pangea.source.raster

import androidx.annotation.AnyThread
import com.weather.pangea.geography.GeoBounds
import kotlinx.serialization.Serializable

/**
 * Represents a simple serializable model for latitudinal and longitudinal bounds,
 * which can be converted to [GeoBounds].
 */
internal @AnyThread @Serializable class SunRasterGeoBounds(
        private val tl: SunRasterGeoPoint,
        private val br: SunRasterGeoPoint
) {
    /**
     * Converts the [tl] (top left) and [br] (bottom right)s, coercing the values to
     * the [-180,180] and [-90, 90] lng/lat ranges respectively, and returns the [GeoBounds].
     */
    internal val bounds: GeoBounds get() = GeoBounds(
            west = tl.lng.coerceIn(-180.0, 180.0),
            south = br.lat.coerceIn(-90.0, 90.0),
            east = br.lng.coerceIn(-180.0, 180.0),
            north = tl.lat.coerceIn(-90.0, 90.0)
    )
}
