package com.weather.pangea.layer

import com.weather.pangea.core.Activatable
import com.weather.pangea.core.EventSource
import com.weather.pangea.data.TimeSequence
import com.weather.pangea.source.Tileset

/**
 * An adapter that fetches the tiles of a layer itself: the layer only tells it which tileset to
 * show and which to load ahead.
 */
interface PullAdapter : LayerAdapter, Activatable {
    /**
     * Emits the new loading state each time it changes.
     */
    val isLoadingChanged: EventSource<Boolean>

    /**
     * Shows [displayTileset] and loads [tileset], which is the tileset to preload while a frame
     * change is pending and the displayed one otherwise.
     */
    fun bind(displayTileset: Tileset?, tileset: Tileset?)

    /** Loads [tileset] into the cache without showing it. */
    fun prefetch(tileset: Tileset?)

    /**
     * Takes the time sequence to follow; a null one is accepted.
     */
    fun changeSequence(sequence: TimeSequence?)
}
