/*
 * Holds the state shared by overlay types: geometry, style, sort index, visibility and zoom range,
 * each kept by an event delegate tied to its own event source. The sources are exposed as
 * read-only EventSource views. changed merges all five into one stream that emits the overlay
 * itself instead of the new value. Subclasses pass in their geometry and may widen changed.
 */
package com.weather.pangea.overlay

import com.weather.pangea.core.EventSource
import com.weather.pangea.core.Identifiable
import com.weather.pangea.core.createEventSource
import com.weather.pangea.core.event
import com.weather.pangea.core.merge
import com.weather.pangea.data.Feature
import com.weather.pangea.geography.Geometry
import com.weather.pangea.visual.Style

/**
 * Abstract base class for [Overlay]
 */
sealed class AbstractOverlay(
    geometry: Geometry,
    style: Style,
    sortIndex: Double,
    final override val id: String,
    private val adjustAntimeridianEnabled: Boolean = true)
    : Overlay, Identifiable {

    private val geometrySource = createEventSource<Geometry>()
    override val geometry: Geometry by event(geometrySource, geometry)

    private val styleSource = createEventSource<Style>()
    final override var style: Style by event(styleSource, style)

    private val sortIndexSource = createEventSource<Double>()
    final override var sortIndex: Double by event(sortIndexSource, sortIndex)

    private val visibilitySource = createEventSource<Boolean>()
    final override val isVisible: Boolean by event(visibilitySource, true)

    private val zoomRangeSource = createEventSource<IntRange>()
    /**
     * The default range is 0..25. The check rejects an empty range such as 5..3, and any range
     * starting below zero such as -1..4, with IllegalArgumentException.
     */
    final override var zoomRange: IntRange by event(zoomRangeSource, IntRange(0, 25)) {
        require(!it.isEmpty()) { "$it must have start <= endInclusive" }
        require(it.first >= 0) { "zoomRange, $it, cannot contain negative values" }
    }

    val geometryChanged: EventSource<Geometry> get() = geometrySource
    val styleChanged: EventSource<Style> get() = styleSource
    val sortIndexChanged: EventSource<Double> get() = sortIndexSource
    val visibilityChanged: EventSource<Boolean> get() = visibilitySource
    val zoomRangeChanged: EventSource<IntRange> get() = zoomRangeSource

    /**
     * This is built anew on every read, so two reads give separate merged sources.
     */
    override val changed: EventSource<Overlay>
        get() = merge<Any>(
                geometryChanged,
                styleChanged,
                sortIndexChanged,
                visibilityChanged,
                zoomRangeChanged)
                .map { this }

    final override var feature: Feature? = null
}
