package com.weather.mapsdk.models

/**
 * Offset in pixels from an anchor of the map view.
 */
data class Offset(val xPosition: Int, val yPosition: Int)
