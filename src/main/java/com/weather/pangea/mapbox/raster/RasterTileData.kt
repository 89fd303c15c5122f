package com.weather.pangea.mapbox.raster

/** The image of a fetched raster tile. */
internal typealias RasterTileData = android.graphics.Bitmap
