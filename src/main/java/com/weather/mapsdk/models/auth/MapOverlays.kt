package com.weather.mapsdk.models.auth

/**
 * An entry of the settings' mapOverlays, which the SDK does not read.
 */
class MapOverlays
