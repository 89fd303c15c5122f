package com.weather.mapsdk.models.radar

/**
 * A local radar site as listed for a picker; [name] is the market name.
 */
data class LocalRadarSiteInfo(
    val siteId: String?,
    val status: String?,
    val marketName: String?,
    val menuIconName: String?,
    val mapIconOnlineName: String?,
    val mapIconOfflineName: String?,
    val latitude: Double?,
    val longitude: Double?
) {
    /**
     * Same value as marketName, so it is null whenever marketName is null.
     */
    val name: String?
        get() = marketName
}
