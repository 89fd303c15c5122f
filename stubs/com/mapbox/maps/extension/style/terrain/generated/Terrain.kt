// Stand-in for the Mapbox Maps SDK (it draws nothing): the style's terrain.
package com.mapbox.maps.extension.style.terrain.generated

import com.mapbox.bindgen.Value
import com.mapbox.maps.Style

interface TerrainDslReceiver {
    fun exaggeration(exaggeration: Double): Terrain
}

class Terrain internal constructor(sourceId: String) : TerrainDslReceiver {
    internal val properties = linkedMapOf("source" to Value(sourceId))
    override fun exaggeration(exaggeration: Double) = apply { properties["exaggeration"] = Value(exaggeration) }
}

fun terrain(sourceId: String, block: TerrainDslReceiver.() -> Unit = {}) = Terrain(sourceId).apply(block)

fun Style.setTerrain(terrain: Terrain) {
    this.terrain = LinkedHashMap(terrain.properties)
}

fun Style.removeTerrain() {
    terrain = null
}
