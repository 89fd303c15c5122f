package com.weather.mapsdk.models.auth

import com.google.gson.annotations.SerializedName

/**
 * The provisioning response; a numeric serviceId is read as its text.
 */
data class AuthResponse(
    @SerializedName("serviceId") var serviceId: String? = null,
    @SerializedName("serviceName") var serviceName: String? = null,
    @SerializedName("features") var features: ArrayList<Features> = arrayListOf()
)
