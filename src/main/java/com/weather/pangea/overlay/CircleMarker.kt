/*
 * A point overlay with a radius, adding a radius event source whose changes are folded into the
 * inherited changed stream.
 */
package com.weather.pangea.overlay

import com.weather.pangea.core.EventSource
import com.weather.pangea.core.createEventSource
import com.weather.pangea.core.event
import com.weather.pangea.core.mergeWith
import com.weather.pangea.core.nextId
import com.weather.pangea.geography.GeoPoint
import com.weather.pangea.visual.ShapeStyle

/**
 * A radius marker at the provided [geometry] centerpoint, with a given [radius].
 *
 * @param [radius] The radius of the circle. cannot be negative
 */
class CircleMarker constructor(
        radius: Double,
        geometry: GeoPoint,
        style: ShapeStyle = ShapeStyle.DEFAULT,
        sortIndex: Double = 0.0,
        id: String = nextId("circle-marker")
) : AbstractOverlay(geometry, style, sortIndex, id) {

    /**
     * The source is triggered once with the constructor radius as soon as it is created, before
     * radiusChanged can be read.
     */
    private val radiusSource= createEventSource<Double>().also { it.trigger(radius) }
    /**
     * Values passed to the check must be zero or more; -1.0 throws IllegalArgumentException.
     */
    val radius by event(radiusSource, radius) {
        require(it >= 0) { "radius, $it, cannot be negative" }
    }

    val radiusChanged: EventSource<Double> get() = radiusSource

    override val changed: EventSource<Overlay>
        get() = super.changed mergeWith radiusChanged.map { this }

    override fun toString(): String =
            "CircleMarker(radius=$radius), geoPoint=$geometry, id='$id'"
}
