// Stand-in for the Mapbox Maps SDK (it draws nothing): style sources and the custom raster source,
// which asks its client for the tiles that cover the view and keeps the tiles it is given.
package com.mapbox.maps.extension.style.sources

import com.mapbox.maps.CanonicalTileID
import com.mapbox.maps.CustomRasterSourceClient
import com.mapbox.maps.CustomRasterSourceTileStatus
import com.mapbox.maps.Image
import com.mapbox.maps.Style
import com.mapbox.maps.TileCoverOptions

abstract class Source internal constructor(internal val sourceId: String) {
    internal var style: Style? = null
}

/** Adds the source to the style; a source id may be used once. */
fun Style.addSource(source: Source) {
    check(source.sourceId !in sources) { "Add source failed: source ${source.sourceId} already exists" }
    sources[source.sourceId] = source
    source.style = this
    (source as? CustomRasterSource)?.updateTileStatus()
}

inline fun <reified T : Source> Style.getSourceAs(sourceId: String): T? = source(sourceId) as? T

class CustomRasterSource private constructor(sourceId: String, private val builder: Builder) : Source(sourceId) {
    /** The tiles handed to the source, by id. */
    internal val tiles = LinkedHashMap<CanonicalTileID, Image>()
    private var required = emptySet<CanonicalTileID>()

    /** Marks the tiles that now cover the view REQUIRED and those that no longer do NOT_NEEDED. */
    internal fun updateTileStatus() {
        val map = style?.map ?: return
        val options = TileCoverOptions.Builder().tileSize(builder.tileSize).minZoom(builder.minZoom).maxZoom(builder.maxZoom).build()
        val covered = map.tileCover(options, null).toSet()
        val before = required
        required = covered
        (before - covered).forEach { builder.client?.onTileStatusChanged(it, CustomRasterSourceTileStatus.NOT_NEEDED) }
        (covered - before).forEach { builder.client?.onTileStatusChanged(it, CustomRasterSourceTileStatus.REQUIRED) }
    }

    class Builder internal constructor(private val sourceId: String) {
        internal var tileSize: Short = 512
        internal var minZoom: Byte = 0
        internal var maxZoom: Byte = 22
        internal var client: CustomRasterSourceClient? = null
        fun tileSize(tileSize: Short) = apply { this.tileSize = tileSize }
        fun minZoom(minZoom: Byte) = apply { this.minZoom = minZoom }
        fun maxZoom(maxZoom: Byte) = apply { this.maxZoom = maxZoom }
        fun clientCallback(client: CustomRasterSourceClient) = apply { this.client = client }
        internal fun build() = CustomRasterSource(sourceId, this)
    }
}

fun customRasterSource(id: String, block: CustomRasterSource.Builder.() -> Unit) = CustomRasterSource.Builder(id).apply(block).build()
