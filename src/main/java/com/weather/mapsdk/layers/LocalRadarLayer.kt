/*
 * Shows one local radar site on the map and drives the shared viewport animator from its frame
 * times. The map content is a raster layer of the site's observed frames, an icon marker at the
 * site, and a sweeping-arm image that turns while the site is active. setupLayer builds the
 * sources and layers, and init then binds them to a MapboxViewport, which everything touching the
 * animator or images needs first. Each change to the local or national sources calls
 * configureAnimator. It builds one of three timelines off the main thread and passes it to
 * updateUIAndCallback, which rewrites the storyboard and playhead and calls attach. attach turns
 * animator events into AnimatorInfo state, and stateChange forwards that state to the parent layer
 * and sets the national layer's opacity; isActive switches between the local and national views,
 * and clear cancels pending work and disposes the subscriptions.
 */
package com.weather.mapsdk.layers

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import com.weather.mapsdk.R
import com.weather.mapsdk.TWCMapSDK
import com.weather.mapsdk.container.AnimatorData
import com.weather.mapsdk.container.AnimatorInfo
import com.weather.mapsdk.enums.AnimatorInfoStateSourceType
import com.weather.mapsdk.enums.SweepArmImageType
import com.weather.mapsdk.enums.TWCLogLevel
import com.weather.mapsdk.enums.TWCMapSDKRasterLayerType
import com.weather.mapsdk.enums.TWCOptions
import com.weather.mapsdk.exception.TWCMapException
import com.weather.mapsdk.models.radar.LocalRadarData
import com.weather.mapsdk.props.MapOptions
import com.weather.mapsdk.utils.dataServerUrl
import com.weather.pangea.core.ComparableRange
import com.weather.pangea.core.CompositeDisposable
import com.weather.pangea.core.Disposable
import com.weather.pangea.core.EventSource
import com.weather.pangea.core.Round
import com.weather.pangea.core.createEventSource
import com.weather.pangea.core.event
import com.weather.pangea.data.DataTime
import com.weather.pangea.data.DataTimeInstant
import com.weather.pangea.data.PointFeature
import com.weather.pangea.data.Validity
import com.weather.pangea.geography.GeoPoint
import com.weather.pangea.geography.MercatorProjection
import com.weather.pangea.geography.fromKilometers
import com.weather.pangea.layer.Layer
import com.weather.pangea.layer.overlay.OverlayLayer
import com.weather.pangea.layer.raster.RasterLayer
import com.weather.pangea.mapbox.MapboxViewport
import com.weather.pangea.overlay.ImageMarker
import com.weather.pangea.overlay.OverlayOptions
import com.weather.pangea.source.overlay.StaticOverlaySource
import com.weather.pangea.source.raster.SunRasterSource
import com.weather.pangea.source.raster.SunRasterSourceOptions
import com.weather.pangea.time.Animator
import com.weather.pangea.time.FrameSpan
import com.weather.pangea.time.TimeSpan
import com.weather.pangea.time.currentTime
import com.weather.pangea.transition.DoubleTransition
import com.weather.pangea.transition.KeyFrame
import com.weather.pangea.transition.Transition
import com.weather.pangea.visual.Anchor
import com.weather.pangea.visual.Image
import com.weather.pangea.visual.ImageStyle
import com.weather.pangea.visual.ImageStyleOptions
import java.text.DateFormat
import java.util.UUID
import kotlin.math.hypot
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.datetime.Instant

/**
 * Takes the site's data, an optional national radar layer whose future frames can follow the local
 * loop, and an optional arm image type; without that type the white sweep arm drawable is decoded
 * instead.
 */
public class LocalRadarLayer(
    private val context: Context,
    public val localRadar: LocalRadarData,
    public val nRadar: TWCMapSDKRasterLayer?,
    private val sweepArmImageType: SweepArmImageType?
) : TWCMapSDKLayer() {

    /**
     * A timeline built by the handle methods. startTime becomes the animator's start, and the
     * playhead moves to the frame nearest currTime. storyBoard lists the segments in play order,
     * and the two lists carry epoch milliseconds of the observed and future frames for the
     * parent's callback.
     */
    data class AnimationConfig(
        val startTime: Instant?,
        val currTime: Instant?,
        val storyBoard: List<FrameSpan>,
        val observedForCallback: List<Long>,
        val futureForCallback: List<Long>
    )

    companion object

    /**
     * Set by init; configureAnimator, stateChange's listener and the sweep-arm code all read it,
     * so they need init to have run first.
     */
    internal lateinit var mapboxViewport: MapboxViewport
    private var animator: Animator? = null
    /**
     * Switching on starts or resumes the arm, lets the first observed source load its times and
     * hides the national layer. Switching off hides the arm, filters every time out of that source
     * and gives the national layer this layer's opacity again.
     */
    internal var isActive: Boolean = false
        set(value) {
            field = value
            if (value) {
                rotateSweepingArm()
                // Before setupLayer runs, there is no source to change. After it, timeRangeFilter
                // is the pass-through, so the local frames come back.
                observedSources.firstOrNull()?.let { it.filter = timeRangeFilter }
                nRadar?.let {
                    it.opacity = 0.0
                }
            } else {
                hideSweepingArm()
                observedSources.firstOrNull()?.let { it.filter = emptyTimesFilter }
                nRadar?.let { it.opacity = opacity }
            }
        }

    /**
     * stateChanged exposes this source read-only, and state below is bound to it through the event
     * delegate, starting from an empty AnimatorInfo; stateChange subscribes to it.
     */
    private val stateSource = createEventSource<AnimatorInfo>()
    private var state: AnimatorInfo by event(stateSource, AnimatorInfo())
    internal val stateChanged: EventSource<AnimatorInfo>
        get() = stateSource
    private var frameChangedListener: Disposable? = null
    /**
     * Holds both the animator subscriptions made in attach and the stateChanged subscription from
     * stateChange, so clearing or disposing it drops both kinds together.
     */
    private val animatorListeners = CompositeDisposable()

    /**
     * The Main dispatcher lets configureAnimator touch the animator and layers directly;
     * SupervisorJob keeps one failed launch from cancelling the other jobs in the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var zoomObserver: Disposable? = null
    private var radarImageMarker: ImageMarker? = null
    /**
     * A random UUID gives each instance its own overlay source id, so two sites never share a
     * source id.
     */
    private val radarMarkerOverlaySource = StaticOverlaySource(UUID.randomUUID().toString())
    /**
     * Only its observedMinutes is read, as the backward validity of the local source built in
     * setupLayer.
     */
    private val radarObservedLooping = TWCLooping(120, 0, 300, 0)
    private var timesChangedObserver: Disposable? = null
    private val nationalTimesChangedObservers = CompositeDisposable()

    /**
     * Filled by setupLayer together with observedLayers; finishedLoadingTimes needs both to be
     * non-empty before any local timeline is built.
     */
    private val observedSources: MutableList<SunRasterSource> = mutableListOf()
    private val observedLayers: MutableList<Layer> = mutableListOf()
    /**
     * Starts out dropping every time. setupLayer hands this version to the source and then
     * replaces the field with a pass-through that the isActive setter installs later, so the local
     * source loads no times until the site is shown.
     */
    private var timeRangeFilter: (List<DataTime>) -> List<DataTime> = { times -> times.filter { false } }

    /**
     * Drops every time; the isActive setter installs it when the site is switched off, so the
     * local source keeps no frames while hidden.
     */
    private var emptyTimesFilter: (List<DataTime>) -> List<DataTime> = { times -> times.filter { false } }
    /**
     * Decoded once at construction; its pixel width is the base length that scaleSweepArmLength
     * divides by.
     */
    private val sweepingArmImage: Bitmap = if (sweepArmImageType != null) {
        BitmapFactory.decodeResource(context.resources, sweepArmImageType.resourceId)
    } else {
        BitmapFactory.decodeResource(context.resources, R.drawable.local_radar_sweep_arm_white)
    }

    private val sweepArmOverlaySource = StaticOverlaySource(UUID.randomUUID().toString())
    private var sweepArmMarker: ImageMarker? = null
    private var transition: Transition? = null
    /**
     * Image scale of the arm, recomputed by scaleSweepArmLength on each zoom and read by every
     * style built for the arm.
     */
    private var currentScale = 1.0
    /**
     * Seconds for one full 360-degree turn of the arm in rotateSweepingArm.
     */
    private var sweepArmSeconds: Long = 10L

    /**
     * Called again by updateUIAndCallback for each new timeline. It fixes the animator's rates,
     * writes a full state snapshot, then subscribes so each animator event patches only its own
     * fields of state.
     */
    internal fun attach(animator: Animator, dateFormat: DateFormat) {
        this.animator = animator
        // The listeners of an earlier attach go, so each event updates the state once.
        animatorListeners.clear()
        // stateChange must come after the clear, because its subscription also lives in
        // animatorListeners and would otherwise be dropped; it also comes before the snapshot
        // below so the snapshot reaches the parent layer.
        stateChange()
        // Playback steps every 150 ms. An existing dwell rate is kept, and only a missing one
        // falls back to 150 ms.
        animator.playRate = TimeSpan(milliseconds = 150L)
        animator.dwellRate =
            TimeSpan(milliseconds = animator.dwellRate?.totalMilliseconds?.toLong() ?: 150L) // 150ms is the default
        // In the snapshot below, frameCount is the animator length minus the frames of segment 1,
        // the gap, and minus nothing when the storyboard has a single segment.
        animator.slidingEnabled = false

        // update state
        state = state.copy(
            time = dateFormat.format(animator.time.toEpochMilliseconds()),
            timeMillis = animator.time.toEpochMilliseconds(),
            frameNumber = calculateDisplayFrame(
                animator.playhead.frame,
                animator.storyBoard
            ),
            frameCount = animator.length - (animator.storyBoard.getOrNull(1)?.frames
                ?: 0),
            progress = frameToProgress(
                frame = animator.playhead.frame,
                storyBoard = animator.storyBoard
            ),
            sourceType = AnimatorInfoStateSourceType.ATTACH
        )
        // add listeners that update the state
        animatorListeners += animator.timeChanged.subscribe {
            // Time events update only the time fields; frame number and progress are left for
            // frame events.
            state = state.copy(
                time = dateFormat.format(it.time.toEpochMilliseconds()),
                timeMillis = it.time.toEpochMilliseconds(),
                sourceType = AnimatorInfoStateSourceType.TIME_CHANGED
            )
        }

        animatorListeners += animator.frameChanged.subscribe {
            // Frame events recompute the display number and progress from the current storyboard,
            // so both follow any storyboard swap.
            state = state.copy(
                time = dateFormat.format(animator.time.toEpochMilliseconds()),
                timeMillis = animator.time.toEpochMilliseconds(),
                frameNumber = calculateDisplayFrame(
                    frame = it,
                    storyBoard = animator.storyBoard
                ),
                progress = frameToProgress(
                    frame = it,
                    storyBoard = animator.storyBoard
                ),
                sourceType = AnimatorInfoStateSourceType.FRAME_CHANGED
            )
        }

        animatorListeners += animator.playhead.lengthChanged.subscribe {
            // Same subtraction as the snapshot, so a length change keeps frameCount free of the
            // gap's frames.
            state = state.copy(
                frameCount = it - (animator.storyBoard.getOrNull(1)?.frames
                    ?: 0),
                sourceType = AnimatorInfoStateSourceType.LENGTH_CHANGED
            )
        }

        // A null dwell rate leaves state unchanged. A non-null one is stored in milliseconds and
        // tagged EMPTY, since there is no dwell-specific source type.
        animatorListeners += animator.dwellRateChanged.subscribe { timeSpan ->
            timeSpan.value?.let {
                state = state.copy(
                    dwellMillis = it.inWholeMilliseconds,
                    sourceType = AnimatorInfoStateSourceType.EMPTY
                )
            }
        }

        animatorListeners += animator.started.subscribe {
            // isPlaying mirrors the start and stop events, and the check at the end of attach
            // reads it on the next call.
            state = state.copy(
                isPlaying = true,
                sourceType = AnimatorInfoStateSourceType.STARTED
            )
        }

        animatorListeners += animator.stopped.subscribe {
            state = state.copy(
                isPlaying = false,
                sourceType = AnimatorInfoStateSourceType.STOPPED
            )
        }

        // start animation if state was playing when attached
        if (state.isPlaying) {
            // Because updateUIAndCallback calls attach after every rebuild, a loop that was
            // playing keeps playing on the new storyboard.
            animator.play()
        }
    }

    /**
     * Turns a 1-based frame into 0..1 progress by walking the segments until the frame falls
     * inside one. A frame beyond the last segment returns 0. For a local-only storyboard of 12
     * frames, frame 12 gives 11/11 = 1.
     */
    private fun frameToProgress(frame: Int, storyBoard: List<FrameSpan>): Float {
        // A local-only storyboard runs over the whole 0..1 range; the others are observed, gap,
        // future (and, for national radar alone, a trailing gap).
        if (storyBoard.size == 1) return (frame - 1) / (storyBoard[0].frames - 1).coerceAtLeast(1).toFloat()
        // segments is the running end of the frames walked so far. originalIndex is the frame's
        // offset from the start of the current segment, taken before that segment's frames are
        // added.
        var segments = 0
        storyBoard.forEachIndexed { index, value ->
            val originalIndex = frame - segments
            segments += value.frames
            if (frame <= segments) {
                return when (index) {
                    0 -> {
                        // Observed frames map onto 0..0.5. With 10 observed frames, frame 10 gives
                        // (10-1)/9/2 = 0.5. A one-frame segment stays at 0.
                        val segmentCount = (value.frames - 1).coerceAtLeast(1)
                        (originalIndex - 1) / segmentCount.toFloat() / 2f
                    }

                    // Future frames map onto 0.5..1. With 6 future frames, offset 3 gives 0.5 +
                    // 3/6/2 = 0.75. They follow the gap, or the empty span after it that the
                    // raster layer's combined storyboard has.
                    2, 3 -> {
                        // The offset is 1-based, so the last future frame reaches exactly 1: after
                        // 10 observed frames and an empty gap, frame 16 of 6 future frames gives
                        // 0.5 + 6/6/2.
                        0.5f + ((originalIndex).toFloat() / value.frames.toFloat() / 2f)
                    }

                    else -> {
                        // Frames inside the zero-length gap stay at the midpoint 0.5.
                        0.5f
                    }
                }
            }
        }
        return 0f
    }

    /**
     * Only four-segment storyboards, the national-only timeline, are remapped; any other
     * storyboard returns the frame unchanged. Observed frames keep their number, a frame inside
     * segment 1 is pulled back to the last observed frame, and later frames drop by segment 1's
     * frame count. With segments of 10, 2, 6 and 0 frames, frame 11 becomes 10 and frame 15
     * becomes 13.
     */
    private fun calculateDisplayFrame(frame: Int, storyBoard: List<FrameSpan>): Int {
        if (storyBoard.size != 4) return frame
        var newFrame = frame
        var frameSum = 0
        storyBoard.forEachIndexed { index, value ->
            val originalIndex = newFrame - frameSum
            frameSum += value.frames
            if (newFrame <= frameSum) {
                newFrame = when (index) {
                    0 -> newFrame
                    1 -> newFrame - originalIndex
                    else -> newFrame - storyBoard[1].frames
                }
                return newFrame
            }
        }
        return newFrame
    }

    /**
     * Order matters here: the arm marker must exist before hideSweepingArm can restyle it. The arm
     * starts hidden until isActive turns it on, and the zoom and frame observers are added last.
     */
    internal fun init(mapboxViewport: MapboxViewport) {
        this.mapboxViewport = mapboxViewport
        initLocalRadarIconImage()
        initSweepArm()
        hideSweepingArm()
        scaleSweepArmLength(localRadar, mapboxViewport.zoomLevel)
        setZoomObserver()
        handleFrameChange()
    }

    /**
     * Builds the local raster source and layer plus the arm and icon overlay layers. Throws
     * TWCMapException when the SDK is not authenticated or the map options carry no SUN API key.
     */
    override fun setupLayer(): List<Layer> {
        if (!TWCMapSDK.isAuthenticated()) {
            throw TWCMapException("MapSDK is not authenticated.")
        }

        val apiKey = (TWCMapSDK.optionsHolder.get(TWCOptions.MapOptions) as MapOptions).sunApiKey
            ?: throw TWCMapException("Missing required SUN API KEY to add or remove layers.")

        val layerId = localRadar.layerId

        val sunOptions = SunRasterSourceOptions().apply {
            id = layerId
            // Backward validity comes from radarObservedLooping.observedMinutes, and forward
            // validity is an empty span.
            validity = Validity(
                backward = TimeSpan(0L, 0L, radarObservedLooping.observedMinutes.toLong(), 0L, 0L),
                forward = TimeSpan(0L, 0L, 0L, 0L, 0L)
            )
            // The endpoint is overridden only when dataServerUrl returns a value; otherwise the
            // default in the options is used.
            dataServerUrl("/v3/TileServer")?.let { endpoint = it }
        }

        val source = SunRasterSource(
            layerId,
            "priradSiteRadarRefl",
            apiKey,
            TWCMapSDK.httpClient,
            sunOptions
        )

        observedSources.add(source)
        val layer = RasterLayer(source = source).apply {
            slidingEnabled = false
        }

        // The source first gets the current filter, which drops every time, so nothing loads
        // before isActive is set.
        source.filter = timeRangeFilter
        timeRangeFilter = { times -> times } // from now on, let all times through

        // Each change to the local source's times rebuilds the animator timeline.
        timesChangedObserver = source.changed.subscribe {
            configureAnimator()
        }

        // National radar source changes also rebuild it, since its future times join the
        // storyboard. clear disposes these subscriptions.
        nRadar?.pangeaSources?.forEach { nationalTimesChangedObservers += it.changed.subscribe { configureAnimator() } }

        // The raster layer goes into the base lists for the map. It also goes into observedLayers,
        // which the loading check and the time-range clipping read.
        pangeaSources.add(source)
        pangeaLayers.add(layer)
        observedLayers.add(layer)

        // Layers are appended in the order raster, sweep arm, then site icon.
        val sweepArmOverlayLayer = OverlayLayer(source = sweepArmOverlaySource)
        pangeaLayers.add(sweepArmOverlayLayer)

        val localRadarMarkerLayer = OverlayLayer(source = radarMarkerOverlaySource)
        pangeaLayers.add(localRadarMarkerLayer)

        return pangeaLayers
    }

    /**
     * Adds the site icon only when the icon for the current online state is non-null. The image is
     * registered under the site's layerId, the same key the style refers to. The point feature
     * carries the LocalRadarData under the key LocalRadarLayer.
     */
    private fun initLocalRadarIconImage() {
        val coordinates = GeoPoint(
            longitude = localRadar.longitude,
            latitude = localRadar.latitude
        )

        val icon = if (localRadar.isOnline) {
            localRadar.onlineIcon
        } else {
            localRadar.offlineIcon
        }

        if (icon != null) {
            val sourceOptions = ImageStyleOptions().withSource(source = localRadar.layerId)
            val style = ImageStyle(sourceOptions)
            val options = OverlayOptions().withStyle(style = style)
            this.radarImageMarker = ImageMarker(coordinates = coordinates, options = options)
            val feature = PointFeature(
                coordinates = coordinates,
                properties = mapOf("LocalRadarLayer" to localRadar)
            )
            radarImageMarker?.feature = feature

            mapboxViewport.images.add(
                localRadar.layerId,
                Image(icon)
            )
            radarImageMarker?.let { radarMarkerOverlaySource.add(it) }
        }
    }

    private fun setZoomObserver() {
        // Only currentScale changes on zoom; the new size reaches the arm on the next transition
        // tick or the next restyle.
        zoomObserver = mapboxViewport.zoomed.subscribe {
            scaleSweepArmLength(localRadar, mapboxViewport.zoomLevel)
        }
    }

    private fun handleFrameChange() {
        // Hides the arm on every frame while the viewport animator plays. When a frame change
        // arrives with playback stopped and no parent layer, the arm is shown again at its last
        // angle and the turn resumes.
        frameChangedListener = mapboxViewport.animator.frameChanged.subscribe {
            if (mapboxViewport.animator.isPlaying) {
                hideSweepingArm()
            } else {
                Log.e("LocalRadar-FrameChange", "true")
                if (parentLayer == null) {
                    val style = ImageStyleOptions()
                        .withSource("SweepingArmImage${localRadar.siteId}")
                        .withAnchor(Anchor.BOTTOM_LEFT)
                        .withScale(currentScale)
                        .withRotation((sweepArmMarker?.style as? ImageStyle)?.rotation ?: 0.0)
                        .withOpacity(1.0) // visibility adjustment

                    // The angle is read back from the current style, so showing the arm keeps it
                    // where it stopped.
                    sweepArmMarker?.style = ImageStyle(style)
                    transition?.resume()
                }
            }
        }
    }

    // MARK: Sweeping line
    private fun initSweepArm() {
        // The arm bitmap is registered under SweepingArmImage plus the site id. rotateSweepingArm,
        // hideSweepingArm and handleFrameChange all build their styles against that same key. The
        // bottom-left anchor puts that corner of the image on the site.
        val style = ImageStyleOptions()
            .withSource(source = "SweepingArmImage${localRadar.siteId}")
            .withAnchor(anchor = Anchor.BOTTOM_LEFT)
            .withScale(currentScale)
        val imageStyle = ImageStyle(style)

        mapboxViewport.images.add(
            "SweepingArmImage${localRadar.siteId}",
            Image(sweepingArmImage)
        )

        val coordinates = GeoPoint(
            longitude = localRadar.longitude,
            latitude = localRadar.latitude
        )
        sweepArmMarker = ImageMarker(
            coordinates = coordinates,
            options = OverlayOptions().withStyle(style = imageStyle)
        )
        sweepArmMarker?.let { sweepArmOverlaySource.add(it) }

        // The arm's overlay source joins the base source list here, while its layer was added in
        // setupLayer.
        pangeaSources.add(sweepArmOverlaySource)
    }

    /**
     * True only when setupLayer has added both a layer and a source and every observed source has
     * a current sequence with non-null times.
     */
    private fun finishedLoadingTimes(): Boolean {
        return if (observedLayers.isNotEmpty() && observedSources.isNotEmpty()) {
            observedSources.all { it.currentSequence?.times != null }
        } else {
            false
        }
    }

    /**
     * A single zero-frame span with empty callback lists. updateUIAndCallback ignores a config
     * whose lists are both empty, so returning this leaves the animator as it is.
     */
    private fun getEmptyAnimationConfig(): AnimationConfig {
        return AnimationConfig(
            startTime = null,
            currTime = null,
            storyBoard = listOf(FrameSpan(0, TimeSpan())),
            observedForCallback = emptyList(),
            futureForCallback = emptyList()
        )
    }

    /**
     * Builds a three-segment timeline: up to 24 local observed frames, a zero-frame gap, then
     * national future frames. Returns the empty config while times are loading or when no local
     * time exists.
     */
    private fun handleLocalRadarAndNationalRadar(clockTime: Instant): AnimationConfig {
        if (!finishedLoadingTimes())
            return getEmptyAnimationConfig()// Waiting for time to load
        // 1. aggregate times for observed, all local radars and local radar
        val observedTimes = observedSources
            .flatMap { it.currentSequence?.times?.map { it as? DataTimeInstant }?.mapNotNull { it?.instant } ?: emptyList() }
        val localRadarTimes = getLatest24EntryForObserved(observedTimes)

        if (localRadarTimes.isNotEmpty()) {
            // 2. calculate StoryBoard for observed times
            val localTimesCallback = localRadarTimes.map { it.toEpochMilliseconds() }
            val localRadarStoryBoard: FrameSpan = FrameSpan(
                frames = localRadarTimes.size,
                span = if (localRadarTimes.isNotEmpty()) {
                    TimeSpan(localRadarTimes.last() - localRadarTimes.first())
                } else {
                    TimeSpan()
                }
            )

            // 3. calculate possible narrow future times
            val futureLayers = nRadar?.pangeaLayers?.filter {
                TWCMapSDKRasterLayer.isFutureLayer(it.id)
            }
            val nationalRadarFutureLayer = futureLayers?.firstOrNull() as? RasterLayer

            val futureNationalRadarSource: SunRasterSource? =
                nationalRadarFutureLayer?.source as? SunRasterSource

            // Minutes times 60000.
            val predictedWindowMillis =
                TWCMapSDKRasterLayerType.Radar.looping().predictedMinutes.times(60000)

            // Future times come from the first national layer whose id isFutureLayer accepts; with
            // no such layer or SunRasterSource the list is empty and only local frames play.
            val times =
                futureNationalRadarSource?.currentSequence?.times?.map { it as? DataTimeInstant }?.mapNotNull { it?.instant }
                    ?: emptyList()

            // Keeps future times from clockTime up to the predicted window ahead: with
            // predictedMinutes of 60 and a clock of 12:00, times from 12:00 to 13:00 pass and
            // 11:55 or 13:05 do not.
            val isoPredictedFutureBoundary = times.filter {
                (it.toEpochMilliseconds() - clockTime.toEpochMilliseconds() <= predictedWindowMillis && it.toEpochMilliseconds() - clockTime.toEpochMilliseconds() >= 0)
            }.sorted() // sort times from earliest to latest

            val extractedFutureTimes = mutableListOf<Instant>()
            if (observedTimes.isEmpty()) {
                isoPredictedFutureBoundary.forEach {
                    if (it > Instant.DISTANT_PAST) {
                        extractedFutureTimes.add(it)
                    }
                }
            } else {
                // Each kept future time must lie after both the last element of observedTimes and
                // the clock time.
                isoPredictedFutureBoundary.forEach {
                    if (it > observedTimes.last() && it > clockTime) {
                        extractedFutureTimes.add(it)
                    }
                }
            }

            // Thins the future times so kept ones are at least one predicted step apart, in
            // milliseconds.
            val allowedPredictedTimes =
                filteredTimes(
                    times = extractedFutureTimes,
                    thresholdMillis = TWCMapSDKRasterLayerType.Radar.looping().predictedStepSizeSeconds * 1000
                )

            // A. Restrict observed results to < earliest predicted time
            // B. Restrict future to >= earliest predicted time
            val firstPredictedTime = allowedPredictedTimes.firstOrNull()
            // The national future layer shows from the first predicted time on, and the local
            // layer up to one millisecond before it, so the two never draw the same instant. With
            // no predicted time, neither range changes.
            if (firstPredictedTime != null) {
                nationalRadarFutureLayer?.timeRange =
                    ComparableRange(firstPredictedTime, Instant.DISTANT_FUTURE)
                val rasterLayer = observedLayers.firstOrNull() as RasterLayer?
                rasterLayer?.timeRange =
                    ComparableRange(Instant.DISTANT_PAST, firstPredictedTime - 1.milliseconds)
            }

            val nationalRadarTimesCallback = allowedPredictedTimes.map { it.toEpochMilliseconds() }
            val nationalRadarStoryBoard: FrameSpan =
                FrameSpan(
                    frames = allowedPredictedTimes.size,
                    span = if (allowedPredictedTimes.isNotEmpty()) {
                        TimeSpan(allowedPredictedTimes.last() - allowedPredictedTimes.first())
                    } else {
                        TimeSpan()
                    }
                )

            // 4. adjust pause between the groups
            val animationStartGap: TimeSpan = if (localRadarTimes.isNotEmpty() && allowedPredictedTimes.isNotEmpty()) {
                TimeSpan(allowedPredictedTimes.first() - localRadarTimes.last())
            } else {
                TimeSpan()
            }

            val gapSpan: FrameSpan = FrameSpan(
                frames = 0,
                span = animationStartGap
            )

            // 5. composite, assemble StoryBoards
            val storyBoard = listOf(
                localRadarStoryBoard,
                gapSpan,
                nationalRadarStoryBoard
            )

            // 6. assemble result
            return AnimationConfig(
                startTime = localRadarTimes.first(), // first element
                currTime = localRadarTimes.last(), // last element
                storyBoard = storyBoard,
                observedForCallback = localTimesCallback,
                futureForCallback = nationalRadarTimesCallback
            )
        } else {
            return getEmptyAnimationConfig()
        }
    }

    /**
     * National radar only: observed times, gap, future times, and a zero trailing gap, giving
     * four segments.
     */
    private fun handleNationalRadar(clockTime: Instant): AnimationConfig {
        // Observed national times come from the first national layer whose id isObservedLayer
        // accepts; with no such layer or SunRasterSource there are no times and the empty config
        // is returned.
        val layersObserved = nRadar?.pangeaLayers?.filter {
            TWCMapSDKRasterLayer.isObservedLayer(
                it.id
            )
        }
        val nationalRadarObservedLayer = layersObserved?.firstOrNull() as? RasterLayer

        val observedNationalRadarSource: SunRasterSource? =
            nationalRadarObservedLayer?.source as? SunRasterSource

        // The window is observedMinutes plus one observed step. With 120 minutes and a 300 s step
        // it is 7,200,000 + 300,000 = 7,500,000 ms, so a frame just past the two-hour edge still
        // counts.
        val observedWindowMillis =
            TWCMapSDKRasterLayerType.Radar.looping().observedMinutes
                .times(60000) + TWCMapSDKRasterLayerType.Radar.looping().observedStepSizeSeconds * 1000

        val times =
            observedNationalRadarSource?.currentSequence?.times?.map { it as? DataTimeInstant }?.mapNotNull { it?.instant }
                ?: emptyList()

        val observedWindowTimes =
            times.filter { clockTime.toEpochMilliseconds() - it.toEpochMilliseconds() <= observedWindowMillis }
                .sorted() // sort times from earliest to latest

        if (observedWindowTimes.isNotEmpty()) {

            // Observed national times thinned to at least one observed step apart.
            val observedNationalRadarSorted =
                filteredTimes(
                    times = observedWindowTimes,
                    thresholdMillis = TWCMapSDKRasterLayerType.Radar.looping().observedStepSizeSeconds * 1000
                )

            val nationalRadarTimesCallback =
                observedNationalRadarSorted.map { it.toEpochMilliseconds() }

            // 2. calculate StoryBoard for observed times
            val observedNationalRadarStoryBoard: FrameSpan = FrameSpan(
                frames = observedNationalRadarSorted.size,
                span = if (observedNationalRadarSorted.isNotEmpty()) {
                    TimeSpan(observedNationalRadarSorted.last() - observedNationalRadarSorted.first())
                } else {
                    TimeSpan()
                }
            )

            val futureLayers = nRadar?.pangeaLayers?.filter {
                TWCMapSDKRasterLayer.isFutureLayer(it.id)
            }

            val future = (futureLayers?.firstOrNull() as? RasterLayer)?.source

            val futureSunSource: SunRasterSource? =
                future as? SunRasterSource
            val nationalRadarFutureLayer = futureLayers?.firstOrNull() as? RasterLayer

            val predictedWindowMillis =
                TWCMapSDKRasterLayerType.Radar.looping().predictedMinutes.times(60000)

            val times =
                (futureSunSource?.currentSequence?.times?.map { it as? DataTimeInstant }?.mapNotNull { it?.instant }
                    ?: emptyList())

            val isoPredictedFutureBoundary = times.filter {
                (it.toEpochMilliseconds() - clockTime.toEpochMilliseconds() <= predictedWindowMillis && it.toEpochMilliseconds() - clockTime.toEpochMilliseconds() >= 0)
            }.sorted() // sort times from earliest to latest

            val extractedFutureTimes = mutableListOf<Instant>()
            // observedWindowTimes is non-empty here, so only the else branch is reached.
            if (observedWindowTimes.isEmpty()) {
                isoPredictedFutureBoundary.forEach {
                    if (it > Instant.DISTANT_PAST) {
                        extractedFutureTimes.add(it)
                    }
                }
            } else {
                isoPredictedFutureBoundary.forEach {
                    if (it > observedWindowTimes.last() && it > clockTime) {
                        extractedFutureTimes.add(it)
                    }
                }
            }

            val allowedPredictedTimes =
                filteredTimes(
                    times = extractedFutureTimes,
                    thresholdMillis = TWCMapSDKRasterLayerType.Radar.looping().predictedStepSizeSeconds * 1000
                )

            // A. Restrict observed, nRadar results to < earliest predicted time
            // B. Restrict future to >= earliest predicted time
            allowedPredictedTimes.firstOrNull()?.let {
                // Here the national observed layer, not the local one, is clipped to end one
                // millisecond before the first predicted time.
                nationalRadarFutureLayer?.timeRange =
                    ComparableRange(it, Instant.DISTANT_FUTURE)
                nationalRadarObservedLayer?.timeRange =
                    ComparableRange(Instant.DISTANT_PAST, it - 1.milliseconds)
            }

            val futureForCallback = allowedPredictedTimes.map { it.toEpochMilliseconds() }
            val nationalFutureRadarStoryBoard: FrameSpan = FrameSpan(
                frames = allowedPredictedTimes.size,
                span = if (allowedPredictedTimes.isNotEmpty()) {
                    TimeSpan(allowedPredictedTimes.last() - allowedPredictedTimes.first())
                } else {
                    TimeSpan()
                }
            )

            // 4. adjust pause between the groups
            val animationStartGap: TimeSpan =
                if (observedNationalRadarSorted.isNotEmpty() && allowedPredictedTimes.isNotEmpty()) {
                    TimeSpan(allowedPredictedTimes.first() - observedNationalRadarSorted.last())
                } else {
                    TimeSpan()
                }

            val gapSpan: FrameSpan = FrameSpan(
                frames = 0,
                span = animationStartGap
            )
            // The trailing zero span makes the storyboard four segments. That is the shape
            // calculateDisplayFrame remaps and that isFuture treats as always future.
            val futurePostAnimationGap = FrameSpan(frames = 0, span = TimeSpan())

            // 5. composite, assemble StoryBoards
            val storyBoard = listOf(
                observedNationalRadarStoryBoard,
                gapSpan,
                nationalFutureRadarStoryBoard,
                futurePostAnimationGap // post animation gap
            )

            return AnimationConfig(
                startTime = observedNationalRadarSorted.first(), // first element
                currTime = observedNationalRadarSorted.last(), // last element
                storyBoard = storyBoard,
                observedForCallback = nationalRadarTimesCallback,
                futureForCallback = futureForCallback
            )
        } else {
            return getEmptyAnimationConfig()
        }
    }

    /**
     * Single-segment timeline of the site's own frames, built only while isActive. Every other
     * case, including loading or no times, yields the empty config.
     */
    private fun handleLocalRadar(): AnimationConfig {
        // this only applies if the Local Radar is shown
        if (isActive) {
            if (!finishedLoadingTimes()) return getEmptyAnimationConfig()// Waiting for time to load

            // 1. aggregate times for observed, all local radars and local radar
            val observedTimes = observedSources
                .flatMap { it.currentSequence?.times?.map { it as? DataTimeInstant }?.mapNotNull { i -> i?.instant } ?: emptyList() }
            val localRadarTimes = getLatest24EntryForObserved(observedTimes)

            if (localRadarTimes.isNotEmpty()) {
                // 2. calculate StoryBoard for observed times
                val localTimesCallback = localRadarTimes.map { it.toEpochMilliseconds() }
                val localRadarStoryBoard: FrameSpan = FrameSpan(
                    frames = localRadarTimes.size,
                    span = if (localRadarTimes.isNotEmpty()) {
                        TimeSpan(localRadarTimes.last() - localRadarTimes.first())
                    } else {
                        TimeSpan()
                    }
                )

                // 3. assemble result
                return AnimationConfig(
                    startTime = localRadarTimes.first(), // first element
                    currTime = localRadarTimes.last(), // last element
                    storyBoard = listOf(localRadarStoryBoard),
                    observedForCallback = localTimesCallback,
                    futureForCallback = emptyList()
                )
            } else {
                return getEmptyAnimationConfig()
            }
        } else {
            return getEmptyAnimationConfig()
        }
    }

    /**
     * Applies a config to the viewport animator only when it carries at least one observed or
     * future time.
     */
    private fun updateUIAndCallback(config: AnimationConfig) {
        val animator = mapboxViewport.animator

        if (config.observedForCallback.isNotEmpty() || config.futureForCallback.isNotEmpty()) {
            // 1. update Animator, StoryBoards
            if (config.startTime != null) {
                animator.startTime = config.startTime
            }
            // The storyboard is set before findFrame, so the index is looked up in the new
            // timeline; the playhead then lands on the frame nearest the latest observed time.
            animator.storyBoard = config.storyBoard
            if (config.currTime != null) {
                val index = animator.findFrame(config.currTime, Round.NEAREST)
                animator.playhead.move(index)
            }

            (parentLayer as? TWCMapSDKLocalRadarLayer)?.callback?.onAnimatorDataCallback(
                AnimatorData(
                    futureToPlaybackTime = config.futureForCallback,
                    observedToPlaybackTime = config.observedForCallback
                )
            )

            val timeFormat: DateFormat = android.text.format.DateFormat.getTimeFormat(context)
            // attach runs again with the device's time format, re-subscribing and writing a fresh
            // state for the new storyboard.
            attach(animator, timeFormat)
        }
    }

    /**
     * Rebuilds the timeline; called from the local and national source change subscriptions.
     */
    internal fun configureAnimator() {
        // Runs on the layer's scope, so clear cancels these jobs.
        scope.launch {
            mapboxViewport.animator.slidingEnabled = false
            // The clock is read once, so every window filter in the chosen handler measures
            // against the same instant.
            val clockTime = currentTime
            // The handlers run on Dispatchers.Default, and only the resulting config returns to
            // the main thread. With nRadar and isActive the combined timeline is built, with
            // nRadar alone the national one, and without nRadar the local one.
            val config: AnimationConfig = withContext(Dispatchers.Default) {
                if (nRadar != null) {
                    if (isActive) {
                        if (finishedLoadingTimes()) {
                            handleLocalRadarAndNationalRadar(clockTime)
                        } else {
                            return@withContext getEmptyAnimationConfig() // Waiting for time to load
                        }
                    } else {
                        handleNationalRadar(clockTime)
                    }

                } else {
                    handleLocalRadar()
                }
            }
            // While another site of the layer is shown, that site alone sets the animator.
            if (!isActive && (parentLayer as? TWCMapSDKLocalRadarLayer)?.isLocalRadarActive() == true) return@launch
            updateUIAndCallback(config)
        }
    }

    /**
     * Walks from newest to oldest, keeping a time only when it is at least five minutes older than
     * the last kept one, and stops at 24 kept; the result comes back oldest first. From 12:10,
     * 12:05, 12:02 and 12:00 it keeps 12:10, 12:05 and 12:00, since 12:02 is only three minutes
     * from 12:05. Equal times collapse to one.
     */
    private fun getLatest24EntryForObserved(observedTimes: List<Instant>): List<Instant> {
        // only read the most recent 24 entry in Backward which means to get the latest 24 from last()
        val localRadarTimes = buildList {
            var last: Instant? = null
            for (time in observedTimes.sortedDescending()) {
                if (last == null || (last.toEpochMilliseconds() - time.toEpochMilliseconds()) >= 300000) { //5 mins -> millisec
                    add(time)
                    last = time
                }

                if (size >= 24) {
                    break
                }
            }
        }
        return localRadarTimes.sorted()
    }

    private fun stateChange() {
        // Each state change updates the parent layer's AnimatorInfo and progress holders. It also
        // sets the national layer's opacity from isFuture and logs a summary line when Info
        // logging is enabled.
        animatorListeners += stateChanged.subscribe { animatorInfo ->
            (parentLayer as? TWCMapSDKLocalRadarLayer)?.animatorInfoState?.value = animatorInfo

            (parentLayer as? TWCMapSDKLocalRadarLayer)?.animatorProgressState?.value =
                animatorInfo.progress

            // On future frames the national layer takes this layer's opacity; otherwise it is
            // hidden, so only local frames show.
            if (isFuture(animatorInfo)) {
                nRadar?.let {
                    it.opacity = opacity
                }
            } else {
                nRadar?.let {
                    it.opacity = 0.0
                }
            }

            val info =
                "MapAnimation -> TotalFrames[${(animatorInfo.frameCount)}], CurrentFrame[${animatorInfo.frameNumber}], At[${animatorInfo.time}], HavingProgress[${(animatorInfo.progress)}], Playing[${animatorInfo.isPlaying}]"
            if (TWCMapSDK.isLogEnabled(TWCLogLevel.Info)) {
                val tag =
                    LocalRadarLayer::class.java.simpleName + ": "
                Log.i("MapSDKv2", tag + info)
            }
        }
    }

    /**
     * Four segments, the national-only timeline, always count as future, so the national layer
     * stays visible there. In three segments a frame is future past the observed and gap frames:
     * with 10 and 0 frames, frame 11 is future and frame 10 is not. Shorter storyboards never are.
     */
    private fun isFuture(animatorInfo: AnimatorInfo): Boolean {
        if (mapboxViewport.animator.storyBoard.size > 3) {
            return true
        } else if (mapboxViewport.animator.storyBoard.size > 2) {
            val originalIndex = animatorInfo.frameNumber
            return originalIndex > mapboxViewport.animator.storyBoard[0].frames + mapboxViewport.animator.storyBoard[1].frames
        } else {
            return false
        }
    }

    /**
     * thresholdMillis is compared to millisecond differences.
     */
    private fun filteredTimes(
        times: List<Instant>,
        thresholdMillis: Int
    ): List<Instant> {
        // keep the first time, then drop times closer than thresholdMillis to the last kept one
        val modifiedTimes = times.fold(mutableListOf<Instant>()) { acc, value ->
            if (value == times.first()) {
                acc.add(times.first())
            } else {
                // Distance is measured to the last kept time, not the previous input: with a
                // 300,000 ms threshold, 12:00, 12:02, 12:05 and 12:06 keep 12:00 and 12:05.
                if (kotlin.math.abs(
                        (acc.lastOrNull()?.toEpochMilliseconds()
                            ?: 0L) - value.toEpochMilliseconds()
                    ) >= thresholdMillis
                ) {
                    acc.add(value)
                }
            }
            acc
        }
        // The fold only comes out empty for empty input, in which case that same empty list is
        // returned.
        return if (modifiedTimes.isNotEmpty()) {
            modifiedTimes
        } else {
            times
        }
    }

    /**
     * Resumes a stopped transition, or on first use creates one that turns from 0 to 360 degrees
     * over sweepArmSeconds and loops. Each tick rebuilds the arm style with the angle, the current
     * scale and full opacity, so zoom changes show on the next tick.
     */
    internal fun rotateSweepingArm() {
        val style = ImageStyleOptions()
            .withSource("SweepingArmImage${localRadar.siteId}")
            .withAnchor(anchor = Anchor.BOTTOM_LEFT)
            .withScale(currentScale)

        if (transition != null) {
            if (transition?.isPlaying == false) {
                transition?.resume()
            }
        } else {
            transition = DoubleTransition(0.0, listOf(
                KeyFrame(
                    duration = TimeSpan(seconds = sweepArmSeconds),
                    value = 360.0
                )
            ), false, null) { x ->
                sweepArmMarker?.style = ImageStyle(
                    style.withRotation(x)
                        .withScale(
                            currentScale
                        )
                        .withOpacity(1.0)
                )
            }
            transition?.loopingEnabled = true
            transition?.start()
        }
    }

    /**
     * Sets currentScale so the arm's drawn length matches the site's range. It measures, in
     * projected pixels at this zoom, the distance from the site to the point rangeOverGround
     * kilometres due north, multiplies by screen density and divides by the bitmap width. For
     * example, 150 px at density 2 over a 300 px wide bitmap gives a scale of 1.0.
     */
    internal fun scaleSweepArmLength(localRadar: LocalRadarData, zoom: Double) {
        val coordinates = GeoPoint(
            longitude = localRadar.longitude,
            latitude = localRadar.latitude
        )
        val originLength = sweepingArmImage.width.toDouble()

        val originPoint = MercatorProjection.convertToPixel(
            coordinates,
            zoom = zoom
        )

        val newPoint = coordinates.calculateDestination(
            bearing = 0.0,
            distance = fromKilometers(value = localRadar.rangeOverGround)
        )
        val out = MercatorProjection.convertToPixel(
            newPoint, zoom = zoom
        )

        val useLength = hypot(originPoint.x - out.x, originPoint.y - out.y)
        val ratio: Double = (useLength
            * context.resources.displayMetrics.density.toDouble()) / originLength
        currentScale = ratio
    }

    /**
     * Stops the turn and sets opacity to 0 while keeping the angle, so a later resume or restyle
     * continues from the same angle.
     */
    private fun hideSweepingArm() {
        transition?.stop()
        val style = ImageStyleOptions()
            .withSource("SweepingArmImage${localRadar.siteId}")
            .withAnchor(anchor = Anchor.BOTTOM_LEFT)
            .withScale(currentScale)
            .withRotation((sweepArmMarker?.style as? ImageStyle)?.rotation ?: 0.0)
            .withOpacity(0.0)

        sweepArmMarker?.style = ImageStyle(style)
    }

    /**
     * Cancels pending configureAnimator jobs, logging any failure, then disposes the zoom, frame,
     * source and animator subscriptions and stops the arm's turn.
     */
    override fun clear() {
        try {
            scope.cancel()
        } catch (e: Throwable) {
            Log.e("MapSDKv2", "error cancelling scope: ${e.message}")
        }
        zoomObserver?.dispose()
        frameChangedListener?.dispose()
        timesChangedObserver?.dispose()
        nationalTimesChangedObservers.dispose()
        animatorListeners.dispose()
        transition?.stop()
    }
}
