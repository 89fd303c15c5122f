/*
 * Styles temperature plot point features as a text label plus an icon marker. The icon bitmap is
 * decoded once per styler, cached in bitmap, and registered with the viewport under a fixed key
 * for every styled feature. The label is converted from Fahrenheit to Celsius when the saved unit
 * setting is Metric.
 */
package com.weather.mapsdk.styler

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.weather.mapsdk.R
import com.weather.mapsdk.enums.TWCMapSDKUnits
import com.weather.mapsdk.utils.celsiusFromFahrenheit
import com.weather.pangea.data.Feature
import com.weather.pangea.data.PointFeature
import com.weather.pangea.mapbox.MapboxViewport
import com.weather.pangea.overlay.ImageMarker
import com.weather.pangea.overlay.Overlay
import com.weather.pangea.overlay.OverlayOptions
import com.weather.pangea.overlay.TextMarker
import com.weather.pangea.visual.Font
import com.weather.pangea.visual.Image
import com.weather.pangea.visual.ImageStyle
import com.weather.pangea.visual.ImageStyleOptions
import com.weather.pangea.visual.TextStyle
import com.weather.pangea.visual.TextStyleOptions

/**
 * Styler for the temperature plots layer.
 */
class TWCMapSDKTempPlotsStyler(
    private val context: Context,
    private val mapboxViewport: MapboxViewport
) : TWCMapSDKDefaultStyler() {
  companion object {
    private const val MAP_SETTINGS = "MAP_SETTINGS"
  }

  /**
   * If decoding returns null, this stays null and decoding is tried again on the next feature.
   */
  private var bitmap: Bitmap? = null

  private fun imageMarkerForFeature(feature: PointFeature): ImageMarker {
    var currentBitmap = bitmap
    if (currentBitmap == null) {
      val drawable = R.drawable.temperature_plot_icon
      currentBitmap = BitmapFactory.decodeResource(context.resources, drawable)
      bitmap = currentBitmap
    }
    // This repeats for each feature under the same key and is skipped when no bitmap is available.
    currentBitmap?.let { mapboxViewport.images.add("temperature_plot_icon", Image(it)) }
    val imageStyle = ImageStyle(ImageStyleOptions().withSource("temperature_plot_icon"))
    return ImageMarker(
        feature.bounds.center,
        OverlayOptions().withStyle(imageStyle)
    )
  }

  private fun textForFeature(feature: PointFeature): Overlay {
    val textStyle =
        TextStyle(
            TextStyleOptions().apply {
              color = 0xFF000000.toInt()
              size = 12.0
              font = Font("Open Sans Regular")
            })
    val options = OverlayOptions().withStyle(textStyle)
    // A missing or non-Int temp shows as "--". The unit setting is read from shared preferences
    // for each feature, with Imperial as the default.
    return (feature.properties["temp"] as? Int)?.let { value ->
      var converted = value.toString()
      val type =
          TWCMapSDKUnits.fromInt(
              context.getSharedPreferences(
                  MAP_SETTINGS, Context.MODE_PRIVATE)?.getInt("TEMP_UNIT",
                  TWCMapSDKUnits.Imperial.value) ?: TWCMapSDKUnits.Imperial.value
          )
      // toInt truncates toward zero, so 20 F gives -6.67 C and is shown as -6.
      if (type == TWCMapSDKUnits.Metric) converted = celsiusFromFahrenheit(value.toDouble()).toInt().toString()
      TextMarker(converted, feature.geometry, options)
    }
        ?: TextMarker("--", feature.geometry, options)
  }

  override fun style(feature: Feature): List<Overlay> {
    return if (feature is PointFeature) {
      listOf(textForFeature(feature), imageMarkerForFeature(feature))
    } else emptyList()
  }
}
