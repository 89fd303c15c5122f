// Stand-in for the Mapbox Maps SDK (it draws nothing): GeoJSON and raster DEM sources.
package com.mapbox.maps.extension.style.sources.generated

import com.google.gson.JsonParser
import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.maps.extension.style.sources.Source

/** Keeps its GeoJSON text; a source in a style changes there at once. */
class GeoJsonSource private constructor(sourceId: String, private var data: String) : Source(sourceId) {
    fun data(data: String) = apply { this.data = data }

    /** The features of the data: a FeatureCollection, a Feature or a bare geometry; none if unreadable. */
    internal fun features(): List<Feature> = runCatching {
        when (JsonParser.parseString(data).asJsonObject["type"]?.asString) {
            "FeatureCollection" -> FeatureCollection.fromJson(data).features().orEmpty()
            "Feature" -> listOf(Feature.fromJson(data))
            else -> listOf(Feature.fromJson("""{"type":"Feature","geometry":$data}"""))
        }
    }.getOrDefault(emptyList())

    class Builder internal constructor(private val sourceId: String) {
        private var data = ""
        fun data(data: String) = apply { this.data = data }
        internal fun build() = GeoJsonSource(sourceId, data)
    }
}

fun geoJsonSource(id: String, block: GeoJsonSource.Builder.() -> Unit) = GeoJsonSource.Builder(id).apply(block).build()

class RasterDemSource private constructor(
    sourceId: String, val url: String?, val tileSize: Long?, val minzoom: Long?, val maxzoom: Long?
) : Source(sourceId) {
    class Builder internal constructor(private val sourceId: String) {
        private var url: String? = null
        private var tileSize: Long? = null
        private var minzoom: Long? = null
        private var maxzoom: Long? = null
        fun url(url: String) = apply { this.url = url }
        fun tileSize(tileSize: Long) = apply { this.tileSize = tileSize }
        fun minzoom(minzoom: Long) = apply { this.minzoom = minzoom }
        fun maxzoom(maxzoom: Long) = apply { this.maxzoom = maxzoom }
        internal fun build() = RasterDemSource(sourceId, url, tileSize, minzoom, maxzoom)
    }
}

fun rasterDemSource(id: String, block: RasterDemSource.Builder.() -> Unit) = RasterDemSource.Builder(id).apply(block).build()
