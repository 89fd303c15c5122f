/*
 * Positions the location plugin's indicator layer within a style's layer stack without owning any
 * layers of its own. addToStyle stores the style and delegates to move, which asks the plugin to
 * move its layers below the given id. It then reports "mapbox-location-indicator-layer" as this
 * node's first layer only if the style actually contains it; needsToMove records whether that
 * lookup failed. removeFromStyle drops the style and sets the flag back to true.
 */
package com.weather.pangea.mapbox

import com.mapbox.maps.Style
import com.weather.pangea.mapbox.internal.MapboxLocationPlugin
import com.weather.pangea.mapbox.internal.MapboxLayer
import com.weather.pangea.mapbox.internal.layerIds
import com.weather.pangea.mapbox.internal.moveBelow
import kotlin.sequences.Sequence
import kotlin.sequences.emptySequence

internal class LocationLayerNode(private val location: MapboxLocationPlugin) : LayerNode() {
    private var style: Style? = null

    /**
     * Starts true and becomes false only after a move finds the indicator layer in the current
     * style.
     */
    internal var needsToMove = true
        private set

    override val layers: Sequence<MapboxLayer>
        get() = emptySequence()

    override fun findFirstLayerId(): String? =
        if (style?.layerIds.orEmpty().contains("mapbox-location-indicator-layer")) "mapbox-location-indicator-layer" else null

    override fun clearStyle() {
        style = null
    }

    override fun addToStyle(style: Style, beneath: String?): String? {
        this.style = style
        return move(beneath)
    }

    override fun removeFromStyle() {
        style = null
        needsToMove = true
    }

    /**
     * With no style set, moveBelow is skipped and the id list is empty, so this returns null and
     * leaves needsToMove true.
     */
    override fun move(beneath: String?): String? {
        style?.let { location.moveBelow(it, beneath) }
        val ids = style?.layerIds.orEmpty()
        val result = ids.contains("mapbox-location-indicator-layer")
        needsToMove = !result
        if (result) {
            return "mapbox-location-indicator-layer"
        }
        else {
            return null
        }
    }

    override fun updateStyle() {
        // No properties to update
    }
}
