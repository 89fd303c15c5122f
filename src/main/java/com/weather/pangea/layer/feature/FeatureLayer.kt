/*
 * Displays features from a single FeatureSource as map overlays. A PushLayerSupport fetch delegate
 * hands each fetched feature set to show or hide, and both route it through filter into
 * FeatureProcessPipeline. The pipeline applies the filterer, comparator, declutterer and optional
 * clusterer on a background context and passes the result to FeatureRenderer, whose overlays
 * ShapeLayer draws. The last set handed to filter is kept in currentFeatures, so viewport moves
 * and setting changes re-run the pipeline without refetching. Subscriptions to those settings are
 * made in attach and cleared in removeFromMap, so setting changes only act on the display while
 * the layer is attached.
 */
package com.weather.pangea.layer.feature

import com.weather.pangea.core.ComparableRange
import com.weather.pangea.core.CompositeDisposable
import com.weather.pangea.core.DoubleRange
import com.weather.pangea.core.EventSource
import com.weather.pangea.core.Maybe
import com.weather.pangea.core.createEventSource
import com.weather.pangea.core.event
import com.weather.pangea.core.internal.Logger
import com.weather.pangea.core.merge
import com.weather.pangea.core.nextId
import com.weather.pangea.core.optionalEvent
import com.weather.pangea.data.Feature
import com.weather.pangea.data.FeatureClusterer
import com.weather.pangea.data.Temporal
import com.weather.pangea.geography.Declutterer
import com.weather.pangea.layer.Layer
import com.weather.pangea.layer.LayerSlot
import com.weather.pangea.layer.PushLayerSupport
import com.weather.pangea.layer.logText
import com.weather.pangea.layer.overlay.ShapeLayer
import com.weather.pangea.map.MapRegion
import com.weather.pangea.map.MapViewport
import com.weather.pangea.source.FetchProgress
import com.weather.pangea.source.feature.FeatureSource
import com.weather.pangea.visual.CircleScale
import com.weather.pangea.visual.ImageScale
import com.weather.pangea.visual.LineScale
import com.weather.pangea.visual.PolygonScale
import com.weather.pangea.visual.TextScale
import kotlin.coroutines.CoroutineContext
import kotlin.math.floor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.datetime.Instant

/**
 * Cluster, filter, declutter, deduping and blending parameters seed the observable properties
 * below; the rest go to ShapeLayer, the scope or the pipeline. The default comparator orders
 * features by weight, highest first.
 */
public class FeatureLayer(
    public val source: FeatureSource,
    featureStyler: FeatureStyler = DefaultFeatureStyler,
    filterer: FeatureFilterer? = null,

    private val featureComparator: Comparator<Feature>? = compareBy<Feature> { it.weight }.reversed(),

    declutterer: Declutterer? = null,

    clusterEnabled: Boolean = false,
    clusterSpread: Double = 50.0,
    clusterStyler: ClusterStyler = DefaultClusterStyler,
    clusterMinimumPoints: Int = 2,
    clusterMaximumZoomLevel: Int = 25,

    pipelineBatchSize: Int = 200,

    dedupingEnabled: Boolean = true,
    blendingEnabled: Boolean = true,

    id: String = nextId("feature-layer"),
    opacity: Double = 1.0,
    zoomRange: DoubleRange = Layer.DEFAULT_ZOOM_RANGE,
    timeRange: ComparableRange<Instant> = Layer.DEFAULT_TIME_RANGE,
    slidingEnabled: Boolean = true,
    backgroundContext: CoroutineContext = Dispatchers.Default,
    coroutineContext: CoroutineContext = Dispatchers.Main,
    animate: Boolean = true,
    fadeIn: DoubleRange? = null,
    fadeOut: DoubleRange? = null,
    slot: LayerSlot = LayerSlot.TOP,
    circleScale: CircleScale = CircleScale.DEFAULT,
    lineScale: LineScale = LineScale.DEFAULT,
    imageScale: ImageScale = ImageScale.DEFAULT,
    textScale: TextScale = TextScale.DEFAULT,
    polygonScale: PolygonScale = PolygonScale.DEFAULT,
) : ShapeLayer(
    id = id,
    opacity = opacity,
    zoomRange = zoomRange,
    timeRange = timeRange,
    slidingEnabled = slidingEnabled,
    animate = animate,
    fadeIn = fadeIn,
    fadeOut = fadeOut,
    slot = slot,
    circleScale = circleScale,
    lineScale = lineScale,
    imageScale = imageScale,
    textScale = textScale,
    polygonScale = polygonScale
) {

    // Builds the layer from an options object, using the default stylers, a generated id and
    // Dispatchers.Default where options give null. pipelineBatchSize is not taken from options, so
    // the default of 200 applies.
    public constructor(
        source: FeatureSource,
        options: FeatureLayerOptions
    ) : this(
        source = source,
        featureStyler = options.featureStyler ?: DefaultFeatureStyler,
        filterer = options.featureFilterer,
        featureComparator = options.featureComparator,
        declutterer = options.featureDeclutterer,
        clusterEnabled = options.clusterEnabled,
        clusterSpread = options.clusterSpread,
        clusterStyler = options.clusterStyler ?: DefaultClusterStyler,
        clusterMinimumPoints = options.clusterMinimumPoints,
        clusterMaximumZoomLevel = options.clusterMaximumZoomLevel,

        dedupingEnabled = options.dedupingEnabled,
        blendingEnabled = options.blendingEnabled,

        id = options.id ?: nextId("feature-layer"),
        opacity = options.opacity,
        zoomRange = options.zoomRange,
        timeRange = options.timeRange,
        slidingEnabled = options.slidingEnabled,
        backgroundContext = options.backgroundContext ?: Dispatchers.Default,
        coroutineContext = options.coroutineContext,
        animate = options.isAnimate,
        fadeIn = options.fadeIn,
        fadeOut = options.fadeOut,
        slot = options.slot,
        circleScale = options.circleScale,
        lineScale = options.lineScale,
        imageScale = options.imageScale,
        textScale = options.textScale,
        polygonScale = options.polygonScale
    )

    // With SupervisorJob, a failing child coroutine does not cancel the others started through
    // this scope by the renderer, pipeline and push support.
    private val scope = CoroutineScope(SupervisorJob() + coroutineContext)

    // Last set passed to filter; re-filtered on moves and setting changes, and reset to empty by
    // hide.
    private var currentFeatures = setOf<Feature>()
    // The adapter is passed as a lambda, so the renderer reads it when needed rather than at
    // construction.
    private val renderer = FeatureRenderer(
        featureStyler,
        clusterStyler,
        scope,
        id,
        { adapter }
    )
    // Holds the source removal subscription, while updateDisposables holds the setting and
    // source-change ones; both are cleared in removeFromMap, refilled by the next attach and
    // disposed in dispose.
    private val cacheDisposables = CompositeDisposable()
    private var updateDisposables = CompositeDisposable()
    // Set by show and reset by hide, so repeated hide calls do nothing once the display is already
    // empty.
    private var displayIsShowing = false

    // Each setting pairs a private event source, a public read-only stream and a delegated
    // property that emits through the source when set.
    private val featureFiltererSource = createEventSource<Maybe<FeatureFilterer>>()
    public val featureFiltererChanged: EventSource<Maybe<FeatureFilterer>> = featureFiltererSource
    public var featureFilterer: FeatureFilterer? by optionalEvent(featureFiltererSource, filterer)

    private val clusterEnabledSource = createEventSource<Boolean>()
    public val clusterEnabledChanged: EventSource<Boolean> = clusterEnabledSource
    public var clusterEnabled: Boolean by event(clusterEnabledSource, clusterEnabled)
    private val clusterSpreadSource = createEventSource<Double>()
    public val clusterSpreadChanged: EventSource<Double> = clusterSpreadSource
    // A negative spread fails the require check with IllegalArgumentException.
    public var clusterSpread: Double by event(clusterSpreadSource, clusterSpread) { value ->
        require(value >= 0.0) { "clusterSpread cannot be negative." }
    }
    private val clusterMinimumPointsSource = createEventSource<Int>()
    public val clusterMinimumPointsChanged: EventSource<Int> = clusterMinimumPointsSource
    public var clusterMinimumPoints: Int by event(clusterMinimumPointsSource, clusterMinimumPoints)
    private val clusterMaximumZoomLevelSource = createEventSource<Int>()
    public val clusterMaximumZoomLevelChanged: EventSource<Int> = clusterMaximumZoomLevelSource
    public var clusterMaximumZoomLevel: Int by event(clusterMaximumZoomLevelSource, clusterMaximumZoomLevel)

    private val declutterSource = createEventSource<Maybe<Declutterer>>()
    public val featureDeclutterChanged: EventSource<Maybe<Declutterer>> = declutterSource
    public var featureDeclutterer: Declutterer? by optionalEvent(declutterSource, declutterer)

    private val dedupingEnabledSource = createEventSource<Boolean>()
    public val dedupingEnabledChanged: EventSource<Boolean> = dedupingEnabledSource
    public var dedupingEnabled: Boolean by event(dedupingEnabledSource, dedupingEnabled)

    private val blendingEnabledSource = createEventSource<Boolean>()
    public val blendingEnabledChanged: EventSource<Boolean> = blendingEnabledSource
    public var blendingEnabled: Boolean by event(blendingEnabledSource, blendingEnabled)

    // Exposes the single backing source as a one-element list.
    public val sources: List<FeatureSource> = listOf(source)

    // Pipeline results go straight to the renderer as features plus clusters.
    private val pipeline: FeatureProcessPipeline
        = FeatureProcessPipeline(scope, pipelineBatchSize, backgroundContext, id) { features, clusters ->
            renderer.updateOverlays(features, clusters)
        }

    // The delegate's properties read the layer's time, preload, deduping and blending state on
    // every access. The failure callback clears the layer's failure on null and marks it
    // otherwise.
    private val pushSupport = PushLayerSupport(
        layer = object : AbstractPushFeatureDelegate(source, this) {
            // A null set hides everything; any non-null set, even an empty one, is shown and
            // filtered.
            override fun render(data: Set<Feature>?, viewport: MapViewport) {
                if (data == null) {
                    Logger.verbose {
                        "$id: Hiding all features"
                    }
                    hide(viewport)
                } else {
                    show(data, viewport)
                }
            }

            override val id: String
                get() = this@FeatureLayer.id

            override val displayTime: Instant?
                get() = this@FeatureLayer.displayTime

            override val preloadTime: Instant?
                get() = this@FeatureLayer.preloadTime

            override val prefetchTime: Instant?
                get() = this@FeatureLayer.prefetchTime

            override val isPreloading: Boolean
                get() = this@FeatureLayer.isPreloading

            override val dedupingEnabled: Boolean
                get() = this@FeatureLayer.dedupingEnabled

            override val blendingEnabled: Boolean
                get() = this@FeatureLayer.blendingEnabled

            override val tag: String = "FeatureLayer"

            override fun setLoading(loading: Boolean) {
                setLoadingState(loading)
            }

            // Builds log text such as "[requested: 3, cached: 1, completed: 2, pending: 0, failed:
            // 0] with 120 features".
            override fun describeProgress(progress: FetchProgress<Set<Feature>>): String {
                return "[requested: ${progress.requested}, " +
                        "cached: ${progress.cached}, " +
                        "completed: ${progress.completed}, " +
                        "pending: ${progress.pending}, " +
                        "failed: ${progress.failed}] " +
                        "with ${progress.result.size} features"
            }
        },
        scope = scope,
        failureCallback = { if (it == null) clearFailure() else markFailure(it) }
    )

    // Null while clustering is off. Because a FeatureClusterer is built with a fixed spread, it is
    // replaced whenever clusterEnabled or clusterSpread changes while attached.
    private var clusterer: FeatureClusterer?

    init {
        // Inside this init block, clusterEnabled and clusterSpread refer to the constructor
        // parameters; they hold the same values the properties start with.
        clusterer = if (clusterEnabled) {
            FeatureClusterer(clusterSpread)
        } else {
            null
        }
    }

    // Overlays drawn by ShapeLayer come from the renderer, so they change when the pipeline
    // delivers or the renderer is cleared or restyled.
    protected override val currentOverlays
        get() = renderer.currentOverlays

    // Marks the display as showing before filtering the data for the map's current region.
    private fun show(
        data: Set<Feature>,
        map: MapViewport,
    ) {
        Logger.verbose {
            "$id: Showing ${data.size} before filtering"
        }
        displayIsShowing = true
        filter(data, map.region)
    }

    // Nothing is fetched until the layer has a map, a ready source and is active. While preloading
    // with a display time set, the retained currentFeatures are shown and filtered again after the
    // push update.
    protected open override fun doUpdate() {
        super.doUpdate()
        val map = map ?: return
        if (!source.isReady || !isActive) {
            Logger.debug {
                "$id: Skipping update due to source ready ${source.isReady} or layer active $isActive"
            }
            return
        }
        pushSupport.doUpdate(map)
        if (isPreloading && displayTime != null) {
            show(currentFeatures, map)
        }
    }

    // The renderer gets the region before super.attach runs. Deduping and blending changes request
    // a full update because the push delegate reads them. Filter, cluster and declutter changes
    // only re-run the pipeline on currentFeatures.
    protected open override fun attach(map: MapViewport) {
        renderer.changeRegion(map.region)
        super.attach(map)
        // Features removed from the source are dropped from the renderer directly, without a
        // re-filter.
        cacheDisposables += source.removed.subscribe { removed ->
            removed.forEach {
                renderer.removeFeature(it)
            }
        }
        updateDisposables += dedupingEnabledChanged.subscribe {
            update()
        }
        updateDisposables += blendingEnabledChanged.subscribe {
            update()
        }
        updateDisposables += featureFiltererChanged.subscribe {
            filter(currentFeatures, map.region)
        }
        // The lambda parameter shadows the property. A newly built clusterer uses the current
        // clusterSpread.
        updateDisposables += clusterEnabledChanged.subscribe { clusterEnabled ->
            clusterer = if (clusterEnabled) {
                FeatureClusterer(clusterSpread)
            } else {
                null
            }
            filter(currentFeatures, map.region)
        }
        // A spread change while clustering is off is only stored; enabling clustering later reads
        // it.
        updateDisposables += clusterSpreadChanged.subscribe { clusterSpread ->
            if (clusterEnabled) {
                clusterer = FeatureClusterer(clusterSpread)
                filter(currentFeatures, map.region)
            }
        }
        // All three values are read each time filter runs, so a single re-filter covers any of
        // them.
        updateDisposables += merge(
            clusterMinimumPointsChanged,
            clusterMaximumZoomLevelChanged,
            featureDeclutterChanged
        ).subscribe {
            filter(currentFeatures, map.region)
        }
        // Logs the source's runtime and valid times when it is Temporal, then requests a full
        // update so push support fetches against the changed source.
        updateDisposables += source.changed.subscribe {
            Logger.debug {
                "$id: " + when (val source = source) {
                    is Temporal -> buildString {
                        append("Source at runtime: ")
                        append(source.currentSequence?.runtime)
                        append(" has times for ")
                        append(source.currentSequence?.times.orEmpty().joinToString {
                            "${it.logText} valid from ${it.validRange.start} to ${it.validRange.endInclusive}"
                        })
                    }
                    else -> "Non temporal source updated"
                }
            }
            update()
        }
    }

    // Stores data as currentFeatures, then passes the current settings to the pipeline. Clustering
    // applies only when the floored zoom is at or below clusterMaximumZoomLevel. With a maximum of
    // 14, zoom 14.7 floors to 14 and is clustered, while 15.2 floors to 15 and passes a null
    // clusterer.
    private fun filter(
        data: Set<Feature>,
        region: MapRegion
    ) {
        currentFeatures = data
        val zoom = floor(region.zoomLevel)
        pipeline.filter(
            features = data,
            region = region,
            filterer = featureFilterer,
            comparator = featureComparator,
            declutterer = featureDeclutterer,
            clusterer = clusterer.takeIf { zoom <= clusterMaximumZoomLevel },
            clusterMinimumPoints = clusterMinimumPoints
        )
    }

    // The containers are cleared rather than disposed, so the next attach can add to them again.
    protected open override fun removeFromMap() {
        updateDisposables.clear()
        cacheDisposables.clear()
        super.removeFromMap()
    }

    // Requires an attached map and throws NullPointerException otherwise. The renderer learns the
    // new region before super.onMoved and the re-filter; processRegionChange runs after the new
    // filter has been requested.
    protected open override fun onMoved() {
        val map = map!!
        val region = map.region
        renderer.changeRegion(region)
        super.onMoved()
        filter(currentFeatures, region)
        renderer.processRegionChange()
    }

    // Uses the same map, ready and active checks as doUpdate before asking push support to
    // prefetch.
    protected open override fun prefetch() {
        super.prefetch()
        val map = map ?: return
        if (!source.isReady || !isActive) {
            return
        }
        pushSupport.prefetch(map)
    }

    // Acts only while displayed. It empties the retained features and sends that empty set through
    // the pipeline.
    private fun hide(map: MapViewport) {
        if (displayIsShowing) {
            displayIsShowing = false
            currentFeatures = setOf()
            filter(currentFeatures, map.region)
        }
    }

    // Clears the renderer and then restyles it; currentFeatures and the pipeline are left
    // untouched.
    public fun restyle() {
        renderer.clear()
        renderer.restyle()
    }

    // The early return keeps a repeat activation from requesting another update.
    public override fun activate() {
        if (isActive) return
        super.activate()
        update()
    }

    // Push support is deactivated before the base layer.
    public override fun deactivate() {
        pushSupport.deactivate()
        super.deactivate()
    }

    // Completes the cluster and filterer event sources, disposes the renderer and both
    // subscription containers, then disposes the base layer last.
    override fun dispose() {
        featureFiltererSource.complete()
        clusterEnabledSource.complete()
        clusterSpreadSource.complete()
        clusterMinimumPointsSource.complete()
        clusterMaximumZoomLevelSource.complete()
        renderer.dispose()
        updateDisposables.dispose()
        cacheDisposables.dispose()
        super.dispose()
    }

    public companion object
}
