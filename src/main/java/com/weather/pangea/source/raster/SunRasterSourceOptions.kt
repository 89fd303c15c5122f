package com.weather.pangea.source.raster

import com.weather.pangea.core.Size
import com.weather.pangea.core.Tile
import com.weather.pangea.data.Validity
import com.weather.pangea.source.Source
import com.weather.pangea.source.SunStencil
import com.weather.pangea.source.feature.Filter
import com.weather.pangea.time.TimeSpan
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers

/**
 * Options of a [SunRasterSource]; each mirrors the constructor parameter of the same name, and a
 * null [id] or [pollingRate] takes the source's default.
 */
class SunRasterSourceOptions {
    var endpoint: String = "https://api.weather.com/v3/TileServer"
    var slideSequence: Boolean = true
    var pollingRate: TimeSpan? = null
    var tileLimit: Int = 100
    var validity: Validity = Validity.INFINITE_FORWARD
    var stencil: SunStencil? = null
    var coroutineContext: CoroutineContext = Dispatchers.Main
    var id: String? = null
    var earliestValidity: Validity? = null
    var latestValidity: Validity? = null
    var tileSize: Size = Tile.SIZE_256
    var filter: Filter = Source.unfiltered()
    var zoomRange: IntRange? = null
}
