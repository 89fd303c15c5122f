package com.weather.pangea.layer.raster

import android.graphics.Bitmap
import com.weather.pangea.core.Size
import com.weather.pangea.core.createEventSource
import com.weather.pangea.data.DataTile
import com.weather.pangea.data.TimeSequence
import com.weather.pangea.geography.GeoBounds
import com.weather.pangea.layer.PullAdapter
import com.weather.pangea.map.TestViewport
import com.weather.pangea.source.FetchProgress
import com.weather.pangea.source.Tileset
import com.weather.pangea.source.raster.RasterFetchOptions
import com.weather.pangea.source.raster.RasterSource
import kotlinx.datetime.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RasterLayerTest {
    /** Each time has a tileset whose one url is that time. */
    private val source = object : RasterSource("raster") {
        init { markReady() }
        override val tileSize = Size(256.0, 256.0)
        override val zoomRange = 0..10
        override fun findTileset(time: Instant) = Tileset(zoomRange, listOf("$time"), tileSize, null, GeoBounds.WORLD, null)
        override fun fetch(tiles: List<DataTile<Bitmap>>, options: RasterFetchOptions,
                           callback: (FetchProgress<List<DataTile<Bitmap>>>) -> Unit) = null
    }

    private class Adapter : PullAdapter, RasterAdapter {
        val binds = mutableListOf<String>()
        var disposals = 0
        var onFailure: (Any?) -> Unit = {}
        override val isLoadingChanged = createEventSource<Boolean>()
        override fun bind(displayTileset: Tileset?, tileset: Tileset?) { binds += "${displayTileset?.urls} ${tileset?.urls}" }
        override fun prefetch(tileset: Tileset?) = Unit
        override fun changeSequence(sequence: TimeSequence?) = Unit
        override fun attachFailureListener(listener: (Any?) -> Unit) { onFailure = listener }
        override fun activate() = Unit
        override fun deactivate() = Unit
        override val isDisposed get() = disposals > 0
        override fun dispose() { disposals++ }
    }

    @Test
    fun tilesetsFollowTheFramesAndTheAdapterIsDisposedOnce() {
        val viewport = TestViewport()
        val layer = RasterLayer(source)
        val adapter = Adapter().also { layer.adapter = it }
        viewport.layers.add(layer.id, layer)
        viewport.animator.step(2)
        viewport.scheduler.runCurrent()
        val (now, next) = listOf("[2024-05-01T12:00:00Z]", "[2024-05-01T13:00:00Z]")
        assertEquals(listOf("null null", "$now $now", "$now $next"), adapter.binds.take(3))

        adapter.onFailure("request")
        adapter.onFailure("request")
        assertEquals(1, layer.failure?.retryCount)
        adapter.onFailure(null)
        assertNull(layer.failure)

        viewport.layers.remove(layer.id)
        assertEquals(1, adapter.disposals)
    }
}
