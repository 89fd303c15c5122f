/*
 * Turns one HTTP tile request into a finished tile. makeRequest supplies the URL and result, and
 * downloadTile maps the kind of result to a LOADED or FAILED tile. Every failure branch writes a
 * log entry using the tag and the text from createLoggingData, and fires failedSource.
 */
package com.weather.pangea.source

import com.weather.pangea.core.TriggerableEventSource
import com.weather.pangea.core.internal.Logger
import com.weather.pangea.data.DataTile
import com.weather.pangea.data.TileState
import com.weather.pangea.network.HttpFailure
import com.weather.pangea.network.HttpInvalidResponse
import com.weather.pangea.network.HttpIoFailure
import com.weather.pangea.network.HttpResult
import com.weather.pangea.network.HttpSuccess

internal abstract class HttpTiledSourceSupportStrategy<T>(
    private val failedSource: TriggerableEventSource<Throwable>,
    private val tag: String,
    private val makeRequest: suspend (DataTile<T>) -> Pair<String, HttpResult<T>>,
    private val failureResult: () -> T?,
    private val createLoggingData: (String) -> String,
) : TiledSourceSupportStrategy<T> {
    override suspend fun downloadTile(tile: DataTile<T>): DataTile<T> {
        // The URL that comes back with the result is used only to build log and exception
        // messages.
        val (url, response) = makeRequest(tile)
        return when (response) {
            is HttpSuccess -> {
                tile.changeState(TileState.LOADED, response.result)
            }

            is HttpIoFailure -> {
                Logger.error(tag, "Unable to download tile, ${createLoggingData(url)}", response.failure)
                // Listeners get the raw failure. The tile still ends FAILED, so nothing of it is
                // loaded.
                failedSource.trigger(response.failure)
                tile.changeState(TileState.FAILED)
            }

            is HttpInvalidResponse -> {
                Logger.error(tag, "Unable to download tile, ${createLoggingData(url)}", response.failure)
                failedSource.trigger(response.failure)
                tile.changeState(TileState.FAILED)
            }

            is HttpFailure -> {
                // This branch first turns the failure into an exception, so listeners get the same
                // exception whose message goes to the log.
                val exception = response.toException("Unable to download tile, ${createLoggingData(url)}")
                failedSource.trigger(exception)
                Logger.error(tag, exception.message ?: "", null)
                // Client errors end with a LOADED tile holding failureResult(), which may be null.
                // Any other HTTP failure ends FAILED.
                if (response.isClientError) {
                    // Client error, consider this tile complete
                    tile.changeState(TileState.LOADED, failureResult())
                } else {
                    tile.changeState(TileState.FAILED)
                }
            }
        }
    }
}
