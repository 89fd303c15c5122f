/*
 * Turns time-based binding calls into tileset lookups on a tiled source and passes them to a pull
 * adapter. Each requested instant is resolved with findTileset before it reaches the adapter.
 * Sequence changes, activation, disposal and loading state pass straight through.
 */
package com.weather.pangea.layer

import com.weather.pangea.core.Activatable
import com.weather.pangea.core.EventSource
import com.weather.pangea.data.TimeSequence
import com.weather.pangea.source.Tiled
import kotlinx.datetime.Instant

/**
 * Binds a Pangea tiled source to a pull adapter using a common abstraction
 */
internal class TiledPullDataBinder(private val adapter: PullAdapter, private val source: Tiled) : LayerDataBinder, Activatable {
    override val isLoadingChanged: EventSource<Boolean>
        get() = adapter.isLoadingChanged

    override fun bind(startTime: Instant?, endTime: Instant?, isTimeRange: Boolean, interval: Instant?, interpolationTarget: Instant?) {
        // The interpolation parameter is not used for tiled sources
        val startTileset = startTime?.let { source.findTileset(it) }
        // For a single time, the adapter gets the start tileset as both ends. For a range whose
        // end time is null, the end tileset is null.
        val endTileset = when {
            isTimeRange -> endTime?.let { source.findTileset(it) }
            else -> startTileset
        }

        adapter.bind(startTileset, endTileset)
    }

    override fun prefetch(startTime: Instant?, endTime: Instant?) {
        adapter.prefetch(startTime?.let { source.findTileset(it) })
    }

    override fun changeSequence(sequence: TimeSequence?) {
        adapter.changeSequence(sequence)
    }

    override fun activate() {
        adapter.activate()
    }

    override fun deactivate() {
        adapter.deactivate()
    }

    override fun dispose() {
        adapter.dispose()
    }

    override val isDisposed: Boolean
        get() = adapter.isDisposed
}
