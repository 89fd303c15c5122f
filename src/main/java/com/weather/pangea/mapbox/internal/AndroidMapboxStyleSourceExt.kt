/*
 * Extension helpers that add, update and remove Mapbox style sources on a Style: inline GeoJSON
 * sources, raster DEM sources loaded from a URL, and custom raster sources whose tiles the caller
 * supplies. For a custom raster source, addCustomRasterSource registers a callback that Mapbox
 * calls with each tile's CanonicalTileID and status. The caller then builds tile data with
 * MapboxRasterSourceTileData, using ids from toMapboxId, and passes it to setRasterData under the
 * same source id. removeTerrainSource reads the terrain's "source" property to find which source
 * to drop.
 */
package com.weather.pangea.mapbox.internal

import android.graphics.Bitmap
import com.mapbox.maps.CanonicalTileID
import com.mapbox.maps.CustomRasterSourceClient
import com.mapbox.maps.CustomRasterSourceTileData
import com.mapbox.maps.CustomRasterSourceTileStatus
import com.mapbox.maps.Style
import com.mapbox.maps.StylePropertyValueKind
import com.mapbox.maps.extension.style.sources.addSource
import com.mapbox.maps.extension.style.sources.customRasterSource
import com.mapbox.maps.extension.style.sources.generated.GeoJsonSource
import com.mapbox.maps.extension.style.sources.generated.geoJsonSource
import com.mapbox.maps.extension.style.sources.generated.rasterDemSource
import com.mapbox.maps.extension.style.sources.getSourceAs
import com.mapbox.maps.extension.style.utils.unwrapToTyped
import com.weather.pangea.data.DataTile
import com.weather.pangea.geography.TileScheme
import com.weather.pangea.mapbox.toMapboxImage

/** See [addSource] */
internal fun Style.addGeoJsonSource(id: String, features: String) {
    // The features string is set as the source's inline GeoJSON data.
    addSource(geoJsonSource(id) { data(features) })
}

internal fun Style.removeSource(id: String) {
    removeStyleSource(id)
}

/** Removes the source the terrain currently refers to, if any. */
internal fun Style.removeTerrainSource() {
    val terrainProperty = getStyleTerrainProperty("source")
    // An UNDEFINED kind means no terrain source is set, so nothing is unwrapped or removed.
    if (terrainProperty.kind != StylePropertyValueKind.UNDEFINED) {
        val sourceId = terrainProperty.value.unwrapToTyped(String::class.java)
        removeStyleSource(sourceId)
    }
}

/** See [getSourceAs]  */
internal fun Style.updateGeoJson(sourceId: String, features: String) {
    val source = getSourceAs<GeoJsonSource>(sourceId)
    // Throws NullPointerException when getSourceAs finds no GeoJsonSource under this id, so the
    // source must already have been added with addGeoJsonSource.
    source!!.data(features)
}
/** See [addSource] */
internal fun Style.addRasterDemSource(source: String, url: String, size: Int, minZoomLevel: Int, maxZoomLevel: Int) {
    addSource(rasterDemSource(source) {
        this.url(url)
        // The Int arguments are widened to the Long values the Mapbox builder takes, so no value
        // is lost.
        tileSize(size.toLong())
        minzoom(minZoomLevel.toLong())
        maxzoom(maxZoomLevel.toLong())
    })
}

/** See [addSource] */
internal fun Style.addCustomRasterSource(
    id: String,
    size: Int,
    minZoomLevel: Int,
    maxZoomLevel: Int,
    onTileStatusChange: (CanonicalTileID, CustomRasterSourceTileStatus) -> Unit) {
    addSource(customRasterSource(id) {
        // The size must fit a Short and the zooms a Byte, because these conversions keep only the
        // low bits of larger values.
        tileSize(size.toShort())
        minZoom(minZoomLevel.toByte())
        maxZoom(maxZoomLevel.toByte())
        // Mapbox calls this with a tile id and its new status; the caller answers by pushing
        // bitmaps through setRasterData.
        clientCallback(CustomRasterSourceClient(onTileStatusChange))
    })
}

/** See [Style.setStyleCustomRasterSourceTileData]  */
internal fun Style.setRasterData(sourceId: String, data: List<CustomRasterSourceTileData>) {
    setStyleCustomRasterSourceTileData(sourceId, data)
}

/** See [CustomRasterSourceTileData]  */
internal fun MapboxRasterSourceTileData(tile: CanonicalTileID, bitmap: Bitmap?): CustomRasterSourceTileData =
    CustomRasterSourceTileData(tile, bitmap?.toMapboxImage())

/** The engine's id of the tile, whose rows count from the north as in the WMTS scheme. */
internal fun DataTile<*>.toMapboxId(): CanonicalTileID =
    changeScheme(TileScheme.WMTS).let { CanonicalTileID(it.z.toByte(), it.x, it.y) }
