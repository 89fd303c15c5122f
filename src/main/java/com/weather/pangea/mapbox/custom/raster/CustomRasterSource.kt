/*
 * Keeps a Mapbox custom raster source in step with the latest raster tiles. updateTiles stores the
 * tileset and bitmaps, and the tile callback registered in createSource reports each tile as
 * REQUIRED, OPTIONAL or NOT_NEEDED. The class pushes a bitmap only for a tile that Mapbox has
 * asked for and that has no image yet. tilesInSource is the shared record of these requests and
 * sent images, and it is reset whenever the style is set to null.
 */
package com.weather.pangea.mapbox.custom.raster

import android.graphics.Bitmap
import com.mapbox.maps.CanonicalTileID
import com.mapbox.maps.CustomRasterSourceTileStatus
import com.mapbox.maps.Style
import com.weather.pangea.data.DataTile
import com.weather.pangea.data.createTransparentBitmap
import com.weather.pangea.data.getPixelDimensions
import com.weather.pangea.mapbox.internal.MapboxRasterSourceTileData
import com.weather.pangea.mapbox.internal.addCustomRasterSource
import com.weather.pangea.mapbox.internal.removeSource
import com.weather.pangea.mapbox.internal.setRasterData
import com.weather.pangea.mapbox.internal.toMapboxId
import com.weather.pangea.mapbox.raster.RasterTileData
import com.weather.pangea.source.Tileset

class CustomRasterSource(private val sourceId: String, private var blendingEnabled: Boolean) {

	/**
	 * A null style forgets the source and tracked tiles, since they belonged to the old style; a
	 * new style recreates the source when a tileset is already known.
	 */
	private var mapboxStyle: Style? = null
		set(value) {
			field = value
			if (value == null) {
				sourceExists = false
				tilesInSource.clear()
			} else {
				currentTileset?.also { createSource(value, it) }
			}
		}
	private var currentTileset: Tileset? = null
	private var currentTiles: Map<CanonicalTileID, Bitmap?> = emptyMap()
	internal var sourceExists = false
		private set
	/**
	 * Maps each tile to the last status Mapbox reported and whether a non-null image was sent for
	 * it.
	 */
	private val tilesInSource = mutableMapOf<CanonicalTileID, TileStatus>()

	/**
	 * Built once from the tileset present at first use and reused after that, even if the tileset
	 * later changes size; it throws IllegalStateException if currentTileset is null then.
	 */
	private val transparentImage by lazy {
		val tileset = checkNotNull(currentTileset) { "Using custom source with no tileset" }
		createTransparentBitmap(tileset.tileSize.width.toInt(), tileset.tileSize.height.toInt())
	}

	internal fun updateTiles(tileset: Tileset?, tiles: List<DataTile<RasterTileData>>) {
		// The comparison runs before currentTileset is overwritten; a matching tileset only pushes
		// tiles not yet in the source, while a new one marks every tracked tile as empty and
		// resends them all (an OPTIONAL tile with blending off is sent empty).
		val sameTileset = tileset == currentTileset
		currentTileset = tileset
		// If two tiles share an id, the last one wins. A null data value stays a null bitmap,
		// which is sent as an empty tile.
		currentTiles = tiles.associate {
			val tileId = it.toMapboxId()
			val data = it.data?.convertEmpty()
			tileId to data
		}
		if (sameTileset) {
			mapboxStyle?.also { render(it) }
		} else {
			// new tileset
			mapboxStyle?.also {
				// The source is created before clear, so clear can send tiles to it.
				if (tileset != null && !sourceExists) {
					createSource(it, tileset)
				}
				clear(it)
			}
		}
	}

	/**
	 * Turning blending off strips images from OPTIONAL tiles. Turning it on sends nothing here;
	 * later callbacks or renders fill those tiles.
	 */
	internal fun updateBlendingEnabled(value: Boolean) {
		blendingEnabled = value
		if (!value && sourceExists) {
			mapboxStyle?.also { style ->
				val data = tilesInSource.mapNotNull {
					val (id, status) = it
					if (status.status == CustomRasterSourceTileStatus.OPTIONAL && status.imageInSource) {
						// edit the map in place
						tilesInSource[id] = status.copy(imageInSource = false)
						MapboxRasterSourceTileData(id, null)
					} else {
						null
					}
				}
				style.setRasterData(sourceId, data)
			}
		}
	}

	internal fun updateMapboxStyle(style: Style?) {
		mapboxStyle = style
	}

	/**
	 * Removes the source only if it was created and a style is still set. Tracked tiles are left
	 * as they are.
	 */
	internal fun dispose() {
		if (sourceExists) {
			mapboxStyle?.also {
				it.removeSource(sourceId)
			}
		}
	}

	private fun createSource(style: Style, tileSet: Tileset) {
		sourceExists = true
		// The tile width is the only size passed. The zoom range limits which tiles Mapbox asks
		// for.
		style.addCustomRasterSource(sourceId, tileSet.tileSize.width.toInt(), tileSet.zoomRange.first, tileSet.zoomRange.last) { id, status ->
			when (status) {
				CustomRasterSourceTileStatus.REQUIRED -> {
					val tileStatus = tilesInSource.getOrPut(id) { TileStatus(false, CustomRasterSourceTileStatus.REQUIRED) }
					val needsToBeAdded = !tileStatus.imageInSource
					// A tile already filled as OPTIONAL is now REQUIRED and keeps its image.
					tilesInSource[id] = tileStatus.copy(status = CustomRasterSourceTileStatus.REQUIRED)
					if (needsToBeAdded) {
						mapboxStyle?.apply {
							// update the required tile
							val image = currentTiles[id]
							setRasterData(sourceId, listOf(MapboxRasterSourceTileData(id, image)))
							// imageInSource is true only for a non-null bitmap, so a tile with no
							// data is sent again by a later render.
							tilesInSource[id] = tileStatus.copy(imageInSource = image != null, status = CustomRasterSourceTileStatus.REQUIRED)
						}
					}
				}
				CustomRasterSourceTileStatus.OPTIONAL -> {
					val tileStatus = tilesInSource.getOrPut(id) { TileStatus(false, CustomRasterSourceTileStatus.OPTIONAL) }
					tilesInSource[id] = tileStatus.copy(status = CustomRasterSourceTileStatus.OPTIONAL)
					if (blendingEnabled) {
						mapboxStyle?.apply {
							val image = currentTiles[id]
							setRasterData(sourceId, listOf(MapboxRasterSourceTileData(id, image)))
							tilesInSource[id] = tileStatus.copy(imageInSource = image != null, status = CustomRasterSourceTileStatus.OPTIONAL)
						}
					} else if (tileStatus.imageInSource) {
						// needs to be removed
						mapboxStyle?.apply {
							setRasterData(sourceId, listOf(MapboxRasterSourceTileData(id, null)))
							tilesInSource[id] = tileStatus.copy(imageInSource = false, status = CustomRasterSourceTileStatus.OPTIONAL)
						}
					}
				}
				// Forgetting the tile lets a later request start again from no image.
				CustomRasterSourceTileStatus.NOT_NEEDED -> tilesInSource.remove(id)
				else -> throw IllegalArgumentException("Unknown tile status, $status")
			}
		}
	}

	private fun clear(mapboxStyle: Style) {
		// Replacing values for existing keys does not change the map's structure, so writing
		// during forEach is allowed; every tile then counts as imageless below.
		tilesInSource.forEach { (tile, status) ->
			tilesInSource[tile] = status.copy(imageInSource = false)
		}
		if (sourceExists) {
			mapboxStyle.setRasterData(sourceId, tilesInSource.map { (tile, status) ->
				// An OPTIONAL tile gets its image only while blending is on.
				val image = currentTiles[tile].takeIf { status.getNeedsToBeAdded() }
				tilesInSource[tile] = status.copy(imageInSource = image != null)
				MapboxRasterSourceTileData(tile, image)
			})
		}
	}

	private fun render(mapboxStyle: Style) {
		if (sourceExists) {
			// Only tiles that are in currentTiles and already requested by Mapbox are sent; other
			// tiles wait for the callback.
			mapboxStyle.setRasterData(sourceId, currentTiles.mapNotNull {
				val (tile, imageData) = it
				val tileStatus = tilesInSource[tile]
				if (tileStatus?.getNeedsToBeAdded() == true) {
					tilesInSource[tile] = tileStatus.copy(imageInSource = imageData != null)
					MapboxRasterSourceTileData(tile, imageData)
				} else {
					null
				}
			})
		}
	}

	// Empty placeholder tiles are replaced with a transparent image of the tileset's size
	private fun Bitmap.convertEmpty() = if (getPixelDimensions() == SUN_EMPTY_TILE_SIZE) {
		transparentImage
	} else {
		this
	}

	/**
	 * For example, a REQUIRED tile without an image gives true, and an OPTIONAL tile gives true
	 * only while blending is enabled.
	 */
	private fun TileStatus.getNeedsToBeAdded() = !imageInSource && (status == CustomRasterSourceTileStatus.REQUIRED || blendingEnabled)

	private data class TileStatus(internal val imageInSource: Boolean, internal val status: CustomRasterSourceTileStatus)
}
