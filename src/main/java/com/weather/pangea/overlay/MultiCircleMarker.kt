/*
 * Works like the single-point marker but over a MultiGeoPoint: one radius applies to every point,
 * and radius events join the base changed stream.
 */
package com.weather.pangea.overlay

import com.weather.pangea.core.EventSource
import com.weather.pangea.core.createEventSource
import com.weather.pangea.core.event
import com.weather.pangea.core.mergeWith
import com.weather.pangea.core.nextId
import com.weather.pangea.geography.MultiGeoPoint
import com.weather.pangea.visual.ShapeStyle

/**
 * A radius marker at the provided [geometry] centerpoint, with a given [radius].
 *
 * See [CircleMarker]
 */
class MultiCircleMarker constructor(
        radius: Double,
        geometry: MultiGeoPoint,
        style: ShapeStyle = ShapeStyle.DEFAULT,
        sortIndex: Double = 0.0,
        id: String = nextId("multi-circle-marker")
) : AbstractOverlay(geometry, style, sortIndex, id) {

    /**
     * The source is triggered with the constructor radius right at creation.
     */
    private val radiusSource= createEventSource<Double>().also { it.trigger(radius) }
    val radius by event(radiusSource, radius) {
        require(it >= 0) { "radius, $it, cannot be negative" }
    }

    val radiusChanged: EventSource<Double> get() = radiusSource

    /**
     * Each radius change is mapped to this marker, so listeners of changed see it like any base
     * property change.
     */
    override val changed: EventSource<Overlay>
        get() = super.changed mergeWith radiusChanged.map { this }
}
