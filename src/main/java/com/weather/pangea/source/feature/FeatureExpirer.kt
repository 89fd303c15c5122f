package com.weather.pangea.source.feature

import com.weather.pangea.core.Cache
import com.weather.pangea.core.TriggerableEventSource
import com.weather.pangea.data.DataTile
import com.weather.pangea.data.Feature
import kotlinx.datetime.Instant

/**
 * Two implementations: enabled() gives a new stateful expirer each call, disabled() always the
 * shared no-op.
 */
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
