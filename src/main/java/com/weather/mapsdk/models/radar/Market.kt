package com.weather.mapsdk.models.radar

import com.google.gson.annotations.SerializedName

/**
 * The market a local radar site serves; the map icons are the URLs of the site's icon when online
 * and offline.
 */
data class Market(
    @SerializedName("name") var name: String? = null,
    @SerializedName("menuIcon") var menuIcon: String? = null,
    @SerializedName("mapIconOnline") var mapIconOnline: String? = null,
    @SerializedName("mapIconOffline") var mapIconOffline: String? = null
)
