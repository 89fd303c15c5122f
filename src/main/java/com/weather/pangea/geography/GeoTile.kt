package com.weather.pangea.geography

import com.weather.pangea.core.Size
import com.weather.pangea.core.Tile

/** A tile of the Web-Mercator grid covering part of the view: the program's [Tile]. */
typealias GeoTile = Tile

/** A chunk of the view, made by a [ChunkHandler]; it is the tile that covers it. */
typealias GeoChunk = Tile

/**
 * Makes the chunk for a tile from its column, row, zoom and size, as the tile calculations
 * (`MercatorProjection.calculateTiles`) take their factory.
 */
typealias ChunkHandler<T> = (x: Int, y: Int, zoom: Int, tileSize: Size) -> T
