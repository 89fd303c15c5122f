package com.weather.pangea.source.feature.internal

import com.weather.pangea.data.DataTile
import com.weather.pangea.data.Feature
import com.weather.pangea.data.Validity
import com.weather.pangea.geography.MercatorProjection
import kotlinx.datetime.Instant

/**
 * [Placeholder] holds the valid features of the [placeholderTile] which fall within the bounds of the
 * [desiredTile], and makes it possible to sort the list of placeholders by the zoom of their placeholder tile.
 */
internal class Placeholder(
        internal val desiredTile: DataTile<Set<Feature>>,
        private val placeholderTile: DataTile<Set<Feature>>,
        time: Instant?,
        validity: Validity?
) : Comparable<Placeholder> {

    /**
     * Features of the placeholder tile, kept only if they pass the time and validity checks and
     * intersect the desired tile's bounds.
     */
    internal val features: List<Feature>

    init {
        val bounds = MercatorProjection.convertToBounds(desiredTile)
        // A tile with no data yields an empty list rather than failing.
        features = (placeholderTile.data ?: emptySet())
                .asSequence()
                .validateFeatures(time, validity)
                .filter { feature -> bounds.intersects(feature.bounds, true) }
                .toList()
    }

    /**
     * Ordering uses only the placeholder tile's zoom, so two placeholders at the same zoom compare
     * as equal even when their tiles differ.
     */
    override fun compareTo(other: Placeholder) = placeholderTile.z.compareTo(other.placeholderTile.z)
}
