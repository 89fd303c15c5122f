/*
 * Supplies map features for one product from a tiled vector feature API. A poller repeatedly
 * fetches product info, and a tile support object downloads and caches features per tile and time.
 * Each poll result goes through processProductInfo, which validates the product, applies metadata,
 * rebuilds time sequences on the shared temporal and fires changedSource. Tile requests from the
 * support come back through downloadTile, which fills the URL templates and time tokens set during
 * info processing, parses GeoJSON and turns the HTTP outcome into a feature set, an empty set or
 * null. Activation, deactivation and disposal are passed on to the poller and the coroutine scope.
 */
package com.weather.pangea.source.feature

import com.weather.pangea.core.CompositeDisposable
import com.weather.pangea.core.EventSource
import com.weather.pangea.core.Tile
import com.weather.pangea.core.nextId
import com.weather.pangea.core.internal.Logger
import com.weather.pangea.data.DataTile
import com.weather.pangea.data.DataTime
import com.weather.pangea.data.Feature
import com.weather.pangea.data.FeatureOptions
import com.weather.pangea.data.JsonException
import com.weather.pangea.data.SimpleSlidingTemporal
import com.weather.pangea.data.Temporal
import com.weather.pangea.data.TimeSequence
import com.weather.pangea.data.Validity
import com.weather.pangea.data.parseGeoJson
import com.weather.pangea.geography.GeoBounds
import com.weather.pangea.network.HttpClient
import com.weather.pangea.network.HttpFailure
import com.weather.pangea.network.HttpInvalidResponse
import com.weather.pangea.network.HttpIoFailure
import com.weather.pangea.network.HttpRequest
import com.weather.pangea.network.HttpRequestOptions
import com.weather.pangea.network.HttpResult
import com.weather.pangea.network.HttpSuccess
import com.weather.pangea.source.FetchProgress
import com.weather.pangea.source.HttpPoller
import com.weather.pangea.source.Source
import com.weather.pangea.source.feature.internal.TemporalTiledFeatureSourceSupport
import com.weather.pangea.source.vector.toKey
import com.weather.pangea.time.TimeSpan
import com.weather.pangea.time.currentTime
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.datetime.Instant

class SunFeatureSource constructor(
    private val productKey: String,
    private val apiKey: String,
    private val httpClient: HttpClient,
    tileLimit: Int = 100,
    pollingRate: TimeSpan = TimeSpan(0L, 0L, 1L, 0L, 0L),
    declutterEnabled: Boolean = true,
    validityPrecision: TimeSpan = TimeSpan(0L, 0L, 1L, 0L, 0L),
    private val endpoint: String = "https://api.vendor.example/v2/vector-api",
    private val keyZoomLevelsOverride: List<Int>? = null,
    private val zoomRangeOverride: IntRange? = null,
    private val validityOverride: Validity? = null,
    slideSequence: Boolean = true,
    id: String = nextId("sun-feature-source"),
    coroutineContext: CoroutineContext = Dispatchers.Main,
    earliestValidity: Validity? = null,
    latestValidity: Validity? = null,
    private val temporal: SimpleSlidingTemporal = SimpleSlidingTemporal(
        slidingSequence = slideSequence,
        validity = validityOverride ?: Validity.INFINITE_FORWARD,
        earliestValidity = earliestValidity,
        latestValidity = latestValidity
    ),
    filter: Filter = Source.unfiltered()
) : FeatureSource(id), Temporal {

    /**
     * A SupervisorJob lets one failed child coroutine, such as a single tile download, end without
     * cancelling its siblings or the poller.
     */
    private val scope = CoroutineScope(SupervisorJob() + coroutineContext)
    /**
     * Owns tile fetching, caching, decluttering and expiry, and calls back into downloadTile
     * whenever it needs a tile's features.
     */
    private val sourceSupport = TemporalTiledFeatureSourceSupport(
        declutterEnabled = declutterEnabled,
        validityPrecision = validityPrecision,
        keyZoomLevelsOverride = keyZoomLevelsOverride,
        zoomRangeOverride = zoomRangeOverride,
        tileLimit = tileLimit,
        temporal = temporal,
        validityOverride = validityOverride,
        tileSize = Tile.SIZE_512,
        scope = scope,
        callback = ::downloadTile
    )
    private val disposables = CompositeDisposable()
    private lateinit var featuresUrl: String
    /**
     * Starts with meta=true so the first poll returns full product metadata; processMetadata
     * strips the flag, so later polls ask only for times.
     */
    private var metaUrl = "$endpoint/products/$productKey/info?apiKey=$apiKey&meta=true"
    private var featureDetailsUrl: String? = null
    private var metaLastModified: Instant? = null
    /**
     * The request lambda reads metaUrl on each poll, so the metadata flag is dropped as soon as
     * processMetadata rewrites the URL.
     */
    private val poller = HttpPoller(
        id = id,
        errorMessage = "Failed to retrieve product info for $productKey",
        pollingRate = pollingRate,
        scope = scope,
        failedSource = failedSource,
        request = {
            HttpRequest(HttpRequestOptions(metaUrl), httpClient.workDispatcher, httpClient.engine)
                .executeForString {
                    sunFeatureInfoDecoder.decodeFromString(SunFeatureProductInfo.serializer(), it)
                }
        },
        process = ::processProductInfo
    )
    /**
     * Maps each built DataTime key to the raw time string the API expects in the {time} slot of
     * tile URLs; it is replaced whole on every sequence update.
     */
    private var timeTokenMap: Map<Any?, String> = emptyMap()

    init {
        temporal.filter = filter
        // When the poller reports its data as stale, all sequences are cleared, and listeners are
        // told only if that actually changed something.
        disposables += poller.becameStale.subscribe {
            if (temporal.updateSequences(emptyList())) {
                changedSource.trigger(Unit)
            }
        }
        poller.start()
    }

    /**
     * Any option left null falls back to the same default the primary constructor uses.
     */
    constructor(
        productKey: String,
        apiKey: String,
        httpClient: HttpClient,
        options: SunFeatureSourceOptions
    ) : this(
        productKey = productKey,
        apiKey = apiKey,
        httpClient = httpClient,
        tileLimit = options.tileLimit ?: 100,
        pollingRate = options.pollingRate ?: TimeSpan(0L, 0L, 1L, 0L, 0L),
        declutterEnabled = options.declutterEnabled ?: true,
        validityPrecision = options.validityPrecision ?: TimeSpan(0L, 0L, 1L, 0L, 0L),
        endpoint = options.endpoint ?: "https://api.vendor.example/v2/vector-api",
        keyZoomLevelsOverride = options.keyZoomLevels,
        zoomRangeOverride = options.zoomRange,
        validityOverride = options.validity,
        slideSequence = options.slideSequence,
        id = options.id ?: nextId("sun-feature-source"),
        coroutineContext = options.coroutineContext,
        earliestValidity = options.earliestValidity,
        latestValidity = options.latestValidity,
        filter = options.filter
    )

    internal suspend fun downloadTile(
        tile: DataTile<Set<Feature>>,
        addOptions: (FeatureOptions, Map<String, Any?>, Map<String, Any?>) -> Boolean
    ): Set<FeatureSourceFeature>? {
        // A null URL means the tile's time has no token in timeTokenMap, so nothing is requested
        // and no result is returned.
        val url = createDataUrl(tile.time!!, tile) ?: return null
        val request = HttpRequest(HttpRequestOptions(url), httpClient.workDispatcher, httpClient.engine)
        val response = request.executeStreaming {
            // The whole body is read into memory before parsing, and the cancellation check lets
            // the parse stop early once the download coroutine is no longer active.
            parseGeoJson(
                it.readBytes().inputStream(),
                isCancelled = { !isActive },
                addOptions = addOptions
            ).getOrThrow()
        }
        return processDownloadResult(response, tile, url)
    }

    private fun processDownloadResult(
        response: HttpResult<Set<FeatureSourceFeature>>,
        tile: DataTile<Set<Feature>>,
        url: String
    ): Set<FeatureSourceFeature>? {
        // when picks the first matching branch, so invalid responses and IO failures get their own
        // log lines ahead of the general HttpFailure branch. Each failure path logs the URL with
        // the API key masked and fires failedSource.
        return when (response) {
            is HttpSuccess -> response.result
            is HttpInvalidResponse -> {
                Logger.w("SunFeatureSource", response.failure) {
                    "Failed to download tile, $tile, for $productKey, url: ${removeApiKey(url)}"
                }
                failedSource.trigger(response.failure)
                null
            }
            is HttpIoFailure -> {
                Logger.w("SunFeatureSource") {
                    "Failed to download tile, $tile, for $productKey, url: ${removeApiKey(url)}, cause: ${response.failure.message}"
                }
                failedSource.trigger(response.failure)
                null
            }
            is HttpFailure -> {
                val error = response.toException("Failed to download tile for $productKey, url: ${removeApiKey(url)}")
                Logger.w("SunFeatureSource") { error.message!! }
                failedSource.trigger(error)
                // A client error yields an empty set, so the tile counts as loaded with no
                // features. Other failures yield null, meaning no result.
                if (response.isClientError) emptySet() else null
            }
        }
    }

    /**
     * Returns false, after firing failedSource, when the product is missing, when the first info
     * lacks metadata, or when a time entry doesn't fit the time mode. Returns true once the info
     * has been applied.
     */
    internal fun processProductInfo(info: SunFeatureProductInfo): Boolean {
        val product = info.products[productKey]
        if (product == null) {
            val error = "$productKey not in list of products, ${info.products.keys}"
            Logger.w("SunFeatureSource") { error }
            failedSource.trigger(JsonException(error))
            return false
        }
        val metadata = product.meta
        // Later polls drop meta=true and may come without metadata, which is allowed only after
        // the source is ready. Before that, featuresUrl and the time mode would still be unset.
        if (metadata == null && !isReady) {
            val error = "Initial request for info for $productKey did not include metadata"
            failedSource.trigger(JsonException(error))
            Logger.w("SunFeatureSource") { error }
            return false
        }
        // Without fresh metadata, the mode stored by an earlier processMetadata call is used for
        // validation.
        val timeMode = metadata?.timeMode ?: sourceSupport.timeMode
        validateProduct(product, timeMode)?.let {
            failedSource.trigger(JsonException(it))
            Logger.w("SunFeatureSource") { it }
            return false
        }
        if (metadata != null) {
            processMetadata(metadata, info)
        }
        // The non-short-circuit or makes the sequence update and expired-cache removal run on
        // every poll, even the first. The first successful load always counts as a change.
        val sequencesUpdated = !isReady or updateSequences(product) or sourceSupport.removeExpiredFromCache()
        markReady()
        if (sequencesUpdated) {
            metaLastModified = currentTime
            changedSource.trigger(Unit)
        }
        return true
    }

    private fun updateSequences(product: SunFeatureProduct): Boolean {
        val times = product.time
        // Uses validity after processMetadata may have just set it, so the keys here match the
        // DataTimes the temporal hands out for tiles.
        timeTokenMap = times.associate { it.build(validity).toKey() to it.timeString }

        // Example: times built with runtimes R1, R1 and R2 group into two lists. Each becomes a
        // TimeSequence with its times newest first, and the sequences are ordered newest runtime
        // first.
        val timeSequences: Map<Instant?, List<DataTime>> = times
            .map { it.build(validity) }
            .groupBy { it.runtime }

        val sequences = timeSequences
            .map { (runtime, times) -> TimeSequence(runtime, times.sortedDescending()) }
            .sortedByDescending { it.runtime }

        return temporal.updateSequences(sequences).also {
            if (it) {
                // Cache entries are trimmed only when the temporal reports its sequences changed.
                sourceSupport.cleanupUnusedTimesFromCache()
            }
        }
    }

    val declutterEnabled: Boolean
        get() = sourceSupport.declutterEnabled

    override val removed: EventSource<Collection<FeatureSourceFeature>>
        get() = sourceSupport.removed

    override val currentSequence: TimeSequence?
        get() = temporal.currentSequence

    private fun validateProduct(
        product: SunFeatureProduct,
        mode: FeatureTimeMode
    ): String? {
        // Finds the first time entry whose kind contradicts the mode. Timed and mixed modes reject
        // range entries, and ranged mode rejects instant entries. A null result means every entry
        // is valid.
        return product.time.find {
            when (mode) {
                FeatureTimeMode.TIMED, FeatureTimeMode.MIXED -> it is SunFeatureDataTimeRangeProxy
                FeatureTimeMode.RANGED -> it is SunFeatureDataTimeInstantProxy
            }
        }?.let {
            "Invalid info for product, $productKey, ${it.timeString} in " +
                    "${product.time.joinToString { it.timeString }} is not valid for timeMode, $mode"
        }
    }

    private fun processMetadata(metadata: SunFeatureProductMetadata, info: SunFeatureProductInfo) {
        // A validity given at construction always wins over the product's default.
        temporal.validity = this.validityOverride ?: metadata.defaultValidity
        sourceSupport.timeMode = metadata.timeMode
        // Feature expiry is turned on only when the product's properties list expireTimeUTC.
        sourceSupport.featureExpiringEnabled = "expireTimeUTC" in metadata.properties
        sourceSupport.changePyramidPolicy(metadata.pyramid)
        sourceSupport.coverage = metadata.coverage
        metaUrl = metaUrl.replace("&meta=true", "")
        // Fills the template with the first advertised subdomain, the key and the product, then
        // appends the fixed 512 tile size and the declutter setting. The {x}, {y}, {lod} and
        // {time} slots are left for createDataUrl.
        featuresUrl = "https:${info.featuresUrl
            .replace("{subdomain}", info.subdomains.first())
            .replace("{apiKey}", apiKey)
            .replace("{productKey}", productKey)
        }&tile-size=512&declutter=$declutterEnabled"
        featureDetailsUrl = "https:${info.detailsUrl
            .replace("{subdomain}", info.subdomains.first())
            .replace("{apiKey}", apiKey)
            .replace("{productKey}", productKey)
        }"
    }

    override fun fetch(
        bounds: GeoBounds,
        zoom: Int,
        time: Instant,
        options: FeatureFetchOptions,
        onLoadingChanged: ((FetchProgress<Set<FeatureSourceFeature>>) -> Unit)?
    ): FetchProgress<Set<FeatureSourceFeature>>? {
        return sourceSupport.fetch(bounds, zoom, time, options, onLoadingChanged)
    }

    private fun removeApiKey(url: String): String {
        // Masks every occurrence of the API key so that logged URLs don't expose it.
        return url.replace(apiKey, "xxxx")
    }

    private fun createDataUrl(time: DataTime, tile: Tile): String? {
        // the lod (i.e. zoom index) used in the API starts with 1 instead of 0
        return timeTokenMap[time.toKey()]?.let { timeToken ->
            featuresUrl
                .replace("{x}", tile.x.toString())
                .replace("{y}", tile.y.toString())
                .replace("{lod}", (tile.z + 1).toString())
                .replace("{time}", timeToken)
        }
    }

    /**
     * The poller is activated after the base class and deactivated before it, so the two
     * transitions mirror each other.
     */
    override fun activate() {
        super.activate()
        poller.activate()
    }

    override fun deactivate() {
        poller.deactivate()
        super.deactivate()
    }

    /**
     * The poller is stopped and subscriptions dropped first. Cancelling the scope then ends any
     * in-flight downloads before the temporal and tile support are completed.
     */
    override fun dispose() {
        poller.dispose()
        disposables.dispose()
        scope.cancel()
        temporal.complete()
        sourceSupport.complete()
        super.dispose()
    }

    override val sequences: List<TimeSequence>
        get() = temporal.sequences
    override val validity: Validity
        get() = temporal.validity

    companion object
}
