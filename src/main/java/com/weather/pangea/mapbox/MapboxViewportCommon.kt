/*
 * Holds helpers used when creating a Mapbox viewport, and JvmMultifileClass merges them into the
 * MapboxViewportKt Java class. One wraps createMapboxViewport so completeCreate runs with the
 * options before the caller's action. Another pushes locale and world view into the Mapbox
 * settings service, and the last maps the projection enum to Mapbox's values.
 */
@file:JvmName("MapboxViewportKt")
@file:JvmMultifileClass

package com.weather.pangea.mapbox

import com.weather.pangea.map.MapProjection
import com.weather.pangea.map.MapView
import com.weather.pangea.map.MapViewportOptions
import com.weather.pangea.mapbox.internal.PROJECTION_GLOBE
import com.weather.pangea.mapbox.internal.PROJECTION_MERCATOR
import com.weather.pangea.mapbox.internal.getMapboxFactory

/**
 * @suppress
 */
internal fun createMapboxViewportAndApplyAutomation(
    view: MapView,
    accessToken: String,
    options: MapViewportOptions,
    mapboxOptions: MapboxViewportOptions,
    action: (MapboxViewport) -> Unit
) = createMapboxViewport(view, accessToken, options, mapboxOptions) {
    // completeCreate runs first, so action always receives a viewport already finished with these
    // options.
    it.completeCreate(options)
    action(it)
}

/**
 * Sets up Mapbox settings.
 * @suppress
 */
public fun MapViewportOptions.setupMapboxSettings() {
    // The settings service is only created when at least one value is set, and each setting is
    // assigned only if non-null, so a null option leaves the service's current value alone.
    if (locale != null || worldView != null) {
        getMapboxFactory().createMapboxSettingsService().run {
            // The qualified this is needed because inside run the unqualified locale and worldView
            // refer to the service.
            this@setupMapboxSettings.locale?.let { locale = it }
            this@setupMapboxSettings.worldView?.let { worldView = it }
        }
    }
}

public fun MapProjection.toMapbox(): Any = when (this) {
    MapProjection.MERCATOR -> PROJECTION_MERCATOR
    MapProjection.GLOBE -> PROJECTION_GLOBE
}
