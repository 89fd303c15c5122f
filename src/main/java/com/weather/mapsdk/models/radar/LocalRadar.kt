package com.weather.mapsdk.models.radar

import com.google.gson.annotations.SerializedName

/**
 * A local radar site of the radar status response. layerId is the product key of the site's
 * raster; rangeOverGround is in kilometres.
 */
data class LocalRadar(
    @SerializedName("siteId") var siteId: String? = null,
    @SerializedName("layerId") var layerId: String? = null,
    @SerializedName("validTime") var validTime: String? = null,
    @SerializedName("status") var status: String? = null,
    @SerializedName("latitude") var latitude: Double? = null,
    @SerializedName("longitude") var longitude: Double? = null,
    @SerializedName("rangeOverGround") var rangeOverGround: Double? = null,
    @SerializedName("market") var market: Market? = null
)
