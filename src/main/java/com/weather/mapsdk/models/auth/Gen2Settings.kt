/*
 * Holds settings that Gson fills from JSON, each @SerializedName tying a snake_case key to a
 * property.
 */
package com.weather.mapsdk.models.auth

import com.google.gson.annotations.SerializedName

/**
 * Every value, the cache age in hours included, stays a nullable string, while localRadars starts
 * as an empty list rather than null.
 */
data class Gen2Settings(
    @SerializedName("weather_data")
    var weatherData : String? = null,
    @SerializedName("cache_age_hours")
    var cacheAgeHours : String? = null,
    @SerializedName("product_set")
    var productSet : String? = null,
    @SerializedName("mapbox_key")
    var mapboxKey : String? = null,
    @SerializedName("amp_key")
    var ampKey : String? = null,
    @SerializedName("sun_api_key")
    var sunAPIKey : String? = null,
    @SerializedName("local_radars")
    var localRadars : ArrayList<LocalRadars> = arrayListOf()
)
