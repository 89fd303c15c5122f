package com.weather.pangea.source.raster

import android.graphics.Bitmap
import com.weather.pangea.data.DataTile
import com.weather.pangea.data.DataTimeInstant
import com.weather.pangea.data.Validity
import com.weather.pangea.network.createHttpClient
import com.weather.pangea.source.FetchProgress
import com.weather.pangea.source.SourceTestThread
import com.weather.pangea.time.TimeSpan
import com.weather.stubs.server.DataServer
import com.weather.stubs.server.RasterProduct
import kotlinx.datetime.Instant
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SunRasterSourceTest {
    /**
     * Each test gets its own server, since JUnit creates a new instance per test.
     */
    private val server = DataServer.start(listOf(RasterProduct("radar")))
    private val thread = SourceTestThread()
    private val client = createHttpClient(OkHttpClient())

    @After
    fun tearDown() {
        // runCatching, because the timed test has already stopped the server.
        runCatching { server.stop() }
        thread.close()
    }

    private fun source(zoomRange: IntRange? = null) = thread.on {
        SunRasterSource(
            "radar", "set", "key", client, "${server.httpUrl}/v3/TileServer",
            pollingRate = TimeSpan(milliseconds = 200),
            coroutineContext = thread.dispatcher,
            zoomRangeOverride = zoomRange
        ).apply { activate() }
    }

    private fun SunRasterSource.load(tile: DataTile<Bitmap>): FetchProgress<List<DataTile<Bitmap>>> {
        val progress = thread.on { fetch(listOf(tile), RasterFetchOptions(false, false, null)) {}!! }
        thread.await { !progress.isPending }
        return progress
    }

    @Test
    fun timedRasterTilesFromTheTileServer() {
        val source = source()
        thread.await { source.isReady }
        // The series poll gives the product's twelve frames, newest first.
        val times = thread.on { source.sequences.single().times.map { it as DataTimeInstant } }
        assertEquals(12, times.size)
        val tileset = thread.on { source.findTileset(times[0].instant) }!!
        // The product's own zoom range, with no override.
        assertEquals(0..12, tileset.zoomRange)
        // The tile template ends with the frame's time in epoch seconds.
        assertTrue(tileset.urls.single().endsWith("&xyz={x}:{y}:{z}&ts=${times[0].instant.epochSeconds}"))

        // Each frame's tile is requested for its own time, then served from the cache.
        for (time in times.take(2)) {
            val progress = source.load(DataTile(1, 0, 1, time = time))
            assertEquals(0, progress.failed)
            assertEquals(256, progress.result.single().data!!.width)
        }
        // A second load of the first frame comes from the cache.
        assertEquals(1, source.load(DataTile(1, 0, 1, time = times[0])).cached)

        // A tile the server does not have (404) is complete, as a transparent 1x1 bitmap.
        val missing = source.load(DataTile(1, 0, 1, time = DataTimeInstant(Instant.fromEpochSeconds(60), Validity.EXACT)))
        // Not counted as failed, and served as a 1-pixel-wide bitmap.
        assertEquals(listOf(0, 1), listOf(missing.failed, missing.result.single().data!!.width))

        // With the server gone, five polling periods without a poll make the source stale.
        server.stop()
        // Five 200 ms periods make 1 s, well inside the 15 s wait.
        thread.await { source.sequences.isEmpty() }
    }

    @Test
    fun zoomOverrideOutsideTheProductLeavesNoZoomLevel() {
        // 14..16 lies outside the product's 0..12, so nothing overlaps.
        val source = source(zoomRange = 14..16)
        thread.await { source.isReady }
        assertTrue(thread.on { source.zoomRange.isEmpty() })
    }
}
