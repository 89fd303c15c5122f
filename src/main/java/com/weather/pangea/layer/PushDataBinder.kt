/*
 * Binds a push layer without driving any loading of its own: bind, sequence changes and prefetch
 * do nothing, disposal is forwarded to the given push adapter, and activate and deactivate only
 * switch a local flag.
 */
package com.weather.pangea.layer

import com.weather.pangea.core.Disposable
import com.weather.pangea.core.EventSource
import com.weather.pangea.core.eventSourceOf
import com.weather.pangea.data.TimeSequence
import kotlinx.datetime.Instant

/**
 * Handles layer's data bounds.
 */
internal class PushDataBinder(adapter: PushAdapter)
    : LayerDataBinder, Disposable by adapter {

    private var isActive = true

    /**
     * Starts at false and is never changed here, so this binder never reports loading.
     */
    override val isLoadingChanged: EventSource<Boolean> = eventSourceOf(false)

    override fun activate() {
        isActive = true
    }

    override fun deactivate() {
        isActive = false
    }

    override fun bind(startTime: Instant?, endTime: Instant?, isTimeRange: Boolean, interval: Instant?, interpolationTarget: Instant?) = Unit

    override fun changeSequence(sequence: TimeSequence?) = Unit

    override fun prefetch(startTime: Instant?, endTime: Instant?) = Unit
}
