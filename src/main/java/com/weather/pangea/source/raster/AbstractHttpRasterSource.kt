package com.weather.pangea.source.raster

import android.graphics.Bitmap
import com.weather.pangea.core.DecodingException
import com.weather.pangea.core.Tile
import com.weather.pangea.data.DataTile
import com.weather.pangea.data.DataTime
import com.weather.pangea.data.bitmapFrom
import com.weather.pangea.data.createTransparentBitmap
import com.weather.pangea.geography.TileScheme
import com.weather.pangea.network.HttpClient
import com.weather.pangea.network.HttpRequest
import com.weather.pangea.network.HttpResult
import com.weather.pangea.source.FetchProgress
import com.weather.pangea.source.HttpTiledSourceSupportStrategy
import com.weather.pangea.source.TiledSourceSupport
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlin.coroutines.CoroutineContext

/**
 * A Tiled [RasterSource] which utilizes a [HttpTiledSourceSupportStrategy] to fetch Bitmap
 * Data from an external endpoint using HTTP.
 *
 * Concrete classes are required to supply the `createRequest` and `createLoggingData` functions,
 * depending on how they are hosted and what data they require.
 */
abstract class AbstractHttpRasterSource(
        private val httpClient: HttpClient,
        coroutineContext: CoroutineContext,
        tileLimit: Int,
        tileScheme: TileScheme,
        id: String
) : RasterSource(id) {

    /**
     * SupervisorJob keeps one failed tile request from cancelling the scope and the other
     * requests.
     */
    protected val scope = CoroutineScope(SupervisorJob() + coroutineContext)
    /**
     * The fallback for a failed tile is a 1x1 transparent bitmap, so rendering still has an image
     * to use.
     */
    private val support = TiledSourceSupport(scope, tileScheme, tileLimit, object : HttpTiledSourceSupportStrategy<Bitmap>(
            failedSource = failedSource,
            tag = "HttpRasterSource",
            createLoggingData = ::createLoggingData,
            failureResult = { createTransparentBitmap(1, 1) },
            makeRequest = ::requestTile) {})

    // region Implementation
    override fun fetch(
            tiles: List<DataTile<Bitmap>>,
            options: RasterFetchOptions,
            callback: (FetchProgress<List<DataTile<Bitmap>>>) -> Unit
    ): FetchProgress<List<DataTile<Bitmap>>>? {
        // Only blend, preload and token are passed on, so the options' time and tile provider play
        // no part in fetching.
        return support.fetch(tiles, options.blend, options.preload, options.token, callback)
    }

    /** Requests the [tile] and decodes it into a [Bitmap], returning the result paired with the request URL. */
    private suspend fun requestTile(tile: DataTile<Bitmap>): Pair<String, HttpResult<Bitmap>> {
        // The tile's own time is handed to createRequest, so subclasses build time-specific URLs
        // from it.
        val request = createRequest(httpClient, tile, tile.time)
        val url = request.settings.url
        // A buffer that cannot be decoded throws DecodingException with the tile in the message,
        // instead of producing a null bitmap.
        val response = request.executeForDataBuffer { buffer ->
            buffer.bitmapFrom() ?: throw DecodingException("Unable to decode $tile into a Bitmap.")
        }
        return url to response
    }
    // endregion

    // region Abstract Methods
    /**
     * Creates the [HttpRequest] for the [tile] (for the specified [time]) using the provided [client].
     */
    internal abstract fun createRequest(
            client: HttpClient,
            tile: Tile,
            time: DataTime?
    ): HttpRequest

    /**
     * Creates some logging data from the [data] (URL), may be helpful to contain some generated
     * metadata (e.g. URL query parameters) where applicable.
     */
    protected abstract fun createLoggingData(data: String): String
    // endregion

    override fun dispose() {
        // The scope is cancelled first so in-flight requests stop before support is completed and
        // the base class is disposed.
        scope.cancel()
        support.complete()
        super.dispose()
    }
}
