/*
 * Converts a LocalRadar into a LocalRadarData and computes map bounds around a site. Missing ids
 * become empty strings, and missing coordinates or range become NaN. The bounds are built from two
 * points offset from the site by a kilometre buffer.
 */
package com.weather.mapsdk.models.radar

import android.graphics.Bitmap
import com.weather.mapsdk.utils.NavUtils
import com.weather.mapsdk.utils.WLatLngBounds
import com.weather.pangea.geography.GeoPoint

/**
 * A local radar site as the local radar layers use it: rangeOverGround is in kilometres, the icon
 * URLs are the market's map icons, and the icons are set once downloaded.
 */
data class LocalRadarData(
    val siteId: String,
    val layerId: String,
    val validTime: String?,
    val status: String?,
    val latitude: Double,
    val longitude: Double,
    val rangeOverGround: Double,
    val market: Market?,
    val mapIconOnline: String?,
    val mapIconOffline: String?,
    val isOnline: Boolean
) {
    val onlineIconUrl: String?
        get() = mapIconOnline
    val offlineIconUrl: String?
        get() = mapIconOffline
    /**
     * These are declared in the body, so they are not part of the data class's equals, hashCode,
     * copy or toString.
     */
    var onlineIcon: Bitmap? = null
    var offlineIcon: Bitmap? = null
}

fun LocalRadar.toLocalRadarData() = LocalRadarData(
    siteId = siteId ?: "",
    layerId = layerId ?: "",
    validTime = validTime,
    status = status,
    latitude = latitude ?: Double.NaN,
    longitude = longitude ?: Double.NaN,
    rangeOverGround = rangeOverGround ?: Double.NaN,
    market = market,
    mapIconOnline = market?.mapIconOnline,
    mapIconOffline = market?.mapIconOffline,
    isOnline = status?.equals("ONLINE", ignoreCase = true) ?: false
)

fun LocalRadarData.getBounds(isMapGlSdk: Boolean, bufferKm: Double) : WLatLngBounds {
    // On Map GL the site's range is added to the buffer. For example, bufferKm 5 with range 230
    // gives 235000 m, and without Map GL it gives 5000 m. A NaN range makes bufferMeters NaN.
    val bufferMeters = (if (isMapGlSdk) {
        bufferKm + this.rangeOverGround
    } else {
        bufferKm
    }) * 1000.0
    // The bounds include the two points offset from the site by +bufferMeters and by -bufferMeters
    // on both axes.
    return WLatLngBounds.builder()
        .include(
            NavUtils.getDistancedGeoPointByMetersOffset(
                GeoPoint(
                    this.longitude,
                    this.latitude
                ), bufferMeters, bufferMeters
            )
        )
        .include(
            NavUtils.getDistancedGeoPointByMetersOffset(
                GeoPoint(
                    this.longitude,
                    this.latitude
                ), -bufferMeters, -bufferMeters
            )
        )
        .build()
}
