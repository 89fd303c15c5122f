package com.weather.mapsdk.models.auth

import com.google.gson.annotations.SerializedName

/**
 * An explicit null in the JSON still makes settings null.
 */
data class Features(
    @SerializedName("settings") var settings: ArrayList<Settings>? = arrayListOf()
)
