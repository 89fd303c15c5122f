package com.weather.pangea.map

import com.weather.pangea.core.EventSource
import com.weather.pangea.core.createEventSource

/**
 * Follows one property of the region, picked by [selector], through the moves of a viewport:
 * [changed] emits the region each time that property differs from the last value seen, so it also
 * fires during a gesture. The end of a move needs no event of its own here: [moveEnded] tells it.
 */
internal class RegionPropertyChangeEvents<T>(
    initialRegion: MapRegion,
    moved: EventSource<MapRegion>,
    @Suppress("UNUSED_PARAMETER") moveEnded: EventSource<*>,
    private val selector: (MapRegion) -> T
) {
    private val changedSource = createEventSource<MapRegion>()
    /**
     * Seeded from the initial region, so the first move fires only when the property really
     * differs.
     */
    private var lastValue = selector(initialRegion)
    private val subscription = moved.subscribe { region ->
        val value = selector(region)
        // Values are compared with equals, so a selector that returns equal values never fires.
        if (value != lastValue) {
            lastValue = value
            changedSource.trigger(region)
        }
    }

    val changed: EventSource<MapRegion> get() = changedSource

    fun complete() {
        // The subscription ends first, so no move can trigger the completed source.
        subscription.dispose()
        changedSource.complete()
    }
}
