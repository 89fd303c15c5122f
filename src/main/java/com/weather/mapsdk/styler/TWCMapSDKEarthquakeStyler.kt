/*
 * Draws each earthquake feature as an image marker at the center of its bounds. One of four icons
 * is chosen by how many hours have passed since the feature's validTime, and the icon is scaled by
 * magnitude. Each call registers all four icon bitmaps with the viewport under the names that the
 * age lookup returns, so the chosen source name resolves.
 */
package com.weather.mapsdk.styler

import android.content.Context
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import com.weather.mapsdk.R
import com.weather.mapsdk.utils.toBitmap
import com.weather.pangea.data.Feature
import com.weather.pangea.mapbox.MapboxViewport
import com.weather.pangea.overlay.ImageMarker
import com.weather.pangea.overlay.Overlay
import com.weather.pangea.overlay.OverlayOptions
import com.weather.pangea.visual.Image
import com.weather.pangea.visual.ImageStyle
import com.weather.pangea.visual.ImageStyleOptions
import java.util.Date

class TWCMapSDKEarthquakeStyler(
    private val context: Context,
    private val mapboxViewport: MapboxViewport
) : TWCMapSDKDefaultStyler()  {
    companion object

    private fun imageMarkerForFeature(feature: Feature): ImageMarker {
        val earthquakeDaysIconName: String = this.getIconNameForFeature(feature)
        val earthquakeImageNames : Map<String, Int> = mapOf(
            "earthquake_date1" to R.drawable.map_earthquake_date1,
            "earthquake_date2" to R.drawable.map_earthquake_date2,
            "earthquake_date3" to R.drawable.map_earthquake_date3,
            "earthquake_date4" to R.drawable.map_earthquake_date4
        )
        for ((name, drawable) in earthquakeImageNames) {
            // A drawable that cannot be created is skipped, so its name is not registered on that
            // call.
            VectorDrawableCompat.create(context.resources, drawable, context.theme)?.toBitmap()?.let {
                mapboxViewport.images.add(name, Image(it))
            }
        }

        val earthquakeRadius: Double = this.getRadiusForFeature(feature, 0.6, 1.4)
        val imageStyle = ImageStyle(ImageStyleOptions().withSource(earthquakeDaysIconName).withScale(earthquakeRadius))
        return ImageMarker(feature.bounds.center, OverlayOptions().withStyle(imageStyle))
    }

    override fun style(feature: Feature): List<Overlay> {
        return listOf(imageMarkerForFeature(feature))
    }

    private fun getMagnitude(feature: Feature): Double {
        return feature.properties["mag"] as? Double ?: 0.0
    }

    private fun getRadiusForFeature(feature: Feature, start: Double, end: Double): Double {
        val magnitudeMin = 1.5
        val magnitudeMax = 10.0

        // Magnitudes below 1.5 are raised to 1.5, and a missing magnitude reads as 0.0, so the
        // result is never below start. Magnitudes above 10 are not capped. For example, magnitude
        // 5.75 gives 0.8 / 8.5 * 4.25 + 0.6 = 1.0.
        val mag : Double = Math.max(magnitudeMin, getMagnitude(feature))
        val scale = (end - start) / (magnitudeMax - magnitudeMin)
        return scale * (mag - magnitudeMin) + start
    }

    private fun getValidTimeMS(feature: Feature): Long {
        // A missing validTime, or one that is not a Long, reads as 0, the epoch, so the age is
        // very large and the oldest icon is chosen.
        return feature.properties["validTime"] as? Long ?: 0
    }

    private fun getAgeHoursForValidTimeMS(validTime: Long): Double {
        val secondsInHour: Long = 60 * 60

        val validTimeSeconds: Long = validTime / 1000
        val tsNowSeconds: Long = Date().time / 1000

        // Both times are truncated to whole seconds before the difference is divided by 3600. A
        // validTime in the future gives a negative age, which selects the newest icon.
        return (tsNowSeconds - validTimeSeconds).toDouble() * (1.0 / secondsInHour)
    }

    private fun getAgeHours(feature: Feature): Double {
        val validTime = getValidTimeMS(feature)
        return getAgeHoursForValidTimeMS(validTime)
    }

    private fun getIconNameForFeature(feature: Feature): String {
        val ageHours = getAgeHours(feature)
        if (ageHours < 6) {
            return "earthquake_date1"
        }
        if (ageHours < 12) {
            return "earthquake_date2"
        }
        if (ageHours < 24) {
            return "earthquake_date3"
        }
        return "earthquake_date4"
    }
}
