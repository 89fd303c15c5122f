/*
 * Holds one alert's fill, stroke, priority, classification and display names, with a shared
 * default instance. The XML parser takes values it does not read, or cannot parse, from that
 * default.
 */
package com.weather.mapsdk.utils.xml

import com.weather.mapsdk.enums.TWCMapSDKAlertLayerType

internal data class AlertStyle(
    val fillEnabled: Boolean,
    val fillColor: String,
    val fillOpacity: Double,
    val strokeEnabled: Boolean,
    val strokeColor: String,
    val strokeOpacity: Double,
    val strokeThickness: Double,
    val priority: Double,
    val category: TWCMapSDKAlertLayerType,
    val significance: String,
    val countryCode: String,
    val phenomena: String,
    val sortKey: Double,
    val nameEn: String,
    val nameEs: String,
) {
    companion object {
        /**
         * fillColor uses the same bare six-hex-digit form that toColorOrNull produces, while
         * strokeColor carries a leading '#'.
         */
        val default = AlertStyle(
            fillEnabled = true,
            fillColor = "FF00FF",
            fillOpacity = 0.60,
            strokeEnabled = true,
            strokeColor = "#808080",
            strokeOpacity = 1.0,
            strokeThickness = 0.5,
            priority = 0.0,
            category = TWCMapSDKAlertLayerType.Tropical,
            significance = "W",
            countryCode = "US",
            phenomena = "",
            sortKey = 0.0,
            nameEn = "",
            nameEs = "",
        )
    }
}
