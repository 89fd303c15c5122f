/*
 * Removes features whose expiry is at or before the current time from a feature tile cache,
 * recording that time as expireTime and bumping iteration each time something is removed.
 */
package com.weather.pangea.source.feature

import com.weather.pangea.core.Cache
import com.weather.pangea.core.TriggerableEventSource
import com.weather.pangea.data.DataTile
import com.weather.pangea.data.Feature
import com.weather.pangea.time.getCurrentTime
import kotlinx.datetime.Instant

internal class DefaultFeatureExpirer : FeatureExpirer {
    override var iteration = 0L
        private set
    override var expireTime: Instant? = null
        private set

    override fun removeExpiredFromCache(
        cache: Cache<DataTile<Set<Feature>>, DataTile<Set<Feature>>>,
        removedSource: TriggerableEventSource<Collection<Feature>>
    ): Boolean {
        expireTime = getCurrentTime()
        val expiredFeatures: MutableSet<Feature> = HashSet()
        // Tiles with nothing expired map to null and are skipped, so only changed tiles are
        // written back.
        val withExpiredRemoved = cache.entries.asSequence().mapNotNull { entry ->
            expireFeatures(entry.value, expireTime, expiredFeatures)?.let { changed -> entry.key to changed }
        }.toMap(HashMap())
        val indicateCacheChanged = expiredFeatures.isNotEmpty()
        if (indicateCacheChanged) {
            // The cache, the removed event and the iteration change only when at least one feature
            // expired.
            cache.add(withExpiredRemoved)
            removedSource.trigger(expiredFeatures)
            iteration++
        }
        return indicateCacheChanged
    }

    /**
     * A caller holding a different instant from the last pass gets features expired by expireTime
     * filtered out; a matching instant returns the set unchanged.
     */
    override fun expireFeaturesIfExpireIsState(features: Set<Feature>, instant: Instant?): Set<Feature> =
        if (instant != expireTime)
            features.filterTo(HashSet()) { !isExpiredBy(it.expires, expireTime) }
        else
            features
}
