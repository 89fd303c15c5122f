package com.weather.pangea.source.raster

import androidx.annotation.AnyThread
import kotlinx.serialization.Serializable

/**
 * DTO decoded from a sunraster endpoint
 *
  property [lat] Latitude
  property [lng] Longitude
 */
@AnyThread
@Serializable
internal class SunRasterGeoPoint(
    internal val lat: Double,
    internal val lng: Double
) {
    /**
     * The empty companion object gives a receiver for extension functions declared elsewhere.
     */
    companion object
}
