/*
 * Keeps one Mapbox GeoJSON source in step with the latest feature string as the map style comes
 * and goes. While no style is attached, updates are only cached. updateMapboxStyle adds the source
 * with the cached string and launches a job. Updates arriving before that job finishes wait in
 * pendingFeatures for it, and later ones go straight to the style. applyFeatures skips a string
 * equal to the last one applied.
 */
package com.weather.pangea.mapbox.overlay

import com.mapbox.maps.Style
import com.weather.pangea.mapbox.internal.addGeoJsonSource
import com.weather.pangea.mapbox.internal.removeSource
import com.weather.pangea.mapbox.internal.updateGeoJson

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class GeometrySource(
    internal val id: String,
    private val scope: CoroutineScope
) {
    private var initializeJob: Job? = null
    private var mapboxStyle: Style? = null
    /**
     * Starts as an empty FeatureCollection, so a source added before any update still has valid
     * content.
     */
    private var features: String = JsonObjectDsl().run {
        with("type", "FeatureCollection")
        appendFieldName("features").appendStartArray()
        resultBuilder.appendEndArray().append(',')
        create()
    }

    // Features received while the source is still initializing, applied once it completes
    private var pendingFeatures: String? = null

    internal fun updateFeatures(features: String) {
        // Only the newest pending update survives.
        pendingFeatures = null
        val mapboxStyle = mapboxStyle
        if (mapboxStyle == null) {
            this.features = features
            return
        }
        if (initializeJob?.isCompleted == true) {
            applyFeatures(features)
        } else {
            pendingFeatures = features
        }
    }

    private fun applyFeatures(features: String) {
        if (this.features != features) {
            this.features = features
            mapboxStyle?.updateGeoJson(id, features)
        }
    }

    internal fun updateMapboxStyle(mapboxStyle: Style?) {
        // Cancelling and clearing stops an update meant for the old style from reaching the new
        // one.
        initializeJob?.cancel()
        pendingFeatures = null
        this.mapboxStyle = mapboxStyle
        if (mapboxStyle != null) {
            mapboxStyle.addGeoJsonSource(id, features)
            initializeJob = scope.launch {
                pendingFeatures?.let { applyFeatures(it) }
                pendingFeatures = null
            }
        }
    }

    internal fun dispose() {
        mapboxStyle?.removeSource(id)
        initializeJob?.cancel()
    }
}
