package com.weather.mapsdk.utils

import com.weather.pangea.geography.GeoPoint
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

object NavUtils {
    /**
     * Mean Earth radius; both methods treat the Earth as a sphere.
     */
    private const val EARTH_RADIUS_KM = 6371.0

    /**
     * Great-circle (haversine) distance between two points, in kilometres.
     */
    fun kilometersBetweenLatLng(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2) * sin(dLat / 2) +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2) * sin(dLon / 2)
        // Example: points one degree of latitude apart give about 111.2 km.
        return 2 * EARTH_RADIUS_KM * asin(sqrt(a))
    }

    /**
     * The point [northMeters] north and [eastMeters] east of [point] (negative values go south and
     * west).
     */
    fun getDistancedGeoPointByMetersOffset(point: GeoPoint, northMeters: Double, eastMeters: Double): GeoPoint {
        val radiusMeters = EARTH_RADIUS_KM * 1000
        val latitude = point.latitude + Math.toDegrees(northMeters / radiusMeters)
        val longitude = point.longitude +
            Math.toDegrees(eastMeters / (radiusMeters * cos(Math.toRadians(point.latitude))))
        return GeoPoint(longitude, latitude)
    }
}
