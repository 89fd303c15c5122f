package com.weather.pangea.layer.location

import com.weather.pangea.core.ComparableRange
import com.weather.pangea.core.DoubleRange
import com.weather.pangea.layer.Layer
import com.weather.pangea.layer.LayerSlot
import com.weather.pangea.visual.ImageStyle
import com.weather.pangea.visual.ShapeStyle
import kotlinx.datetime.Instant

/**
 * Settings of a [LocationLayer]; a null [id] gives the layer a generated one.
 */
class LocationLayerOptions {
    var puckImage: ImageStyle? = null
    var puckEnabled: Boolean = true
    var puckShadowEnabled: Boolean = true
    var bearingImage: ImageStyle? = null
    var bearingEnabled: Boolean = true
    /**
     * Course is the default bearing source.
     */
    var bearingSource: LocationLayer.BearingSource = LocationLayer.BearingSource.COURSE
    var accuracyRing: ShapeStyle? = null
    var accuracyEnabled: Boolean = true
    var pulseColor: Int? = null
    var id: String? = null
    /**
     * 1.0 is fully opaque.
     */
    var opacity: Double = 1.0
    var zoomRange: DoubleRange = Layer.DEFAULT_ZOOM_RANGE
    var timeRange: ComparableRange<Instant> = Layer.DEFAULT_TIME_RANGE
    var slidingEnabled: Boolean = true
    /**
     * By default, the layer sits above all of the basemap.
     */
    var slot: LayerSlot = LayerSlot.TOP
}
