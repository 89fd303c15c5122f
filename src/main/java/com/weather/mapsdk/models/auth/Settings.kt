/*
 * Holds a map configuration read from JSON with Gson, with each property bound to its key through
 * SerializedName and nested lists of image, radar, local radar and overlay entries plus an
 * optional Gen2Settings object.
 */
package com.weather.mapsdk.models.auth

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin emits a no-argument constructor that Gson can call; a
 * key absent from the JSON then leaves a null scalar or an empty list. The cache and valid ages in
 * hours are held as strings, not numbers.
 */
data class Settings(

    @SerializedName("mapID") var mapID: String? = null,
    @SerializedName("version") var version: Int? = null,
    @SerializedName("memberID") var memberID: String? = null,
    @SerializedName("siteCode") var siteCode: String? = null,
    @SerializedName("mapImages") var mapImages: ArrayList<MapImages> = arrayListOf(),
    @SerializedName("mapRadars") var mapRadars: ArrayList<MapRadars> = arrayListOf(),
    @SerializedName("mapboxKey") var mapboxKey: String? = null,
    @SerializedName("sunAPIKey") var sunAPIKey: String? = null,
    @SerializedName("clientName") var clientName: String? = null,
    @SerializedName("dataAccess") var dataAccess: String? = null,
    @SerializedName("smartRadar") var smartRadar: String? = null,
    @SerializedName("localRadars") var localRadars: ArrayList<LocalRadars> = arrayListOf(),
    @SerializedName("mapOverlays") var mapOverlays: ArrayList<MapOverlays> = arrayListOf(),
    @SerializedName("gen2_settings") var gen2Settings: Gen2Settings? = null,
    @SerializedName("cacheAgeHours") var cacheAgeHours: String? = null,
    @SerializedName("sunProductSet") var sunProductSet: String? = null,
    @SerializedName("validAgeHours") var validAgeHours: String? = null
)
