package com.weather.pangea.geography

import com.weather.pangea.core.DoubleRange
import com.weather.pangea.core.convertToDegrees
import com.weather.pangea.core.convertToRadians
import com.weather.pangea.core.wrap
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

/**
 * A geographic position, longitude first. Latitudes lie in [LATITUDE_RANGE]; longitudes are usually
 * in [LONGITUDE_RANGE], but may be unrolled past the antimeridian up to [VALID_LONGITUDE_RANGE].
 */
data class GeoPoint(
    val longitude: Double,
    val latitude: Double
) : Geometry {

    /**
     * The bounds of a point are a box of zero size at the point. They are built anew on each
     * access.
     */
    override val bounds: GeoBounds
        get() = GeoBounds(longitude, latitude, longitude, latitude)

    /** The longitude wrapped into [-180, 180]. */
    fun normalizeLongitude(): Double = normalizeLongitude(longitude)

    /**
     * The point reached by going [distance] along the great circle that leaves this point at
     * [bearing] degrees clockwise from north; its longitude is normalized.
     */
    fun calculateDestination(bearing: Double, distance: Distance): GeoPoint {
        // This is the angular distance in radians: 6,371,008.8 meters gives 1 radian.
        val angle = distance.meters / EARTH_RADIUS_METERS
        val theta = convertToRadians(bearing)
        val phi1 = convertToRadians(latitude)
        val lambda1 = convertToRadians(longitude)
        // Because asin returns within ±π/2, the new latitude stays within [-90, 90].
        val phi2 = asin(sin(phi1) * cos(angle) + cos(phi1) * sin(angle) * cos(theta))
        // atan2 gives the change of longitude with the right sign for every bearing.
        val lambda2 = lambda1 + atan2(sin(theta) * sin(angle) * cos(phi1), cos(angle) - sin(phi1) * sin(phi2))
        // lambda1 plus the change can pass ±180 degrees, so the longitude is wrapped back.
        return GeoPoint(normalizeLongitude(convertToDegrees(lambda2)), convertToDegrees(phi2))
    }

    companion object {
        /** Mean radius of the Earth. */
        private const val EARTH_RADIUS_METERS = 6_371_008.8

        /**
         * JvmField exposes these ranges to Java as static fields, not getters.
         */
        @JvmField
        val LATITUDE_RANGE = DoubleRange(-90.0, 90.0)

        @JvmField
        val LONGITUDE_RANGE = DoubleRange(-180.0, 180.0)

        /** Longitudes of bounds unrolled by up to a full turn past either side of the antimeridian. */
        @JvmField
        val VALID_LONGITUDE_RANGE = DoubleRange(-540.0, 540.0)

        /** Wraps [longitude] into [-180, 180]; -180 and 180 themselves are kept. */
        @JvmStatic
        fun normalizeLongitude(longitude: Double): Double = wrap(longitude, -180.0, 180.0)
    }
}
