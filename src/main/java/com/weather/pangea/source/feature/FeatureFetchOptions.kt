package com.weather.pangea.source.feature

import com.weather.pangea.core.Size
import com.weather.pangea.data.DataTile
import com.weather.pangea.data.Feature
import com.weather.pangea.geography.GeoBounds
import com.weather.pangea.geography.TileScheme
import kotlinx.datetime.Instant

/**
 * By default requests dedupe, do not blend or preload, and take the current time when time is
 * null. [tileProvider], given the bounds, zoom, zoom range, tile size, scheme and a tile factory,
 * lists the tiles to fetch; without it the tiles covering the bounds are fetched.
 */
data class FeatureFetchOptions(
    val dedupe: Boolean = true,
    val blend: Boolean = false,
    val preload: Boolean = false,
    val token: Any? = null,
    val time: Instant? = null,
    val tileProvider: ((GeoBounds, Int, IntRange, Size, TileScheme, (DataTile<Set<Feature>>) -> DataTile<Set<Feature>>?) -> Iterable<DataTile<Set<Feature>>>)? = null
)
