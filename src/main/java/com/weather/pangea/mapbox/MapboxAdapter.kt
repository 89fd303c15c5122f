package com.weather.pangea.mapbox

import com.mapbox.maps.Style

/**
 * The Mapbox side of a layer: its [layerNode] sits in the viewport's layer tree, and it draws into
 * [mapboxStyle] (null while no style is loaded) within the style slot [layerSlot].
 */
internal interface MapboxAdapter {
    var mapboxStyle: Style?
    val layerNode: LayerNode
    /**
     * Null sets no slot on the adapter's layers.
     */
    var layerSlot: String?
}
