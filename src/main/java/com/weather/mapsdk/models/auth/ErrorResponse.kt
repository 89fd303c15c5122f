package com.weather.mapsdk.models.auth

import com.google.gson.annotations.SerializedName

/**
 * Gson leaves error null when the body has no error field.
 */
data class ErrorResponse(
    @SerializedName("error") var error: String? = null
)
