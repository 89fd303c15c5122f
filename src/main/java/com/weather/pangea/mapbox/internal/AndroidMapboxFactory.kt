/*
 * Builds Mapbox Android SDK objects: a MapView, after setting the global access token, and each
 * kind of style layer, wrapped so callers see the shared layer types rather than the SDK's
 * generated classes.
 */
package com.weather.pangea.mapbox.internal

import android.content.Context
import com.mapbox.common.MapboxOptions
import com.mapbox.maps.MapInitOptions
import com.mapbox.maps.MapView
import com.mapbox.maps.plugin.InvalidPluginConfigurationException

internal interface AndroidMapboxFactory : MapboxFactory {

  /**
   * Declared so Java callers must handle a plugin configuration failure raised while building the
   * view.
   */
  @Throws(InvalidPluginConfigurationException::class)
  fun createMapView(accessToken: String, context: Context, options: MapInitOptions): MapView {
    // This is process-wide, so it must be set before the view is built, and each call replaces the
    // token for later views.
    MapboxOptions.accessToken = accessToken
    return MapView(context, options)
  }

  /**
   * Both ids go unchanged to the SDK layer, which draws data from the source named by sourceId.
   */
  override fun createCircleLayer(layerId: String, sourceId: String): CircleLayer =
      AndroidCircleLayer(com.mapbox.maps.extension.style.layers.generated.CircleLayer(layerId, sourceId))

  override fun createFillLayer(layerId: String, sourceId: String): FillLayer =
      AndroidFillLayer(com.mapbox.maps.extension.style.layers.generated.FillLayer(layerId, sourceId))

  override fun createFillExtrusionLayer(layerId: String, sourceId: String): FillExtrusionLayer =
      AndroidFillExtrusionLayer(com.mapbox.maps.extension.style.layers.generated.FillExtrusionLayer(layerId, sourceId))

  override fun createLineLayer(layerId: String, sourceId: String): LineLayer =
      AndroidLineLayer(com.mapbox.maps.extension.style.layers.generated.LineLayer(layerId, sourceId))

  override fun createSymbolLayer(layerId: String, sourceId: String): SymbolLayer =
      AndroidSymbolLayer(com.mapbox.maps.extension.style.layers.generated.SymbolLayer(layerId, sourceId))

  override fun createRasterLayer(layerId: String, sourceId: String): RasterLayer =
      AndroidRasterLayer(com.mapbox.maps.extension.style.layers.generated.RasterLayer(layerId, sourceId))
}
