@file:JvmName("GeoBoundsKt")

package com.weather.pangea.geography

import kotlin.math.max
import kotlin.math.min

/**
 * Creates a [GeoBounds] from the list of [GeoPoint]
 *
 * If [isNormalized] is false, GeoBounds are created by finding:
 *  - southernmost latitude
 *  - northernmost latitude
 *  - westernmost longitude
 *  - easternmost longitude
 */
fun geoBoundsFromPoints(geoPoints: List<GeoPoint>, isNormalized: Boolean): GeoBounds {
    // An empty list has no extent to measure, so it is rejected.
    if (geoPoints.isEmpty()) {
        throw IllegalArgumentException("Cannot create bounds without any points")
    }

    return if (isNormalized) {
        geoPoints.toNormalizedGeoBounds()
    } else {
        geoPoints.toNonNormalizedGeoBounds()
    }
}

/**
 * Normalizes the provided longitudes for west and east sides and performs a one-to-one
 * transformation to a new instance of [GeoBounds].
 *
 * @see GeoBounds
 * @see GeoPoint.normalizeLongitude
 */
fun normalizedGeoBoundsFrom(west: Double, south: Double, east: Double, north: Double): GeoBounds {

    val eastNormalized = GeoPoint.normalizeLongitude(east)
    val westNormalized = GeoPoint.normalizeLongitude(west)

    val normalizedEast: Double
    val normalizedWest: Double

    if (eastNormalized < westNormalized) {
        if (180.0 - westNormalized >= eastNormalized - (-180.0)) {
            normalizedWest = westNormalized
            normalizedEast = eastNormalized + 360
        } else {
            normalizedWest = westNormalized - 360
            normalizedEast = eastNormalized
        }
    } else {
        normalizedWest = westNormalized
        normalizedEast = eastNormalized
    }

    return GeoBounds(normalizedWest, south, normalizedEast, north)
}

private fun Iterable<GeoPoint>.toNormalizedGeoBounds(): GeoBounds {
    val iterator = this.iterator()
    val start = iterator.next()
    var north = start.latitude
    var south = start.latitude
    var startLongitude: Double = start.normalizeLongitude()
    var endLongitude: Double = startLongitude

    while (iterator.hasNext()) {
        val point = iterator.next()
        north = max(north, point.latitude)
        south = min(south, point.latitude)
        val nextLongitude = point.normalizeLongitude()
        // 180 is treated as -180 so that one meridian is not counted as two separate extremes.
        val nextAdjustedLongitude = if (nextLongitude == 180.0) -180.0 else nextLongitude

        // The running span grows from start eastward to end, and a point outside it extends
        // whichever edge is closer along the circle.
        if (!isLongitudeInside(nextAdjustedLongitude, endLongitude, startLongitude)) {
            // For example, start 10 and a new point at 0 give 10 eastward and 350 westward, so
            // start moves to 0.
            if ((startLongitude difference nextAdjustedLongitude) < (endLongitude reverseDifference nextAdjustedLongitude)) {
                startLongitude = nextAdjustedLongitude
            } else {
                endLongitude = nextAdjustedLongitude
            }
        }
    }

    // A span that wraps east past 180 is unrolled by a full turn so that east stays at or above
    // west.
    if (endLongitude < startLongitude) {
        endLongitude += 360
    }

    // Normalizing keeps the shifted edge on the side with more room within the valid range.
    return GeoBounds(startLongitude, south, endLongitude, north).normalized()
}

private fun Iterable<GeoPoint>.toNonNormalizedGeoBounds(): GeoBounds {
    // Plain min and max of raw longitudes, so this never wraps across the antimeridian.
    val northernmost = maxBy { it.latitude }.latitude
    val southernmost = minBy { it.latitude }.latitude
    val easternmost = maxBy { it.longitude }.longitude
    val westernmost = minBy { it.longitude }.longitude
    return GeoBounds(
            west = westernmost,
            south = southernmost,
            east = easternmost,
            north = northernmost
    )
}

private fun isLongitudeInside(longitude: Double, longitudeOne: Double, longitudeTwo: Double): Boolean {
    val delta = longitudeOne - longitudeTwo
    return if (delta < 0.0) {
        // When one is below two, this tests the span that wraps across the antimeridian:
        // everything outside the open interval between them.
        !(longitude > longitudeOne && longitude < longitudeTwo)
    } else {
        longitudeTwo <= longitude && longitude <= longitudeOne
    }
}

/**
 * Adding 360 before the remainder keeps the result in [0, 360) for any inputs whose difference is
 * above -360.
 */
private infix fun Double.difference(end: Double): Double = (this - end + 360.0) % 360.0
private infix fun Double.reverseDifference(end: Double): Double = (end - this + 360.0) % 360.0
