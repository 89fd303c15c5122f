package com.weather.mapsdk.models.radar

import com.google.gson.annotations.SerializedName

/**
 * Starts as an empty list rather than null.
 */
data class RadarStatusResponse(
    @SerializedName("localRadars") var localRadars: ArrayList<LocalRadar> = arrayListOf()
)
