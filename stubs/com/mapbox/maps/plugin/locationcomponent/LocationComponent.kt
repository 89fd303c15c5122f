// Stand-in for the Mapbox Maps SDK (it draws nothing): the location component. It keeps its
// settings and keeps its indicator layer in the style while enabled; it has no location source,
// so its indicator listeners are kept but not called.
package com.mapbox.maps.plugin.locationcomponent

import com.mapbox.geojson.Point
import com.mapbox.maps.LayerPosition
import com.mapbox.maps.MapView
import com.mapbox.maps.MapboxMap
import com.mapbox.maps.Style
import com.mapbox.maps.extension.style.layers.Layer
import com.mapbox.maps.plugin.PuckBearing
import com.mapbox.maps.plugin.locationcomponent.generated.LocationComponentSettings

private const val INDICATOR_LAYER_ID = "mapbox-location-indicator-layer"

fun interface OnIndicatorPositionChangedListener {
    fun onIndicatorPositionChanged(point: Point)
}

fun interface OnIndicatorBearingChangedListener {
    fun onIndicatorBearingChanged(bearing: Double)
}

/** The puck's default images, standing in as plain platform drawables. */
object R {
    object drawable {
        val mapbox_user_icon = android.R.drawable.ic_menu_mylocation
        val mapbox_user_bearing_icon = android.R.drawable.ic_menu_compass
        val mapbox_user_stroke_icon = android.R.drawable.presence_invisible
    }
}

private class LocationIndicatorLayer : Layer(INDICATOR_LAYER_ID, null)

class LocationComponentPlugin internal constructor(private val map: MapboxMap) {
    private var enabled = false
    private var layerBelow: String? = null
    internal var bearingEnabled = false
    internal var bearingSource = PuckBearing.HEADING
    internal val settings = LocationComponentSettings.Builder()
    internal val positionListeners = mutableListOf<OnIndicatorPositionChangedListener>()
    internal val bearingListeners = mutableListOf<OnIndicatorBearingChangedListener>()

    init {
        map.styleLoadedListeners += ::placeIndicator
    }

    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
        map.getStyle()?.let(::placeIndicator)
    }

    fun setPuckBearingEnabled(enabled: Boolean) {
        bearingEnabled = enabled
    }

    fun setPuckBearing(puckBearing: PuckBearing) {
        bearingSource = puckBearing
    }

    fun setLayerBelow(layerId: String?) {
        layerBelow = layerId
        map.getStyle()?.let(::placeIndicator)
    }

    fun updateSettings(block: LocationComponentSettings.Builder.() -> Unit) {
        settings.block()
        map.getStyle()?.let(::placeIndicator)
    }

    fun addOnIndicatorPositionChangedListener(listener: OnIndicatorPositionChangedListener) {
        positionListeners += listener
    }

    fun removeOnIndicatorPositionChangedListener(listener: OnIndicatorPositionChangedListener) {
        positionListeners -= listener
    }

    fun addOnIndicatorBearingChangedListener(listener: OnIndicatorBearingChangedListener) {
        bearingListeners += listener
    }

    fun removeOnIndicatorBearingChangedListener(listener: OnIndicatorBearingChangedListener) {
        bearingListeners -= listener
    }

    /** While enabled, the indicator sits below layerBelow when that is in the style, else atop its slot. */
    private fun placeIndicator(style: Style) {
        style.removeStyleLayer(INDICATOR_LAYER_ID)
        if (enabled) {
            val below = layerBelow?.takeIf { style.styleLayerExists(it) }
            style.addStyleLayer(LocationIndicatorLayer().apply { slot(settings.slot) }, LayerPosition(null, below, null))
        }
    }
}

val MapView.location: LocationComponentPlugin get() = plugin("MAPBOX_LOCATION_COMPONENT_PLUGIN_ID") { LocationComponentPlugin(mapboxMap) }
