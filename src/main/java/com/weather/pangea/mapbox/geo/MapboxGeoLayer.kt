package com.weather.pangea.mapbox.geo

import com.weather.pangea.core.ComparableRange
import com.weather.pangea.core.DoubleRange
import com.weather.pangea.layer.Layer
import com.weather.pangea.layer.LayerAdapter
import kotlinx.datetime.Instant

/** The id of a layer of the basemap's style. */
typealias BasemapLayerId = String

/**
 * Layers of the basemap's style, taken together as one layer of the map, so that other layers can
 * be put above or below them.
 */
class MapboxGeoLayer(
  layerIds: List<BasemapLayerId>,
  id: String,
  opacity: Double = 1.0,
  zoomRange: DoubleRange = Layer.DEFAULT_ZOOM_RANGE,
  timeRange: ComparableRange<Instant> = Layer.DEFAULT_TIME_RANGE,
  slidingEnabled: Boolean = true
) : Layer(id, opacity, zoomRange, timeRange, slidingEnabled, false) {
  val basemapLayerIds: List<BasemapLayerId> = layerIds

  override var adapter: LayerAdapter? = null
    internal set

  override fun dispose() {
    adapter?.dispose()
    // Clearing the adapter before the base dispose means a repeated dispose call finds null and
    // does not dispose the adapter twice.
    adapter = null
    super.dispose()
  }
}
