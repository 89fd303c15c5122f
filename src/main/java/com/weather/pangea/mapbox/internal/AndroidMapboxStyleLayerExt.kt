/*
 * Adds, moves, removes and checks style layers by id, placing each layer directly below the named
 * neighbour. Failed moves are logged and reported as false instead of being thrown.
 */
package com.weather.pangea.mapbox.internal

import com.mapbox.maps.LayerPosition
import com.mapbox.maps.Style
import com.mapbox.maps.extension.style.layers.Layer
import com.mapbox.maps.extension.style.layers.addLayerBelow
import com.weather.pangea.core.internal.Logger

internal fun Style.arrangeLayer(id: String, neighbourLayerId: String?): Boolean {
    // The neighbour id is passed as the position's "below" slot, so the layer ends up under that
    // neighbour.
    val expected = moveStyleLayer(id, LayerPosition(null, neighbourLayerId, null))
    return if (expected.isError) {
        Logger.w("StyleLayerExt") { "Unable to move $id: ${expected.error}" }
        false
    } else {
        true
    }
}

/**
 * Only AndroidMapboxLayer is supported; any other MapboxLayer makes this cast throw.
 */
private fun MapboxLayer.getMapbox(): Layer = (this as AndroidMapboxLayer).layer

internal fun Style.addLayer(layer: MapboxLayer, neighbourLayerId: String?) {
    // The layer is placed below the given neighbour, the same as in arrangeLayer.
    addLayerBelow(layer.getMapbox(), neighbourLayerId)
}

internal fun Style.removeLayer(id: String) {
    removeStyleLayer(id)
}

internal fun Style.containsLayer(id: String) = styleLayerExists(id)

internal fun Style.updateLayer(layer: MapboxLayer) {
    // Nothing to update
}
