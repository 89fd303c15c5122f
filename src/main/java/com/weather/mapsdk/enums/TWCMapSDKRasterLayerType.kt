package com.weather.mapsdk.enums

import com.weather.mapsdk.layers.TWCLooping
import com.weather.pangea.source.raster.SunRasterSourceOptions

/**
 * Raster weather layers: the tile server products of the observed frames and of the forecast
 * frames (each product is one map layer, the first drawn lowest), and the animation window.
 */
enum class TWCMapSDKRasterLayerType(
    private val observed: List<String>,
    private val future: List<String>,
    private val looping: TWCLooping,
    private val displayName: String
) {
    /**
     * Forecast reaches 60 min ahead in 600 s (10 min) steps; observed goes 120 min back in 300 s
     * (5 min) steps.
     */
    Radar(listOf("radar"), listOf("radarFcst"), TWCLooping(60, 600, 120, 300), "Radar"),
    /**
     * An empty list means that side has no frames, and its looping minutes are 0 to match.
     */
    RadarFcst24hr(listOf(), listOf("radarFcst24hr"), TWCLooping(1440, 3600, 0, 0), "Radar Forecast 24 Hours"),
    /**
     * satellite comes first, so radar draws above it.
     */
    RadarOverSatellite(listOf("satellite", "radar"), listOf(), TWCLooping(0, 0, 120, 300), "Radar over Satellite"),
    RoadWeather(listOf(), listOf("roadWeatherFcst"), TWCLooping(720, 3600, 0, 0), "Road Weather"),
    Satellite(listOf("satellite"), listOf(), TWCLooping(0, 0, 120, 600), "Satellite"),
    Snowfall(listOf(), listOf("snowfallFcst"), TWCLooping(1440, 3600, 0, 0), "Snowfall"),
    Temperature(listOf("temperature"), listOf("temperatureFcst"), TWCLooping(720, 3600, 60, 3600), "Temperature"),
    WindSpeed(listOf("windSpeed"), listOf("windSpeedFcst"), TWCLooping(720, 3600, 60, 3600), "Wind Speed");

    fun observedProducts(): List<String> = observed

    fun futureProducts(): List<String> = future

    /**
     * A new default options object on each call; no type sets its own.
     */
    fun options(): SunRasterSourceOptions = SunRasterSourceOptions()

    fun looping(): TWCLooping = looping

    fun displayName(): String = displayName
}
