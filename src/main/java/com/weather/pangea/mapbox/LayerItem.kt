/*
 * Wraps one Mapbox layer as a layer node and remembers the style it was added to. Adding to that
 * same style again only reorders the layer. Move, remove and update do nothing until a style is
 * set, and clearStyle forgets the style without removing the layer.
 */
package com.weather.pangea.mapbox

import com.mapbox.maps.Style
import com.weather.pangea.mapbox.internal.MapboxLayer
import com.weather.pangea.mapbox.internal.addLayer
import com.weather.pangea.mapbox.internal.arrangeLayer
import com.weather.pangea.mapbox.internal.removeLayer
import com.weather.pangea.mapbox.internal.updateLayer

/**
 * Item to host a single mapbox [style] layer.
 */
internal class LayerItem(private val layer: MapboxLayer) : LayerNode() {

    private var style: Style? = null

    override fun clearStyle() {
        style = null
    }

    override fun addToStyle(style: Style, beforeLayerId: String?): String {
        // A layer already in this style is only put in place again.
        if (this.style === style) return move(beforeLayerId)
        this.style = style
        style.addLayer(layer, beforeLayerId)
        return layer.identifier
    }

    override fun move(beforeLayerId: String?): String {
        style?.arrangeLayer(layer.identifier, beforeLayerId)
        return layer.identifier
    }

    /**
     * Forgetting the style after removal makes a later addToStyle insert the layer again instead
     * of only moving it.
     */
    override fun removeFromStyle() {
        style?.removeLayer(layer.identifier)
        style = null
    }

    override fun updateStyle() {
        style?.updateLayer(layer)
    }

    override fun findFirstLayerId(): String {
        return layer.identifier
    }

    override val layers: Sequence<MapboxLayer>
        get() = sequenceOf(layer)
}
