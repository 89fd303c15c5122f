/*
 * Serves raster weather tiles from a tile server and polls a series metadata endpoint to learn the
 * product's zoom limit, bounds and available times. The poller fetches and decodes the series
 * JSON, picks the entry for productKey and passes it to processProductInfo. That method updates
 * zoomRange, maximumBounds and the sequences held by the sliding temporal, marks the source ready,
 * and fires changed when the sequences change. Tile requests and tileset templates are built from
 * a fixed tileEndpoint plus xyz and time parameters. The poller starts in init, and the lifecycle
 * overrides forward to it around the parent's own calls.
 */
package com.weather.pangea.source.raster

import com.weather.pangea.core.CompositeDisposable
import com.weather.pangea.core.Size
import com.weather.pangea.core.Tile
import com.weather.pangea.core.intersection
import com.weather.pangea.core.nextId
import com.weather.pangea.data.DataTime
import com.weather.pangea.data.DataTimeInstant
import com.weather.pangea.data.SimpleSlidingTemporal
import com.weather.pangea.data.Temporal
import com.weather.pangea.data.TimeSequence
import com.weather.pangea.data.Validity
import com.weather.pangea.geography.GeoBounds
import com.weather.pangea.geography.TileScheme
import com.weather.pangea.network.HttpClient
import com.weather.pangea.network.HttpRequest
import com.weather.pangea.source.HttpPoller
import com.weather.pangea.source.Source
import com.weather.pangea.source.SunStencil
import com.weather.pangea.source.Tileset
import com.weather.pangea.source.feature.Filter
import com.weather.pangea.time.TimeSpan
import com.weather.pangea.time.getCurrentTime
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.datetime.Instant
import kotlinx.serialization.json.Json

class SunRasterSource(
    val productKey: String,
    private val productSet: String,
    private val apiKey: String,
    private val httpClient: HttpClient,
    private val endpoint: String = "https://api.weather.com/v3/TileServer",
    slideSequence: Boolean = true,
    pollingRate: TimeSpan = TimeSpan(minutes = 1),
    tileLimit: Int = 100,
    validity: Validity = Validity.INFINITE_FORWARD,
    private val stencil: SunStencil? = null,
    coroutineContext: CoroutineContext = Dispatchers.Main,
    id: String = nextId("sun-raster-source"),
    earliestValidity: Validity? = null,
    latestValidity: Validity? = null,
    private val temporal: SimpleSlidingTemporal = SimpleSlidingTemporal(slideSequence, validity, earliestValidity, latestValidity),
    override val tileSize: Size = Tile.SIZE_256,
    filter: Filter = Source.unfiltered(),
    private val zoomRangeOverride: IntRange? = null
) : AbstractHttpRasterSource(
    httpClient,
    coroutineContext,
    tileLimit,
    TileScheme.WMTS,
    id
), Temporal {

    override var currentSequence: TimeSequence?
        get() = temporal.currentSequence
        set(value) {
            // Assigning an equal sequence does nothing, so listeners are told only about real
            // changes.
            if (value != temporal.currentSequence) {
                temporal.currentSequence = value
                changedSource.trigger(Unit)
            }
        }

    override fun setFilter(value: Filter) {
        if (temporal.updateFilter(value)) {
            changedSource.trigger(Unit)
        }
    }

    /** The times offered of each sequence; a change fires [changed] when the times change. */
    var filter: Filter
        get() = temporal.filter
        /**
         * The property setter would otherwise compile to the same JVM signature as the overriding
         * setFilter(Filter), so it gets a different JVM name.
         */
        @JvmName("changeFilter") set(value) = setFilter(value)

    private var metaLastModified: Instant? = null

    private val disposables = CompositeDisposable()
    private var maximumBounds: GeoBounds = GeoBounds.WORLD
    /**
     * IntRange(0, -1) is empty, so without an override no zoom level is served until product info
     * arrives.
     */
    override var zoomRange: IntRange = zoomRangeOverride ?: IntRange(0, -1)
        private set

    private val metaUrl = "$endpoint/series/productSet?apiKey=$apiKey&productSet=$productSet&filter=$productKey"
    private val poller = HttpPoller(
        id = id,
        errorMessage = "Failed to retrieve product info for $productKey",
        pollingRate = pollingRate,
        scope = scope,
        failedSource = failedSource,
        request = {
            httpClient.newRequest(metaUrl).executeForString {
                // getValue throws NoSuchElementException if the decoded series has no entry for
                // productKey.
                sunRasterInfoDecoder.decodeFromString(SunRasterSeries.serializer(), it).seriesInfo.getValue(productKey)
            }
        },
        process = ::processProductInfo
    )

    /**
     * Built once from constructor values. For example, no stencil and 256-pixel tiles add nothing
     * after the apiKey, while 512-pixel tiles append "&tilesize=512".
     */
    private val tileEndpoint = "$endpoint/tile?product=$productKey&apiKey=$apiKey${stencil.getQuery()}${getSunTileSizeQueryParam(tileSize)}"

    init {
        // Applies the constructor's filter before polling begins, and fires changed if temporal
        // reports an update.
        setFilter(filter)
        disposables += poller.becameStale.subscribe {
            // Stale product info clears the sequences.
            if (temporal.updateSequences(emptyList())) changedSource.trigger(Unit)
        }
        // Started last, after the filter is set and the stale subscription exists.
        poller.start()
    }

    constructor(
        productKey: String,
        productSet: String,
        apiKey: String,
        httpClient: HttpClient,
        options: SunRasterSourceOptions
    ) : this(
        productKey,
        productSet,
        apiKey,
        httpClient,
        options.endpoint,
        options.slideSequence,
        options.pollingRate ?: TimeSpan(minutes = 1),
        options.tileLimit,
        options.validity,
        options.stencil,
        options.coroutineContext,
        options.id ?: nextId("sun-raster-source"),
        options.earliestValidity,
        options.latestValidity,
        tileSize = options.tileSize,
        filter = options.filter,
        zoomRangeOverride = options.zoomRange
    )

    override val sequences: List<TimeSequence>
        get() = temporal.sequences

    override val validity: Validity
        get() = temporal.validity

    private fun processProductInfo(product: SunRasterProduct): Boolean {
        // With 512-pixel tiles the top level is one lower, so a maxZoom of 10 gives 0..9.
        val zoomMax = if (tileSize == Tile.SIZE_512) product.maxZoom - 1 else product.maxZoom
        // An override is clipped to 0..zoomMax; with no overlap the range becomes empty, so no zoom
        // level is served.
        zoomRange = zoomRangeOverride?.let { zoomRange ->
            IntRange(0, zoomMax).intersection(zoomRange) ?: IntRange.EMPTY
        } ?: IntRange(0, zoomMax)
        maximumBounds = product.bb.bounds
        val updated = temporal.updateSequences(product.calculateTimeSequences(temporal.validity))
        // Runs on every processed poll, even when nothing changed, while metaLastModified advances
        // only on an actual sequence update.
        markReady()
        if (updated) {
            metaLastModified = getCurrentTime()
            changedSource.trigger(Unit)
        }
        return true
    }

    override fun createRequest(client: HttpClient, tile: Tile, time: DataTime?): HttpRequest {
        val url = createTileUrl(tile, time)
        return client.newRequest(url)
    }

    private fun createTileUrl(tile: Tile, time: DataTime?): String =
        StringBuilder(tileEndpoint.length + 50)
            .append(tileEndpoint)
            .append("&xyz=")
            .append(tile.x).append(':').append(tile.y).append(':').append(tile.z)
            .apply {
                // Any other kind of DataTime adds no time parameters to the URL.
                if (time is DataTimeInstant) {
                    addTime(time)
                }
            }
            .toString()

    /**
     * The {x}, {y} and {z} placeholders are left in the template for the Tileset's user to fill
     * in.
     */
    private fun createTemplates(timeInstant: DataTimeInstant): List<String> {
        val url =
            StringBuilder(tileEndpoint.length + 50)
                .append(tileEndpoint)
                .append("&xyz={x}:{y}:{z}")
                .apply { addTime(timeInstant) }
                .toString()

        return listOf(url)
    }

    private fun StringBuilder.addTime(timeInstant: DataTimeInstant) {
        timeInstant.runtime.let {
            // Without a runtime, ts is the valid time. With one, ts is the runtime and fts the
            // valid time, so a runtime of 1000 s and an instant of 4600 s give
            // "&ts=1000&fts=4600".
            if (it == null) append("&ts=").append(timeInstant.instant.epochSeconds)
            else append("&ts=").append(it.epochSeconds).append("&fts=").append(timeInstant.instant.epochSeconds)
        }
    }

    override fun createLoggingData(url: String): String {
        // In URLs built from tileEndpoint, the apiKey is always followed by another parameter, so
        // this pattern strips it from the log text.
        val urlWithoutKey = url.replace("apiKey=$apiKey&", "")
        return "source: SunRasterSource, productKey: $productKey, productSet: $productSet, url: $urlWithoutKey"
    }

    /**
     * Returns null when there is no current sequence or findClosest yields nothing. The closest
     * time is cast to DataTimeInstant so that its time can be added to the template.
     */
    override fun findTileset(time: Instant): Tileset? =
        currentSequence?.findClosest(time)?.let { timeInstant ->
            Tileset(
                zoomRange,
                createTemplates(timeInstant as DataTimeInstant),
                tileSize,
                null,
                maximumBounds,
                timeInstant
            )
        }

    override fun activate() {
        // The parent activates before the poller, and deactivate reverses that order.
        super.activate()
        poller.activate()
    }

    override fun deactivate() {
        poller.deactivate()
        super.deactivate()
    }

    /**
     * Completes the temporal and drops the stale subscription before disposing the poller, and the
     * parent is disposed last.
     */
    override fun dispose() {
        temporal.complete()
        disposables.dispose()
        poller.dispose()
        super.dispose()
    }

    companion object
}

/**
 * ignoreUnknownKeys lets responses carry fields that the serializable classes do not declare.
 */
internal val sunRasterInfoDecoder = Json {
    ignoreUnknownKeys = true
}

/**
 * For a queryString of "a=b" this gives "&a=b". A null stencil or a null query gives an empty
 * string.
 */
internal fun SunStencil?.getQuery() = this?.queryString?.let { "&$it" } ?: ""

internal fun getSunTileSizeQueryParam(size: Size?): String {
    return if (size == Tile.SIZE_512) "&tilesize=512" else ""
}
