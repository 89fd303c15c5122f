/*
 * Implements the layer data binder as a no-op: binding, sequence changes and prefetch requests are
 * ignored, and activation state is handled by a delegated ActivatableReference.
 */
package com.weather.pangea.layer

import com.weather.pangea.core.Activatable
import com.weather.pangea.core.ActivatableReference
import com.weather.pangea.core.EventSource
import com.weather.pangea.core.eventSourceOf
import com.weather.pangea.data.TimeSequence
import kotlinx.datetime.Instant

internal class EmptyLayerDataBinder : LayerDataBinder, Activatable by ActivatableReference() {

    /**
     * Starts at false and is never updated here, so listeners always see this binder as not
     * loading.
     */
    override val isLoadingChanged: EventSource<Boolean> = eventSourceOf(false)

    override fun bind(startTime: Instant?, endTime: Instant?, isTimeRange: Boolean, interval: Instant?, interpolationTarget: Instant?) = Unit

    override fun changeSequence(sequence: TimeSequence?) = Unit

    override fun prefetch(startTime: Instant?, endTime: Instant?) = Unit
}
