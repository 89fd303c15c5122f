// Stand-in for the Mapbox Maps SDK (it draws nothing): a style description to load, made with
// style(uri) { +source; +terrain; +atmosphere; +projection; transition = ... }.
package com.mapbox.maps.extension.style

import com.mapbox.maps.Style
import com.mapbox.maps.TransitionOptions
import com.mapbox.maps.extension.style.atmosphere.generated.Atmosphere
import com.mapbox.maps.extension.style.atmosphere.generated.setAtmosphere
import com.mapbox.maps.extension.style.projection.generated.Projection
import com.mapbox.maps.extension.style.projection.generated.setProjection
import com.mapbox.maps.extension.style.sources.Source
import com.mapbox.maps.extension.style.sources.addSource
import com.mapbox.maps.extension.style.terrain.generated.Terrain
import com.mapbox.maps.extension.style.terrain.generated.setTerrain

interface StyleContract {
    interface StyleExtension {
        val style: String
    }
}

class StyleExtensionImpl private constructor(private val builder: Builder) : StyleContract.StyleExtension {
    override val style get() = builder.style

    /** Puts the sources first, then the terrain that may use one of them. */
    internal fun applyTo(style: Style) = with(builder) {
        sources.forEach { style.addSource(it) }
        terrain?.let { style.setTerrain(it) }
        atmosphere?.let { style.setAtmosphere(it) }
        projection?.let { style.setProjection(it) }
        style.transition = transition
    }

    class Builder internal constructor(internal val style: String) {
        internal val sources = mutableListOf<Source>()
        internal var terrain: Terrain? = null
        internal var atmosphere: Atmosphere? = null
        internal var projection: Projection? = null
        var transition: TransitionOptions? = null

        /**
         * Only sources, terrain, atmosphere and projection can be added here; the SDK's builder
         * also takes layers, images and lights.
         */
        operator fun Source.unaryPlus() { sources += this }
        operator fun Terrain.unaryPlus() { terrain = this }
        operator fun Atmosphere.unaryPlus() { atmosphere = this }
        operator fun Projection.unaryPlus() { projection = this }

        internal fun build() = StyleExtensionImpl(this)
    }
}

fun style(styleUri: String, block: StyleExtensionImpl.Builder.() -> Unit): StyleContract.StyleExtension =
    StyleExtensionImpl.Builder(styleUri).apply(block).build()
