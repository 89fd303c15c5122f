package com.weather.pangea.layer.location

import com.weather.pangea.core.EventSource
import com.weather.pangea.core.Maybe
import com.weather.pangea.geography.GeoPoint
import com.weather.pangea.layer.LayerAdapter

/**
 * The engine side of a [LocationLayer]: draws the puck while [isVisible] and reports the user's
 * location and bearing, each null while unknown.
 */
interface LocationAdapter : LayerAdapter {
    var isVisible: Boolean
    /**
     * Maybe lets an unknown location be emitted as an event of its own.
     */
    val locationEvents: EventSource<Maybe<GeoPoint>>
    val bearingEvents: EventSource<Maybe<Double>>
}
