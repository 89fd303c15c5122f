// Stand-in for the Mapbox Maps SDK (it draws nothing): the map view, an empty FrameLayout that
// holds the map state and its plugins.
package com.mapbox.maps

import android.content.Context
import android.view.MotionEvent
import android.widget.FrameLayout
import com.mapbox.maps.plugin.InvalidPluginConfigurationException
import com.mapbox.maps.plugin.Plugin

class MapView(context: Context, mapInitOptions: MapInitOptions) : FrameLayout(context) {
    private val pluginIds = mapInitOptions.plugins.map { it.id }.toSet()
    private val plugins = HashMap<String, Any>()
    internal val density: Double = context.resources.displayMetrics.density.toDouble()
    val mapboxMap = MapboxMap(this, mapInitOptions.cameraOptions)

    /** The plugin of the given id, made on first use; only plugins named in the init options exist. */
    @Suppress("UNCHECKED_CAST")
    internal fun <T : Any> plugin(id: String, create: () -> T): T {
        if (id !in pluginIds) throw InvalidPluginConfigurationException("$id is not in MapInitOptions.plugins")
        return plugins.getOrPut(id, create) as T
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        mapboxMap.onSizeChanged()
    }

    // The map takes the touches made on it, as its gestures do; the views around it see them pass.
    override fun onTouchEvent(event: MotionEvent) = true

    // Nothing is rendered, so the lifecycle has nothing to start, stop or free.
    fun onStart() = Unit
    fun onStop() = Unit
    fun onDestroy() = Unit
}

class MapInitOptions(
    context: Context,
    var mapOptions: MapOptions = MapOptions.Builder().build(),
    val plugins: List<Plugin> = defaultPluginList,
    val cameraOptions: CameraOptions? = null,
) {
    companion object {
        val defaultPluginList: List<Plugin> = listOf(
            "MAPBOX_CAMERA_PLUGIN_ID", "MAPBOX_GESTURES_PLUGIN_ID", "MAPBOX_COMPASS_PLUGIN_ID",
            "MAPBOX_LOGO_PLUGIN_ID", "MAPBOX_ATTRIBUTION_PLUGIN_ID", "MAPBOX_LOCATION_COMPONENT_PLUGIN_ID",
            "MAPBOX_LIFECYCLE_PLUGIN_ID", "MAPBOX_SCALEBAR_PLUGIN_ID",
        ).map(::Plugin)
    }
}

class MapOptions private constructor(val crossSourceCollisions: Boolean) {
    fun toBuilder() = Builder().crossSourceCollisions(crossSourceCollisions)

    class Builder {
        private var crossSourceCollisions = true
        fun crossSourceCollisions(crossSourceCollisions: Boolean) = apply { this.crossSourceCollisions = crossSourceCollisions }
        fun build() = MapOptions(crossSourceCollisions)
    }
}
