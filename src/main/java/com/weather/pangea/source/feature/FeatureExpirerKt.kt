@file:JvmName("FeatureExpirerKt")

package com.weather.pangea.source.feature

import com.weather.pangea.data.DataTile
import com.weather.pangea.data.Feature
import kotlinx.datetime.Instant

internal fun expireFeatures(
    tile: DataTile<Set<Feature>>,
    expireTime: Instant?,
    expiredFeatures: MutableCollection<Feature>
): DataTile<Set<Feature>>? {
    // A tile with null data is treated as empty, so nothing expires from it.
    val tileFeatures = tile.data ?: emptySet()
    val nonExpiredFeatures = tileFeatures.filterTo(HashSet()) {
        val expired = isExpiredBy(it.expires, expireTime)
        if (expired) expiredFeatures.add((it))
        !expired
    }

    // Null means the tile is unchanged, letting callers skip rewriting it.
    return if (nonExpiredFeatures == tileFeatures) null else tile.changeData(nonExpiredFeatures)
}

/**
 * A missing expires or expireTime never expires; expiry is inclusive, so expires equal to
 * expireTime counts as expired.
 */
internal fun isExpiredBy(expires: Instant?, expireTime: Instant?) =
    expires != null && expireTime != null && expires <= expireTime
