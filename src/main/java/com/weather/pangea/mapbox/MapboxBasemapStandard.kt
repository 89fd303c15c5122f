/*
 * Holds immutable settings for the Mapbox Standard basemap; by default it uses the custom light
 * preset with place labels and 3D objects shown and the other label types hidden.
 */
package com.weather.pangea.mapbox

/**
 * Properties for the configuration of the Mapbox Standard basemap.
 */
public data class MapboxBasemapStandard(
    val lightPreset: LightPreset = LightPreset.CUSTOM,
    val showPlaceLabels: Boolean = true,
    val showPointOfInterestLabels: Boolean = false,
    val showRoadLabels: Boolean = false,
    val showTransitLabels: Boolean = false,
    val source: String = "mapbox://styles/mapbox/standard",
    val theme: String = "default",
    val show3dObjects: Boolean = true
) {
    /**
     * The empty companion gives companion extension functions a receiver to target.
     */
    public companion object
}
