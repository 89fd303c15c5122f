package com.weather.mapsdk.enums

/**
 * Keys of TWCMapSDK.optionsHolder: the registered MapSdkOptions, the MapOptions left by a granted
 * provisioning check, and the local radar status.
 */
enum class TWCOptions {
    MapSdkOptions,
    MapOptions,
    LocalRadarOptions
}
