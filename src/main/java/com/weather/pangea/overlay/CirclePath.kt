package com.weather.pangea.overlay

import com.weather.pangea.core.nextId
import com.weather.pangea.geography.GeoCircle
import com.weather.pangea.visual.ShapeStyle

/**
 * A pathed circle
 */
class CirclePath constructor(
        geometry: GeoCircle,
        style: ShapeStyle = ShapeStyle.DEFAULT,
        sortIndex: Double = 0.0,
        id: String = nextId("circle-path"))
    : AbstractOverlay(geometry, style, sortIndex, id)
