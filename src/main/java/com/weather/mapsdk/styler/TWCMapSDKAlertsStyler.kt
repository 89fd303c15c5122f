/*
 * Turns alert features into polygon overlays, styled from a table of AlertStyle entries keyed by
 * phenomena, significance and country code. style returns nothing for any key until updateStyles
 * has filled the table. style builds the feature's key, sending countries outside a fixed list to
 * the shared EU entry. It then wraps polygon or multipolygon geometry in a path that carries the
 * matched options.
 */
package com.weather.mapsdk.styler

import android.graphics.Color
import com.weather.mapsdk.utils.xml.AlertStyle
import com.weather.pangea.data.Feature
import com.weather.pangea.geography.GeoPolygon
import com.weather.pangea.geography.Geometry
import com.weather.pangea.geography.MultiGeoPolygon
import com.weather.pangea.layer.feature.FeatureStyler
import com.weather.pangea.overlay.MultiPolygonPath
import com.weather.pangea.overlay.Overlay
import com.weather.pangea.overlay.OverlayOptions
import com.weather.pangea.overlay.PolygonPath
import com.weather.pangea.visual.FillStyle
import com.weather.pangea.visual.FillStyleOptions
import com.weather.pangea.visual.ShapeStyle
import com.weather.pangea.visual.StrokeStyle
import com.weather.pangea.visual.StrokeStyleOptions

data class AlertKey(val phenomena: String, val significance: String, val countryCode: String)

class TWCMapSDKAlertsStyler : FeatureStyler {
    private val styleMap = mutableMapOf<AlertKey, OverlayOptions>()

    internal fun updateStyles(styles: List<AlertStyle>) {
        // Clearing first drops any style that is absent from the new list; when two entries share
        // a key, the later one wins.
        this.styleMap.clear()

        styles.forEach {
            val key = AlertKey(it.phenomena, it.significance, it.countryCode)
            // Set the shape style
            val shapeStyle = ShapeStyle(
                FillStyle(FillStyleOptions().withColor(colorFromHexString(it.fillColor)).withOpacity(it.fillOpacity)),
                StrokeStyle(StrokeStyleOptions().withColor(colorFromHexString(it.strokeColor)).withWidth(it.strokeThickness))
            )

            // Opacity and width come straight from the style, while colors are parsed with the
            // default alpha of 1.0.
            this.styleMap[key] = OverlayOptions()
                .withStyle(shapeStyle)
                .withSortIndex(it.priority)
        }
    }

    override fun style(feature: Feature): List<Overlay> {
        val countryCode = feature.properties["countryCode"]

        // Countries without their own styles fall back to the shared "EU" styles
        val key = when (countryCode) {
            "US", "CA", "AU", "KR", "JP" -> alertKey(feature)
            else -> alertKey(feature)?.let {
                // For example, a feature in "DE" is looked up with its own phenomena and
                // significance but with country "EU".
                if (countryCode != null) AlertKey(it.phenomena, it.significance, "EU") else null
            }
        }

        // A null key or a combination with no style yields no overlays.
        val options = styleMap[key] ?: return listOf()

        val geometry: Geometry? = feature.geometry

        // Only polygon and multipolygon geometry is drawn; any other geometry, or a null one,
        // gives an empty list.
        return when (geometry) {
            is GeoPolygon -> listOf(PolygonPath(geometry, options))
            is MultiGeoPolygon -> listOf(MultiPolygonPath(geometry, options))
            else -> listOf()
        }
    }

    /**
     * The style key of an alert feature, or null when one of its three properties is missing.
     */
    private fun alertKey(feature: Feature): AlertKey? {
        val phenomena = feature.properties["phenomena"] as? String ?: return null
        val significance = feature.properties["significance"] as? String ?: return null
        val countryCode = feature.properties["countryCode"] as? String ?: return null
        return AlertKey(phenomena, significance, countryCode)
    }

    fun colorFromHexString(hex: String, alpha: Double = 1.0): Int {
        return try {
            // Whitespace and "#" are removed and the rest is read as hex. Only the low 24 bits are
            // used, so "#FF8800" gives red 255, green 136 and blue 0, and any leading alpha digits
            // are ignored. Alpha comes from the parameter, with 1.0 giving 255.
            val color = hex.trim().replace("#", "").toLong(16)
            Color.argb(
                (alpha * 255).toInt(),
                ((color shr 16) and 0xFF).toInt(),
                ((color shr 8) and 0xFF).toInt(),
                (color and 0xFF).toInt()
            )
        } catch (e: Exception) {
            -1
        }
    }
}
