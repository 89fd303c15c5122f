package com.weather.pangea.mapbox.geo

import com.weather.pangea.core.ComparableRange
import com.weather.pangea.core.DoubleRange
import com.weather.pangea.layer.Layer
import com.weather.pangea.layer.LayerAdapter

class MapboxGeoLayer(
  val basemapLayerIds: List<BasemapLayerId>,
  id: String,
  opacity: Double = 1.0,
  zoomRange: DoubleRange = Layer.DEFAULT_ZOOM_RANGE,
  timeRange: ComparableRange = Layer.DEFAULT_TIME_RANGE,
  visible: Boolean = true
) : Layer(id, opacity, zoomRange, timeRange, visible, false) {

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
