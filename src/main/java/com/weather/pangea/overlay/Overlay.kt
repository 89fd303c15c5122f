package com.weather.pangea.overlay

import com.weather.pangea.core.EventSource
import com.weather.pangea.core.Identifiable
import com.weather.pangea.data.Feature
import com.weather.pangea.geography.Geometry
import com.weather.pangea.visual.Style

/**
 * A shape drawn on the map: a marker or a path with its [style]. Sealed, so renderers can switch
 * over every kind; all of them derive from [AbstractOverlay].
 */
sealed interface Overlay : Identifiable {
    /**
     * Fixed for the overlay's life; only the style and the other vars can change.
     */
    val geometry: Geometry
    var style: Style
    var sortIndex: Double
    val isVisible: Boolean
    /**
     * An IntRange, so both end levels are included.
     */
    var zoomRange: IntRange

    /** Fires this overlay whenever one of its properties changes. */
    val changed: EventSource<Overlay>

    /** The feature this overlay was styled from, if any. */
    var feature: Feature?
}
