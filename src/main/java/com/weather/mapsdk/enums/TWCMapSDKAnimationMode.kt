package com.weather.mapsdk.enums

/**
 * Which frames a raster animation plays: observed only, forecast only, or both.
 */
enum class TWCMapSDKAnimationMode {
    PAST,
    FUTURE,
    COMBINED
}
