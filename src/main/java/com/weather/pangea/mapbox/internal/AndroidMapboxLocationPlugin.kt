package com.weather.pangea.mapbox.internal

import android.graphics.Bitmap
import com.mapbox.maps.ImageHolder
import com.mapbox.maps.Style
import com.mapbox.maps.plugin.LocationPuck2D
import com.mapbox.maps.plugin.PuckBearing
import com.mapbox.maps.plugin.locationcomponent.OnIndicatorBearingChangedListener
import com.mapbox.maps.plugin.locationcomponent.OnIndicatorPositionChangedListener
import com.mapbox.maps.plugin.locationcomponent.R
import com.mapbox.maps.plugin.locationcomponent.generated.LocationComponentSettings
import com.weather.pangea.core.Disposable
import com.weather.pangea.core.SimpleDisposable
import com.weather.pangea.mapbox.toGeoPoint

internal actual val PUCK_BEARING_COURSE: Any = PuckBearing.COURSE
internal actual val PUCK_BEARING_HEADING: Any = PuckBearing.HEADING

internal actual fun MapboxLocationPlugin.enable() {
  plugin.setEnabled(true)
}

internal actual fun MapboxLocationPlugin.disable() {
  plugin.setEnabled(false)
}

internal actual fun MapboxLocationPlugin.enableBearing() {
  plugin.setPuckBearingEnabled(true)
}

internal actual fun MapboxLocationPlugin.disableBearing() {
  plugin.setPuckBearingEnabled(false)
}

internal actual fun MapboxLocationPlugin.moveBelow(style: Style, layerId: String?) {
  // The style argument is not used here; placement is by layer id alone, and null lets the plugin
  // choose.
  plugin.setLayerBelow(layerId)
}

internal actual fun MapboxLocationPlugin.setBearingSource(source: Any) {
  // The source must be one of the PUCK_BEARING values above; any other type throws
  // ClassCastException.
  plugin.setPuckBearing(source as PuckBearing)
}

internal actual fun MapboxLocationPlugin.subscribeIndicatorPositionChanges(listener: (Any?) -> Unit): Disposable {
  val positionListener = OnIndicatorPositionChangedListener { listener(it.toGeoPoint()) }
  plugin.addOnIndicatorPositionChangedListener(positionListener)
  // The returned disposable holds the same listener instance, since removal matches the exact
  // object that was added.
  return SimpleDisposable { plugin.removeOnIndicatorPositionChangedListener(positionListener) }
}

internal actual fun MapboxLocationPlugin.subscribeIndicatorBearingChanges(listener: (Double) -> Unit): Disposable {
  val bearingListener = OnIndicatorBearingChangedListener(listener)
  plugin.addOnIndicatorBearingChangedListener(bearingListener)
  return SimpleDisposable { plugin.removeOnIndicatorBearingChangedListener(bearingListener) }
}

internal actual fun MapboxLocationPlugin.configurePuck(configuration: PuckConfiguration?) {
  when (configuration) {
    // A null configuration hides the puck by turning off the ring and pulsing and using a puck
    // with no images.
    null -> plugin.updateSettings { hide(it) }
    else -> plugin.updateSettings { show(it, configuration) }
  }
}

private fun hide(builder: LocationComponentSettings.Builder) {
  builder.showAccuracyRing = false
  builder.pulsingEnabled = false
  builder.setLocationPuck(LocationPuck2D(/*topImage = */null, /*bearingImage = */null, /*shadowImage = */null))
}

private fun show(builder: LocationComponentSettings.Builder, configuration: PuckConfiguration) {
  builder.accuracyRingColor = configuration.accuracyRingColor
  builder.accuracyRingBorderColor = configuration.accuracyRingBorderColor
  builder.showAccuracyRing = configuration.accuracyRingEnabled
  builder.pulsingColor = configuration.pulsingColor
  builder.pulsingEnabled = configuration.pulsingEnabled
  builder.slot = configuration.slot
  // A null image leaves that puck part empty, while a default request uses the bundled drawable.
  builder.setLocationPuck(
      LocationPuck2D(
          /*topImage = */configuration.topImage.toImageHolder(R.drawable.mapbox_user_icon),
          /*bearingImage = */configuration.bearingImage.toImageHolder(R.drawable.mapbox_user_bearing_icon),
          /*shadowImage = */configuration.shadowImage.toImageHolder(R.drawable.mapbox_user_stroke_icon),
          /*scaleExpression = */null,
          /*opacity = */configuration.opacity.toFloat()
      )
  )
}

// Falls back to the given drawable when the default image is requested
private fun PuckImage.toImageHolder(defaultImage: Int): ImageHolder? {
  // useDefault wins over image, so a bitmap set together with the default flag is ignored.
  return if (useDefault) {
    ImageHolder.from(defaultImage)
  } else {
    val bitmap: Bitmap? = image
    bitmap?.let { ImageHolder.from(it) }
  }
}
