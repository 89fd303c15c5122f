/*
 * Shifts point longitudes by full turns so that a path crossing the antimeridian stays continuous
 * instead of jumping across the map. correctPoints writes each normalized longitude into one
 * DoubleArray, in iteration order, and adds an offset of plus or minus 360 to runs of points that
 * follow a jump. When any offset was applied, adjustCorrectedPoints moves the whole array by a
 * full turn if the center of its span falls outside [-180, 180].
 */
package com.weather.pangea.geography

import kotlin.math.abs

@PublishedApi
internal fun Collection<GeoPoint>.adjustForAntimeridian(): List<GeoPoint> =
        adjust(this)

internal fun adjust(geoPoints: Collection<GeoPoint>): List<GeoPoint> {
    if (geoPoints.isEmpty()) {
        return emptyList()
    }

    val (pointsNeedsAdjustment, adjustedPoints) = correctPoints(geoPoints)

    if (pointsNeedsAdjustment) {
        adjustCorrectedPoints(adjustedPoints)
    }

    // A point whose longitude is unchanged is returned as is; only changed points are copied.
    return geoPoints.mapIndexed { index, point ->
        adjustedPoints[index].takeIf { it != point.longitude }
                ?.let { point.copy(longitude = it) }
                ?: point
    }
}

private fun correctPoints(collection: Collection<GeoPoint>): Pair<Boolean, DoubleArray> {
    var pointsNeedsAdjustment = false
    val adjustedPoints = DoubleArray(collection.size)

    var index = 0
    var previousNormalizedLongitude: Double? = null
    var isPreviousPointAdjusted = false
    var longitudeOffset = 0.0

    collection.forEach { point ->
        val longitude = point.normalizeLongitude()

        if (index == 0) {
            previousNormalizedLongitude = longitude
        } else {
            val delta = longitude - previousNormalizedLongitude!!

            if (abs(delta) > 180) {
                // A jump of more than 180 degrees starts an offset run, or ends the run if the
                // previous point was shifted. For example, 170 followed by -170 gives a delta of
                // -340 and an offset of 360, so -170 is stored as 190.
                longitudeOffset = if (isPreviousPointAdjusted) 0.0 else if (delta < 0) 360.0 else -360.0
            }

            previousNormalizedLongitude = longitude
        }
        adjustedPoints[index++] = longitude + longitudeOffset

        when (longitudeOffset) {
            0.0 -> isPreviousPointAdjusted = false
            else -> {
                isPreviousPointAdjusted = true
                pointsNeedsAdjustment = true
            }
        }
    }
    return Pair(pointsNeedsAdjustment, adjustedPoints)
}

private fun adjustCorrectedPoints(longitudes: DoubleArray) {
    val longitudeAdjustment = getLongitudeAdjustment(longitudes)

    if (longitudeAdjustment == 0.0) {
        return
    }

    for (index in longitudes.indices) {
        longitudes[index] += longitudeAdjustment
    }
}

/**
 * Returns the full turn by which all longitudes are shifted so that the center of their span
 * lies within [-180, 180], or 0.0 when no shift is needed.
 */
private fun getLongitudeAdjustment(longitudes: DoubleArray): Double {
    val maxLongitude = longitudes.max()
    val minLongitude = longitudes.min()

    val longitudeCenter = minLongitude + ((maxLongitude - minLongitude) / 2.0)
    return when {
        // For example, stored longitudes 170 to 200 have a center of 185, so all of them shift by
        // -360, to -190 through -160.
        longitudeCenter > 180.0 -> -360.0
        longitudeCenter < -180.0 -> 360.0
        else -> 0.0
    }
}
