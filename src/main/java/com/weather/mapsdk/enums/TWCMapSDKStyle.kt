package com.weather.mapsdk.enums

/**
 * Basemap styles. The custom styles have no URI of their own: the caller supplies it through
 * OnTWCMapStyleResolveCallback.
 */
enum class TWCMapSDKStyle(val styleUri: String?) {
    Light("mapbox://styles/mapbox/light-v11"),
    Dark("mapbox://styles/mapbox/dark-v11"),
    Satellite("mapbox://styles/mapbox/satellite-streets-v12"),
    /**
     * A null URI marks a custom style, which must be resolved before the map loads.
     */
    Custom1(null),
    Custom2(null),
    Custom3(null)
}
