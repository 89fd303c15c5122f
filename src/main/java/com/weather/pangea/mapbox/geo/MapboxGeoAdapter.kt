package com.weather.pangea.mapbox.geo

import com.mapbox.bindgen.Value
import com.mapbox.maps.Style
import com.weather.pangea.core.Disposable
import com.weather.pangea.layer.LayerAdapter
import com.weather.pangea.mapbox.AbstractMapboxViewport
import com.weather.pangea.mapbox.LayerNode
import com.weather.pangea.mapbox.MapboxAdapter
import com.weather.pangea.mapbox.internal.MapboxLayer
import com.weather.pangea.mapbox.internal.arrangeLayer

/**
 * Places the basemap's own style layers of a [MapboxGeoLayer] in the layer tree: they are moved,
 * in their order, to where the geo layer sits among the other layers, and shown while it is
 * visible. The layers are never added or removed; ids the style lacks are skipped.
 */
internal class MapboxGeoAdapter(
    @Suppress("UNUSED_PARAMETER") viewport: AbstractMapboxViewport,
    private val layer: MapboxGeoLayer
) : LayerAdapter, MapboxAdapter {
    override var mapboxStyle: Style? = null
        set(value) {
            // Each new style gets the geo layer's current visibility right away.
            field = value
            showLayers(layer.isVisible)
        }

    override var layerSlot: String? = null

    override val layerNode: LayerNode = BasemapLayersNode()

    /**
     * Disposing this subscription is what disposes the adapter.
     */
    private val visibilitySubscription: Disposable = layer.isVisibleChanged.subscribe { showLayers(it) }

    override val isDisposed: Boolean
        get() = visibilitySubscription.isDisposed

    /**
     * Keeps the order of basemapLayerIds; ids missing from this style drop out.
     */
    private fun Style.presentLayerIds() = layer.basemapLayerIds.filter { styleLayerExists(it) }

    private fun showLayers(visible: Boolean) {
        mapboxStyle?.apply {
            presentLayerIds().forEach {
                setStyleLayerProperty(it, "visibility", Value.valueOf(if (visible) "visible" else "none"))
            }
        }
    }

    override fun dispose() {
        visibilitySubscription.dispose()
    }

    private inner class BasemapLayersNode : LayerNode() {
        private var style: Style? = null

        /**
         * Empty because these layers belong to the basemap, not to this node.
         */
        override val layers: Sequence<MapboxLayer> get() = emptySequence()

        override fun addToStyle(style: Style, beforeLayerId: String?): String? {
            this.style = style
            return move(beforeLayerId)
        }

        override fun move(beforeLayerId: String?): String? {
            val style = style ?: return null
            var before = beforeLayerId
            // Walks the ids backwards, placing each one below the one placed before it, so they
            // end up in list order just under beforeLayerId. For ids a, b, c and before-id x: c
            // goes under x, b under c, a under b.
            style.presentLayerIds().asReversed().forEach { id ->
                style.arrangeLayer(id, before)
                before = id
            }
            // The first present id is now the lowest layer of the group.
            return findFirstLayerId()
        }

        /** The basemap layers stay, shown again. */
        override fun removeFromStyle() {
            style?.apply {
                presentLayerIds().forEach { setStyleLayerProperty(it, "visibility", Value.valueOf("visible")) }
            }
            style = null
        }

        override fun clearStyle() {
            // Unlike removeFromStyle, this leaves the layers' visibility in the style as it is.
            style = null
        }

        override fun updateStyle() = Unit

        override fun findFirstLayerId(): String? = style?.presentLayerIds()?.firstOrNull()
    }
}
