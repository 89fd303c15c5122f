/*
 * Draws each lightning point feature as an image marker at its location, fading the marker with
 * the strike's age in minutes. The bitmap is built once, cached, and registered with the viewport
 * under "map_lightening" on every call; the image style uses that same name as its source.
 * Features that are not points produce no overlays.
 */
package com.weather.mapsdk.styler

import android.content.Context
import android.graphics.Bitmap
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import com.weather.mapsdk.R
import com.weather.mapsdk.utils.toBitmap
import com.weather.pangea.data.Feature
import com.weather.pangea.data.PointFeature
import com.weather.pangea.mapbox.MapboxViewport
import com.weather.pangea.overlay.ImageMarker
import com.weather.pangea.overlay.Overlay
import com.weather.pangea.overlay.OverlayOptions
import com.weather.pangea.visual.Image
import com.weather.pangea.visual.ImageStyle
import com.weather.pangea.visual.ImageStyleOptions
import java.util.concurrent.TimeUnit

class TWCMapSDKLightningStyler(
    private val context: Context,
    private val mapboxViewport: MapboxViewport
) : TWCMapSDKDefaultStyler()  {
    companion object

    private fun featureAgeInMinutes(feature: PointFeature) : Long {
        // Age is counted in whole minutes since validTime; a missing timestamp counts as age 0 and
        // so draws fully opaque.
        val ts = feature.properties["validTime"] as? Long ?: return 0
        return TimeUnit.MILLISECONDS.toMinutes(System.currentTimeMillis() - ts)
    }

    private var bitmap: Bitmap? = null

    private fun imageMarkerForFeature(feature: PointFeature): ImageMarker {
        // If creation returns null, the field stays null and creation is tried again for the next
        // feature.
        if (bitmap == null) {
            val image = R.drawable.map_lightning
            bitmap = VectorDrawableCompat.create(context.resources, image, context.theme)?.toBitmap()
        }
        bitmap?.let {
            mapboxViewport.images.add("map_lightening", Image(it))
        }
        val ageMinutes = featureAgeInMinutes(feature).toDouble()
        // Five minutes or less is opaque. From 6 to 15 minutes the opacity falls linearly from 0.7
        // to 0.25, with 10 minutes giving 0.5. Older strikes are fully transparent.
        val opacity = when {
            ageMinutes > 15.0 -> 0.0
            ageMinutes > 5.0 -> 0.75 - (((ageMinutes - 5.0) / 10.0) * 0.5)
            else -> 1.0
        }
        val imageStyle = ImageStyle(
            ImageStyleOptions()
                .withSource("map_lightening")
                .withOpacity(opacity)
        )
        return ImageMarker(
            feature.bounds.center,
            OverlayOptions().withStyle(imageStyle)
        )
    }

    override fun style(feature: Feature): List<Overlay> {
        if (feature is PointFeature) {
            return listOf(imageMarkerForFeature(feature))
        }
        return listOf()
    }
}
