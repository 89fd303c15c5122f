package com.weather.mapsdk.layers

/**
 * Animation window of a raster type: how far the forecast reaches and the observed frames go back,
 * in minutes, and the least step between the frames kept, in seconds (0 keeps every frame).
 */
data class TWCLooping(
    val predictedMinutes: Int,
    val predictedStepSizeSeconds: Int,
    val observedMinutes: Int,
    val observedStepSizeSeconds: Int
)
