package com.weather.pangea.mapbox.custom.raster

import com.weather.pangea.core.Size

/** The size of the placeholder image the tile server answers for a tile without data. */
internal val SUN_EMPTY_TILE_SIZE = Size(1, 1)
