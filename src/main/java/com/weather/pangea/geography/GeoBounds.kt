package com.weather.pangea.geography

import com.weather.pangea.core.DoubleRange
import com.weather.pangea.core.intersects
import kotlin.math.max
import kotlin.math.min

/**
 * Defines a Geographic bounding box, i.e. a geographic rectangular GeoArea delimited by coordinates,
 * described by west, south, east and north parameters.
 *
 * Valid ranges for this parameters are specified in [GeoPoint] documentation.
 */
data class GeoBounds(
        val west: Double,
        val south: Double,
        val east: Double,
        val north: Double
) : Geometry {

    override val bounds: GeoBounds
        get() = this

    /**
     * West may exceed 180 when the bounds cross the antimeridian, as long as east stays at or
     * above it and within the valid longitude range.
     */
    init {
        require(GeoPoint.LATITUDE_RANGE.contains(north)) {
            "Invalid north, $north, value must be within [-90.0, 90.0]"
        }
        require(GeoPoint.LATITUDE_RANGE.contains(south)) {
            "Invalid south, $south, value must be within [-90.0, 90.0]"
        }
        require(GeoPoint.VALID_LONGITUDE_RANGE.contains(west)) {
            "Invalid west, $west, value must be within " +
                    "[${GeoPoint.VALID_LONGITUDE_RANGE.start}, ${GeoPoint.VALID_LONGITUDE_RANGE.endInclusive}]"
        }
        require(GeoPoint.VALID_LONGITUDE_RANGE.contains(east)) {
            "Invalid east, $east, value must be within " +
                    "[${GeoPoint.VALID_LONGITUDE_RANGE.start}, ${GeoPoint.VALID_LONGITUDE_RANGE.endInclusive}]"
        }
        require(south <= north) {
            "North, $north, must be greater than or equal to south, $south."
        }
        require(west <= east) {
            "East, $east, must be greater than or equal to west, $west."
        }
    }

    /**
     * This averages unnormalized longitudes, so bounds from 170 to 190 give a center longitude of
     * 180.
     */
    val center: GeoPoint
        get() = GeoPoint((east + west) / 2, (north + south) / 2)

    val northEast: GeoPoint
        get() = GeoPoint(east, north)

    val southEast: GeoPoint
        get() = GeoPoint(east, south)

    val southWest: GeoPoint
        get() = GeoPoint(west, south)

    /**
     * Checks whether this GeoBounds contains specified [GeoPoint].
     *
     * If it is possible this GeoBounds does not span across the antimeridian then set
     * [normalizeLongitudes] to false to skip point longitude normalization.
     */
    fun contains(point: GeoPoint, normalizeLongitudes: Boolean): Boolean {
        // Latitude is checked first; longitude ranges are built only when the latitude already
        // fits.
        if ((south <= point.latitude && point.latitude <= north)) {
            val longitude = if (normalizeLongitudes) {
                point.normalizeLongitude()
            } else {
                point.longitude
            }

            val longitudeRanges = if (normalizeLongitudes) {
                calculateNormalizedLongitudeRanges()
            } else {
                listOf(DoubleRange(west, east))
            }

            return longitudeRanges.any { it.contains(longitude) }
        }
        return false
    }

    /**
     * Returns a list of longitude ranges all in inclusive [-180, 180] range.
     *
     * For cases where bounds do not span the antimeridian, one point between -180 and 180 check
     * is enough to decide if GeoBounds contains specified GeoPoint (e.g. by longitude only).
     *
     * For GeoBounds spanning the antimeridian longitudes are returned as more than one range.
     * For example, for longitude range [160.0, 180.0] the method will return
     * two ranges: [160.0, 180.0] and [-180.0, -180.0].
     */
    private fun calculateNormalizedLongitudeRanges(): List<DoubleRange> {
        // A full circle would wrap onto itself after normalizing, making east less than west, so
        // it is handled before that.
        if (isFullCircle()) return listOf(GeoPoint.LONGITUDE_RANGE)

        val west = GeoPoint.normalizeLongitude(west)
        val east = GeoPoint.normalizeLongitude(east)

        // When normalizing puts east below west, the bounds cross the antimeridian and are split
        // at it into two ranges.
        return if (east < west) {
            listOf(DoubleRange(-180.0, east), DoubleRange(west, 180.0))
        } else {
            buildList {
                add(DoubleRange(west, east))
                // Longitudes -180 and 180 denote the same meridian, so a range touching one side
                // also gets the degenerate range on the other side.
                if (west == -180.0) add(DoubleRange(180.0, 180.0))
                if (east == 180.0) add(DoubleRange(-180.0, -180.0))
            }
        }
    }

    fun isFullCircle(): Boolean = east - west >= 360.0

    fun intersects(bounds: GeoBounds): Boolean = intersects(bounds, false)

    /**
     * Checks whether this GeoBounds intersects specified [bounds], optionally comparing
     * normalized longitude ranges.
     */
    fun intersects(bounds: GeoBounds, normalizeLongitudes: Boolean): Boolean {
        // Latitude has no wraparound, so disjoint latitude ranges rule out intersection
        // immediately.
        if (north < bounds.south || south > bounds.north) {
            return false
        }

        val (longitudeRanges, otherLongitudeRanges) = calculateLongitudeRanges(bounds, normalizeLongitudes)

        return longitudeRanges.any { range ->
            otherLongitudeRanges.any { range.intersects(it) }
        }
    }

    /**
     * Returns bounds with normalized west and east longitudes, shifting one side by a full turn
     * when the normalized east would be less than the normalized west.
     */
    fun normalized(): GeoBounds {
        if (isFullCircle()) return copy(west = -180.0, east = 180.0)

        var east = GeoPoint.normalizeLongitude(east)
        var west = GeoPoint.normalizeLongitude(west)

        if (east < west) {
            // The side with more room before the antimeridian is kept, so the shifted side stays
            // within the valid range. For example, west 170 and east -170 become 170 to 190.
            if (180.0 - west >= east - (-180.0)) {
                east += 360.0
            } else {
                west -= 360.0
            }
        }

        // Unchanged edges return this instance; a change to either edge produces a copy.
        return if (this.east == east && this.west == west) this else copy(west = west, east = east)
    }

    private fun calculateLongitudeRanges(
            bounds: GeoBounds,
            normalizeLongitudes: Boolean
    ): Pair<List<DoubleRange>, List<DoubleRange>> =
            if (normalizeLongitudes) {
                Pair(calculateNormalizedLongitudeRanges(), bounds.calculateNormalizedLongitudeRanges())
            } else {
                Pair(listOf(DoubleRange(west, east)), listOf(DoubleRange(bounds.west, bounds.east)))
            }

    companion object {

        @JvmField
        val WORLD = GeoBounds(-180.0, -90.0, 180.0, 90.0)
    }
}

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
