// Stand-in for the Mapbox Maps SDK (it draws nothing): a loaded style, kept in memory. Layers are
// kept in drawing order (bottom first) and placed by slot: "bottom", then "middle", then "top",
// then layers without a slot.
package com.mapbox.maps

import android.graphics.Bitmap
import com.mapbox.bindgen.Expected
import com.mapbox.bindgen.None
import com.mapbox.bindgen.Value
import com.mapbox.maps.extension.style.expressions.generated.Expression
import com.mapbox.maps.extension.style.layers.Layer
import com.mapbox.maps.extension.style.layers.properties.generated.ProjectionName
import com.mapbox.maps.extension.style.sources.CustomRasterSource
import com.mapbox.maps.extension.style.sources.Source

class Style internal constructor(internal val map: MapboxMap, internal val uri: String) {
    internal val layers = mutableListOf<Layer>()
    internal val sources = LinkedHashMap<String, Source>()
    internal val images = LinkedHashMap<String, StyleImage>()
    internal val importConfigs = LinkedHashMap<String, MutableMap<String, Value>>()
    internal var terrain: MutableMap<String, Value>? = null
    internal var atmosphere: MutableMap<String, Value>? = null
    internal var projection: ProjectionName? = null
    internal var transition: TransitionOptions? = null

    fun interface OnStyleLoaded {
        fun onStyleLoaded(style: Style)
    }

    val styleLayers: List<StyleObjectInfo> get() = layers.map { StyleObjectInfo(it.layerId) }

    fun styleLayerExists(layerId: String) = layer(layerId) != null

    internal fun layer(layerId: String) = layers.firstOrNull { it.layerId == layerId }

    /** Puts the layer in the list at the position; null when done, else the error. */
    internal fun addStyleLayer(layer: Layer, position: LayerPosition?): String? {
        if (layer(layer.layerId) != null) return "Layer ${layer.layerId} already exists"
        val index = when {
            position?.below != null -> layers.indexOfFirst { it.layerId == position.below }
            position?.above != null -> layers.indexOfFirst { it.layerId == position.above }.let { if (it < 0) it else it + 1 }
            position?.at != null -> position.at.coerceIn(0, layers.size)
            else -> layers.indexOfFirst { slotRank(it) > slotRank(layer) }.let { if (it < 0) layers.size else it }
        }
        if (index < 0) return "Layer ${position?.below ?: position?.above} not found"
        layers.add(index, layer)
        layer.style = this
        return null
    }

    private fun slotRank(layer: Layer) = when (layer.properties["slot"]?.contents) {
        "bottom" -> 0
        "middle" -> 1
        "top" -> 2
        else -> 3
    }

    fun moveStyleLayer(layerId: String, layerPosition: LayerPosition?): Expected<String, None> {
        val layer = layer(layerId) ?: return Expected("Layer $layerId not found", null)
        val index = layers.indexOf(layer)
        layers.remove(layer)
        val error = addStyleLayer(layer, layerPosition)
        if (error != null) {
            layers.add(index, layer)
            layer.style = this
        }
        return Expected(error, if (error == null) None else null)
    }

    /**
     * Returns nothing and ignores an unknown id, unlike the SDK, which returns an Expected holding
     * the error.
     */
    fun removeStyleLayer(layerId: String) {
        layer(layerId)?.let {
            layers.remove(it)
            it.style = null
        }
    }

    /**
     * Ignores an unknown layer and accepts any property name or value; the SDK's version returns
     * an Expected that reports such errors.
     */
    fun setStyleLayerProperty(layerId: String, property: String, value: Value) {
        layer(layerId)?.properties?.put(property, value)
    }

    @PublishedApi
    internal fun source(sourceId: String) = sources[sourceId]

    /**
     * Ignores an unknown id and returns nothing; the SDK returns an Expected that reports errors.
     */
    fun removeStyleSource(sourceId: String) {
        sources.remove(sourceId)?.style = null
    }

    /**
     * Always succeeds and returns nothing, unlike the SDK, which returns an Expected.
     */
    fun addStyleImage(
        imageId: String, scale: Float, image: Image, sdf: Boolean,
        stretchX: List<ImageStretches>, stretchY: List<ImageStretches>, content: ImageContent?
    ) {
        images[imageId] = StyleImage(scale, image, sdf, stretchX, stretchY, content)
    }

    fun removeStyleImage(imageId: String) {
        images.remove(imageId)
    }

    fun setStyleImportConfigProperty(importId: String, config: String, value: Value) {
        importConfigs.getOrPut(importId) { LinkedHashMap() }[config] = value
    }

    fun getStyleTerrainProperty(property: String) = propertyValue(terrain, property)

    fun getStyleAtmosphereProperty(property: String) = propertyValue(atmosphere, property)

    private fun propertyValue(properties: Map<String, Value>?, property: String) = when (val value = properties?.get(property)) {
        null -> StylePropertyValue(Value(null), StylePropertyValueKind.UNDEFINED)
        is Expression -> StylePropertyValue(value, StylePropertyValueKind.EXPRESSION)
        else -> StylePropertyValue(value, StylePropertyValueKind.CONSTANT)
    }

    /** A null image clears the tile. */
    fun setStyleCustomRasterSourceTileData(sourceId: String, tiles: List<CustomRasterSourceTileData>) {
        val source = sources[sourceId] as? CustomRasterSource ?: return
        tiles.forEach { tile -> tile.image?.let { source.tiles[tile.tileId] = it } ?: source.tiles.remove(tile.tileId) }
    }

    internal fun onCameraChanged() {
        sources.values.filterIsInstance<CustomRasterSource>().forEach { it.updateTileStatus() }
    }
}

data class StyleObjectInfo(val id: String)

data class StylePropertyValue(val value: Value, val kind: StylePropertyValueKind)

enum class StylePropertyValueKind { UNDEFINED, CONSTANT, EXPRESSION }

class LayerPosition(val above: String?, val below: String?, val at: Int?)

/** RGBA pixels, four bytes each. */
class Image(val width: Int, val height: Int, val data: ByteArray)

data class ImageStretches(val first: Float, val second: Float)

data class ImageContent(val left: Float, val top: Float, val right: Float, val bottom: Float)

internal data class StyleImage(
    val scale: Float, val image: Image, val sdf: Boolean,
    val stretchX: List<ImageStretches>, val stretchY: List<ImageStretches>, val content: ImageContent?
)

/** An image given by drawable resource or by bitmap. */
class ImageHolder private constructor(internal val drawableId: Int?, internal val bitmap: Bitmap?) {
    companion object {
        fun from(drawableId: Int) = ImageHolder(drawableId, null)
        fun from(bitmap: Bitmap) = ImageHolder(null, bitmap)
    }
}

fun interface CustomRasterSourceClient {
    fun onTileStatusChanged(tileId: CanonicalTileID, status: CustomRasterSourceTileStatus)
}

class CustomRasterSourceTileData(val tileId: CanonicalTileID, val image: Image?)

enum class CustomRasterSourceTileStatus { REQUIRED, OPTIONAL, NOT_NEEDED }

class TransitionOptions private constructor(internal val duration: Long?, internal val enablePlacementTransitions: Boolean?) {
    class Builder {
        private var duration: Long? = null
        private var enablePlacementTransitions: Boolean? = null
        fun duration(duration: Long) = apply { this.duration = duration }
        fun enablePlacementTransitions(enable: Boolean) = apply { enablePlacementTransitions = enable }
        fun build() = TransitionOptions(duration, enablePlacementTransitions)
    }
}
