// Stand-in for the Mapbox Maps SDK (it draws nothing): the base of the style layers and adding
// them to a style.
package com.mapbox.maps.extension.style.layers

import com.mapbox.bindgen.Value
import com.mapbox.maps.LayerPosition
import com.mapbox.maps.Style
import com.mapbox.maps.extension.style.expressions.generated.Expression
import com.mapbox.maps.extension.style.types.styleValue

/** Keeps its properties; once the layer is in a style, they are the style's, so later calls change it. */
abstract class Layer internal constructor(val layerId: String, internal val sourceId: String?) {
    internal val properties = LinkedHashMap<String, Value>()
    internal var style: Style? = null

    internal fun set(name: String, value: Any) {
        properties[name] = styleValue(value)
    }

    /** A layer already in a style moves to the top of its new slot. */
    fun slot(slot: String?) = apply {
        if (slot == null) properties.remove("slot") else set("slot", slot)
        style?.moveStyleLayer(layerId, null)
    }

    fun filter(filter: Expression) = apply { set("filter", filter) }
}

/** Adds the layer just below the given one, or at the top of its slot when that is null. */
fun Style.addLayerBelow(layer: Layer, below: String?) {
    // Throws IllegalStateException where the SDK throws its MapboxStyleException.
    addStyleLayer(layer, LayerPosition(null, below, null))?.let { throw IllegalStateException("Add layer failed: $it") }
}
