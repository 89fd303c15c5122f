package com.weather.pangea.mapbox

import com.mapbox.maps.Style
import com.weather.pangea.core.Maybe
import com.weather.pangea.map.MapViewportOptions
import com.weather.pangea.mapbox.internal.setImportProperty
import com.weather.pangea.mapbox.sky.MapboxSky
import com.weather.pangea.mapbox.terrain.MapboxTerrain

private val DEFAULT_TERRAIN = MapboxTerrain("mapbox://mapbox.mapbox-terrain-dem-v1")
private val DEFAULT_SKY = MapboxSky()

fun MapViewportOptions.getBasemapUri() = getBasemapUri(basemap)

private fun MapViewportOptions.getBasemapOrDefault() = getBasemapOrDefault(basemap)

/**
 * A null basemap selects the Standard basemap; a Maybe is unwrapped, recursing into nested Maybes;
 * any other type throws.
 */
private fun getBasemapOrDefault(basemap: Any?): Any? =
    when(basemap) {
        null -> MapboxBasemapStandard()
        is Maybe<*> -> getBasemapOrDefault(basemap.value)
        is String, is MapboxBasemapStandard -> basemap
        else -> throw IllegalArgumentException("MapboxViewport only supports String, MapboxBasemapStandard, or MapboxClassicBasemap basemaps")
    }

/**
 * Resolves defaults first, so a null basemap yields the Standard source and a String is used as
 * the URI directly.
 */
private fun getBasemapUri(basemap: Any?) =
    when(val basemapOrDefault = getBasemapOrDefault(basemap)) {
        is String -> basemapOrDefault
        is MapboxBasemapStandard -> basemapOrDefault.source
        else -> throw IllegalArgumentException("MapboxViewport only supports String or MapboxBasemapStandard basemaps")
    }

/**
 * Every property is written to the import with id "basemap", so the style must contain an import
 * with that id.
 */
internal fun configureStandard(style: Style, standard: MapboxBasemapStandard) {
    style.setImportProperty("basemap", "theme", standard.theme)
    style.setImportProperty("basemap", "lightPreset", standard.lightPreset.styleValue)
    style.setImportProperty("basemap", "showPlaceLabels", standard.showPlaceLabels)
    style.setImportProperty("basemap", "showPointOfInterestLabels", standard.showPointOfInterestLabels)
    style.setImportProperty("basemap", "showRoadLabels", standard.showRoadLabels)
    style.setImportProperty("basemap", "showTransitLabels", standard.showTransitLabels)
    style.setImportProperty("basemap", "show3dObjects", standard.show3dObjects)
}
