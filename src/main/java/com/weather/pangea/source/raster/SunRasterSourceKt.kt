@file:JvmName("SunRasterSourceKt")

package com.weather.pangea.source.raster

import com.weather.pangea.core.Size
import com.weather.pangea.core.Tile
import com.weather.pangea.source.SunStencil
import kotlinx.serialization.json.Json

internal val sunRasterInfoDecoder = Json {
    // Unknown keys are ignored so extra fields in the series response do not fail decoding.
    ignoreUnknownKeys = true
}

/**
 * A null stencil or query gives an empty string; otherwise the query is prefixed with an
 * ampersand.
 */
internal fun SunStencil?.getQuery() = this?.queryString?.let { "&$it" } ?: ""

internal fun getSunTileSizeQueryParam(size: Size?): String {
    return if (size == Tile.SIZE_512) "&tilesize=512" else ""
}
