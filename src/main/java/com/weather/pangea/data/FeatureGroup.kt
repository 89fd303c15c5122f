package com.weather.pangea.data

import com.weather.pangea.geography.GeoBounds
import com.weather.pangea.geography.GeoPoint
import com.weather.pangea.geography.geoBoundsFromPoints

/**
 * A [FeatureGroup] is a set of features and their common origin point.
 */
data class FeatureGroup(
    val origin: GeoPoint,
    val features: Set<Feature>,
    private val weight: Double = 0.0,
) {
    /**
     * Number of features in this group
     */
    val length: Int
        get() = features.size

    /**
     * If there are no features null,
     * otherwise creates a bounding box around all features using both the northeast and southwest
     * points of each feature bounds
     */
    private val bounds by lazy {
        // The lazy delegate computes this once on first access; with no features there is nothing
        // to bound, so the result is null.
        if (features.isEmpty()) {
            null
        } else {
            val combinedPoints = mutableListOf<GeoPoint>()
            features.forEach {
                // Both corners of every feature box go in, so the combined box covers each
                // feature's full extent and not just one corner.
                combinedPoints.addAll(listOf(it.bounds.northEast, it.bounds.southWest))
            }
            // With isNormalized false, the box is built without wrapping across the 180th
            // meridian.
            geoBoundsFromPoints(combinedPoints, isNormalized = false)
        }
    }

    // The features are left out of the hash, equality still compares them
    override fun hashCode(): Int = origin.hashCode() * 31 + weight.hashCode()
}
