/*
 * Reports the progress of one fetch from its list of tile requests, where a null entry means the
 * tile was already cached. completed, pending and failed are recomputed from the request states on
 * each read. cached and requested are fixed at construction. Disposing cancels every non-null
 * request.
 */
package com.weather.pangea.source

import com.weather.pangea.core.Disposable
import com.weather.pangea.core.SimpleDisposable
import com.weather.pangea.data.DataTime
import com.weather.pangea.source.LoadingDataTileCache.TileRequest
import com.weather.pangea.time.currentTime

import kotlinx.datetime.Instant

internal class LoadingDataTileCacheProgress<T>(
    private val tileRequests: List<TileRequest?>,
    override val token: Any,
    override var result: T,
    private val dataTime: DataTime?,
) : FetchProgress<T>, Disposable by SimpleDisposable({
        tileRequests.forEach {
            it?.cancel()
        }
    }) {
    override val cached: Int = tileRequests.count { it == null }
    override val completed: Int
        get() = tileRequests.count { it == null || it.isComplete }
    override val requested: Int = tileRequests.size
    override val pending: Int
        get() = tileRequests.count { it != null && it.isPending }
    override val failed: Int
        get() = tileRequests.count { it != null && it.isFailed }
    private val fetchTime: Instant = currentTime

    override fun toString(): String {
        return "LoadingDataTileCacheProgress(completed=$completed, cached=$cached, requested=$requested, pending=$pending, failed=$failed)"
    }
}
