package com.weather.pangea.overlay

import com.weather.pangea.core.nextId
import com.weather.pangea.geography.GeoCircle
import com.weather.pangea.geography.MultiGeoPolygon
import com.weather.pangea.visual.ShapeStyle

/**
 * Several pathed circles, each drawn as its polygon.
 *
 * See [CirclePath]
 */
class MultiCirclePath(
        circles: List<GeoCircle>,
        style: ShapeStyle = ShapeStyle.DEFAULT,
        sortIndex: Double = 0.0,
        id: String = nextId("multi-circle-path"))
    : AbstractOverlay(MultiGeoPolygon(circles.map { it.toGeoPolygon() }), style, sortIndex, id)
