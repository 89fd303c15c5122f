/*
 * Wraps one nullable radar name, filled by Gson from the name key.
 */
package com.weather.mapsdk.models.auth

import com.google.gson.annotations.SerializedName

data class MapRadars(
    @SerializedName("name")
    var name: String? = null
)
