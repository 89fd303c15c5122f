package com.weather.mapsdk.layers

import com.weather.pangea.layer.Layer
import com.weather.pangea.source.Source

/**
 * A weather layer that an app adds to TWCMapView: the map library layers and sources it sets up,
 * and the container layer that added it, if any.
 */
abstract class TWCMapSDKLayer {
    internal val pangeaLayers: MutableList<Layer> = mutableListOf()
    internal val pangeaSources: MutableList<Source> = mutableListOf()

    var parentLayer: TWCMapSDKLayer? = null
        /**
         * Set only through setParentLayer, within the module.
         */
        private set

    /**
     * Opacity of every map library layer of this layer; raster layers are set up at 0.9.
     */
    var opacity: Double = 0.9
        set(value) {
            field = value
            // Layers added to pangeaLayers later keep their own opacity until this is set again.
            pangeaLayers.forEach { it.opacity = value }
        }

    internal fun setParentLayer(layer: TWCMapSDKLayer) {
        parentLayer = layer
    }

    internal abstract fun setupLayer(): List<Layer>

    internal abstract fun clear()
}
