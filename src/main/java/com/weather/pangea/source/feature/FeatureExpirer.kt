/*
 * Defines how feature tile caches are purged of expired features. A stateful implementation comes
 * from enabled and a shared no-op from disabled. The top-level helpers decide expiry and rebuild a
 * tile without its expired features.
 */
package com.weather.pangea.source.feature

import com.weather.pangea.core.Cache
import com.weather.pangea.core.TriggerableEventSource
import com.weather.pangea.data.DataTile
import com.weather.pangea.data.Feature
import kotlinx.datetime.Instant

internal interface FeatureExpirer {
    fun expireFeaturesIfExpireIsState(features: Set<Feature>, instant: Instant?): Set<Feature>
    fun removeExpiredFromCache(
        cache: Cache<DataTile<Set<Feature>>, DataTile<Set<Feature>>>,
        removedSource: TriggerableEventSource<Collection<Feature>>
    ): Boolean
    val expireTime: Instant?
    val iteration: Long

    companion object {
        internal fun enabled(): FeatureExpirer = DefaultFeatureExpirer()
        internal fun disabled(): FeatureExpirer = DisabledFeatureExpirer
    }
}

internal fun expireFeatures(
    tile: DataTile<Set<Feature>>,
    expireTime: Instant?,
    expiredFeatures: MutableCollection<Feature>
): DataTile<Set<Feature>>? {
    // A tile with null data is treated as having no features.
    val tileFeatures = tile.data ?: emptySet()
    val nonExpiredFeatures = tileFeatures.filterTo(HashSet()) {
        val expired = isExpiredBy(it.expires, expireTime)
        if (expired) expiredFeatures.add((it))
        !expired
    }

    // Null means nothing expired, which lets callers skip unchanged tiles.
    return if (nonExpiredFeatures == tileFeatures) null else tile.changeData(nonExpiredFeatures)
}

/**
 * A null on either side means not expired; expiry equal to expireTime counts as expired.
 */
internal fun isExpiredBy(expires: Instant?, expireTime: Instant?) =
    expires != null && expireTime != null && expires <= expireTime
