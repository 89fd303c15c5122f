/*
 * A no-op expirer that never changes the cache, returns features unchanged, and keeps iteration at
 * zero and expireTime null.
 */
package com.weather.pangea.source.feature

import com.weather.pangea.core.Cache
import com.weather.pangea.core.TriggerableEventSource
import com.weather.pangea.data.DataTile
import com.weather.pangea.data.Feature
import kotlinx.datetime.Instant

internal object DisabledFeatureExpirer : FeatureExpirer {
    override val iteration = 0L
    override val expireTime: Instant? = null

    /**
     * False tells the caller the cache did not change.
     */
    override fun removeExpiredFromCache(
        cache: Cache<DataTile<Set<Feature>>, DataTile<Set<Feature>>>,
        removedSource: TriggerableEventSource<Collection<Feature>>
    ): Boolean = false

    override fun expireFeaturesIfExpireIsState(features: Set<Feature>, instant: Instant?): Set<Feature> = features
}
