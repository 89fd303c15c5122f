/*
 * Builds the SUN raster sources and layers for one TWCMapSDKRasterLayerType and turns their time
 * sequences into an Animator storyboard. setupLayer must run first: it creates the observed and
 * forecast sources and registers them, and it sets layerChanged so that the next complete
 * configureAnimator run also moves the playhead. configureAnimator is called with those sources
 * once they are ready. It filters and thins their times, splits the two layers at the first
 * forecast instant, hands the frame times to the AnimatorDataCallback, and loads the storyboard
 * and start time into the attached animator. attach subscribes to the animator's events and folds
 * them into the AnimatorInfo state, converting timeline frames into per-section frame numbers and
 * 0–1 progress.
 */
package com.weather.mapsdk.layers

import android.util.Log

import com.weather.mapsdk.TWCMapSDK
import com.weather.mapsdk.TWCMapView
import com.weather.mapsdk.container.AnimatorData
import com.weather.mapsdk.container.AnimatorInfo
import com.weather.mapsdk.enums.AnimatorInfoStateSourceType
import com.weather.mapsdk.enums.TWCLogLevel
import com.weather.mapsdk.enums.TWCMapSDKAnimationMode
import com.weather.mapsdk.enums.TWCMapSDKRasterLayerType
import com.weather.mapsdk.enums.TWCOptions
import com.weather.mapsdk.exception.TWCMapException
import com.weather.mapsdk.props.MapOptions
import com.weather.mapsdk.utils.dataServerUrl
import com.weather.pangea.core.ComparableRange
import com.weather.pangea.core.CompositeDisposable
import com.weather.pangea.core.EventSource
import com.weather.pangea.core.Round
import com.weather.pangea.core.TriggerableEventSource
import com.weather.pangea.core.createEventSource
import com.weather.pangea.core.event
import com.weather.pangea.data.DataTimeInstant
import com.weather.pangea.layer.raster.RasterLayer
import com.weather.pangea.source.raster.SunRasterSource
import com.weather.pangea.time.Animator
import com.weather.pangea.time.FrameSpan
import com.weather.pangea.time.TimeChangedEvent
import com.weather.pangea.time.TimeSpan
import com.weather.pangea.time.getCurrentTime

import java.text.DateFormat

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.datetime.Instant

import kotlin.math.abs
import kotlin.properties.ReadWriteProperty
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Raster weather layer whose sources and layers are built from its type's observed and forecast
 * product lists.
 */
class TWCMapSDKRasterLayer(internal val type: TWCMapSDKRasterLayerType) :
    TWCMapSDKLayer() {

    /**
     * Set by setupLayer, and by configureAnimator for a changed layer. While it is true, the next
     * complete configureAnimator run moves the playhead to the boundary frame and then clears it,
     * so the jump happens once per setup.
     */
    private var layerChanged = false
    /**
     * Only used to pick the default animation mode of configureAnimator; without a view the mode
     * falls back to COMBINED.
     */
    private var mapView: TWCMapView? = null

    companion object {
        /**
         * Ids carry a prefix, the product key and the enum name, e.g. product "radar" with type
         * RadarFcst24hr gives "obs_radar_RadarFcst24hr". isObservedLayer and isFutureLayer tell
         * the two kinds apart by that prefix alone.
         */
        internal fun createObservedLayerId(productKey: String, layerType: TWCMapSDKRasterLayerType): String {
            return "obs_${productKey}_${layerType.name}"
        }

        internal fun createFutureLayerId(productKey: String, layerType: TWCMapSDKRasterLayerType): String {
            return "fut_${productKey}_${layerType.name}"
        }

        internal fun isObservedLayer(id: String): Boolean {
            return id.startsWith("obs_")
        }

        internal fun isFutureLayer(id: String): Boolean {
            return id.startsWith("fut_")
        }
    }

    /**
     * Assignments to state go through the event delegate built on this source. stateChanged hands
     * the same source out as a read-only EventSource for listeners.
     */
    private val stateSource: TriggerableEventSource<AnimatorInfo> = createEventSource()
    private val stateDelegate: ReadWriteProperty<Any?, AnimatorInfo> =
        event(stateSource, AnimatorInfo())
    private var state: AnimatorInfo by stateDelegate
    internal val stateChanged: EventSource<AnimatorInfo>
        get() = stateSource
    val animatorInfoState = MutableStateFlow<AnimatorInfo?>(null)

    val animatorProgressState = MutableStateFlow(0.0f)
    /**
     * Set by attach. Before that, configureAnimator still computes and reports frame times but has
     * no animator to update.
     */
    private var animator: Animator? = null
    /**
     * Holds every subscription made in attach, so that clear and a repeated attach can drop them
     * together.
     */
    private val animatorListeners = CompositeDisposable()

    /**
     * Throws TWCMapException when the SDK is not authenticated or the map options lack the SUN API
     * key or product set; in those cases no source or layer is registered.
     */
    override fun setupLayer(): List<RasterLayer> {
        layerChanged = true

        if (!TWCMapSDK.isAuthenticated()) throw TWCMapException("MapSDK is not authenticated.")

        // The cast expects a MapOptions entry to be present; a missing or different value fails
        // here with an exception.
        val mapOptions = TWCMapSDK.optionsHolder.get(TWCOptions.MapOptions) as MapOptions

        val apiKey =
            mapOptions.sunApiKey ?: throw TWCMapException("Missing required SUN API KEY to add or remove layers.")

        val productSet =
            mapOptions.sunProductSet ?: throw TWCMapException("Missing required SUN PRODUCT SET to add or remove layers.")

        val layers = mutableListOf<RasterLayer>()

        val rasterSourceList = mutableListOf<SunRasterSource>()

        // Each observed product gets its own source and its own layer at opacity 0.9. Sources and
        // layers are collected in parallel lists, observed ones first.
        type.observedProducts().forEach { product ->
            val sunSource =
                SunRasterSource(
                    product,
                    productSet,
                    apiKey,
                    TWCMapSDK.httpClient,
                    sourceOptions()
                )
            val layerId = createObservedLayerId(product, type)
            // Set default opacity to .9
            val layer = RasterLayer(sunSource, true, layerId, 0.9)
            rasterSourceList.add(sunSource)
            layers.add(layer)
        }

        type.futureProducts().forEach { product ->
            val sunSource =
                SunRasterSource(
                    product,
                    productSet,
                    apiKey,
                    TWCMapSDK.httpClient,
                    sourceOptions()
                )
            rasterSourceList.add(sunSource)

            // Once the sequences are known, pick one with enough upcoming frames for the forecast animation
            if (type == TWCMapSDKRasterLayerType.RadarFcst24hr) {
                // The handler runs on each change of the source, so the choice is made again
                // whenever the sequences change. If no sequence qualifies, the current one is left
                // as it was.
                sunSource.changed += {
                    // Select the first sequence that fulfills our min. frames requirement
                    for (seq in sunSource.sequences) {
                        // Integer arithmetic: with predictedMinutes 60 and
                        // predictedStepSizeSeconds 300 this is 60 / 5 * 5 = 60 frames.
                        val minFramesRequired =
                            type.looping().predictedMinutes /
                                (type.looping().predictedStepSizeSeconds / 60) * 5
                        // Only times at or after the current time count, so older frames in a
                        // sequence do not help it qualify.
                        if (seq.times.filter { it >= getCurrentTime() }.size >= minFramesRequired) {
                            sunSource.currentSequence = seq
                            break
                        }
                    }
                }
            }
            val layerId = createFutureLayerId(product, type)
            layers.add(RasterLayer(sunSource, true, layerId, 0.9))
        }

        // The returned list has the same order as the registered layers: observed layers first,
        // then forecast layers.
        pangeaSources.addAll(rasterSourceList)
        pangeaLayers.addAll(layers)

        return layers
    }

    /** The animator no longer updates the state of a layer taken off the map. */
    override fun clear() = animatorListeners.clear()

    /** The type's source options, pointed at the data server when that setting is made. */
    private fun sourceOptions() = type.options().apply { dataServerUrl("/v3/TileServer")?.let { endpoint = it } }

    /**
     * Sets the reference to the TWCMapView for this layer.
     */
    internal fun setMapViewReference(mapView: TWCMapView) {
        this.mapView = mapView
    }

    /**
     * Gets the layer type.
     */
    fun getType(): TWCMapSDKRasterLayerType = type

    /**
     * Drops times closer than [threshold] milliseconds to the previously kept time; the first time is always kept.
     */
    private fun filteredTimes(
        layerInfo: TWCMapSDKRasterLayerType,
        times: List<Instant>,
        threshold: Int,
    ): List<Instant> {
        val filtered = mutableListOf<Instant>()
        var lastIncluded: Instant? = null

        // Example with threshold 300000 ms and times 10:00, 10:02, 10:05, 10:06: 10:00 is kept as
        // the first time and 10:02 is dropped (two minutes). 10:05 is kept (five minutes after
        // 10:00) and 10:06 is dropped (one minute after 10:05).
        times.forEach { time ->
            if (time == times.first()) {
                filtered.add(times.first())
                lastIncluded = times.first()
            } else if (
                abs((lastIncluded?.toEpochMilliseconds() ?: 0L) - time.toEpochMilliseconds()) >= threshold
            ) {
                filtered.add(time)
                lastIncluded = time
            }
        }
        // An empty input yields an empty result, and ifEmpty then returns that same empty list.
        return filtered.ifEmpty { times }
    }

    /**
     * Recomputes the animation timeline from the current sequences of both sources. While a source
     * the type needs is null or not ready, it logs at Info level and returns without changes, so
     * callers must call again later. Observed times within maxTimeRange before now and forecast
     * times within predMaxTimeRange after now are each thinned to their step size. They then
     * become frame spans, a start time and a boundary chosen by animationMode.
     */
    @Suppress("ComplexCondition")
    internal fun configureAnimator(
        layerInfo: TWCMapSDKRasterLayerType,
        observedSunSource: SunRasterSource?,
        observedLayer: RasterLayer?,
        futureSunSource: SunRasterSource?,
        futureLayer: RasterLayer?,
        animationMode: TWCMapSDKAnimationMode = mapView?.animationMode ?: TWCMapSDKAnimationMode.COMBINED,
        hasChangedLayer: Boolean = false,
    ) {
        if ((layerInfo.observedProducts().isNotEmpty() && observedSunSource?.isReady != true) ||
            (layerInfo.futureProducts().isNotEmpty() && futureSunSource?.isReady != true)
        ) {
            if (TWCMapSDK.isLogEnabled(TWCLogLevel.Info)) {
                Log.i(
                    "MapSDKv2",
                    "${TWCMapSDKRasterLayer::class.java.simpleName}: MapAnimation -> Not ready ${layerInfo.displayName()}"
                )
            }
            return
        }

        // Sliding is turned off before the timeline changes; attach turns it off as well.
        animator?.slidingEnabled = false
        val currentTime = getCurrentTime()

        // Example: observedMinutes 120 and observedStepSizeSeconds 300 give 7200000 + 300000 =
        // 7500000 ms, one step more than the looping window.
        val maxTimeRange =
            layerInfo.looping().observedMinutes * 60000 +
                layerInfo.looping().observedStepSizeSeconds * 1000
        val predMaxTimeRange = layerInfo.looping().predictedMinutes * 60000

        // For a changed layer, a type without an observed or a forecast window stops here before
        // any timeline work. Otherwise the playhead is repositioned at the end.
        if (hasChangedLayer) {
            if (maxTimeRange == 0 || predMaxTimeRange == 0) {
                return
            }
            layerChanged = true
        }

        val originalObsTimes = observedSunSource?.currentSequence?.times ?: emptyList()
        // Times that are not DataTimeInstant are dropped. The check only bounds age, so observed
        // times later than now also pass.
        val filteredObsTimes =
            originalObsTimes
                .mapNotNull { (it as? DataTimeInstant)?.instant }
                .filter { currentTime.toEpochMilliseconds() - it.toEpochMilliseconds() <= maxTimeRange }.sorted()
        val animObsTimes =
            filteredTimes(
                layerInfo = layerInfo,
                times = filteredObsTimes,
                threshold = layerInfo.looping().observedStepSizeSeconds * 1000,
            )

        // The span runs from the first to the last kept time, with one frame per kept time; e.g.
        // 13 times five minutes apart give 60 minutes and 13 frames.
        val (obsExtraTime, obsFrameLength) =
            if (animObsTimes.isNotEmpty()) {
                Pair(TimeSpan((animObsTimes.last() - animObsTimes.first())), animObsTimes.size)
            } else {
                Pair(TimeSpan(), 0)
            }
        val obsFrameSpan = FrameSpan(frames = obsFrameLength, span = obsExtraTime)

        val originalFutureTimes = futureSunSource?.currentSequence?.times ?: emptyList()
        // Keeps forecast times from now up to predMaxTimeRange ahead, both ends inclusive.
        val futureTimesFiltered =
            originalFutureTimes
                .mapNotNull { (it as? DataTimeInstant)?.instant }
                .filter {
                    (it.toEpochMilliseconds() - currentTime.toEpochMilliseconds()) <= predMaxTimeRange &&
                        (it.toEpochMilliseconds() - currentTime.toEpochMilliseconds()) >= 0L
                }.sorted()

        // With observed times present, forecast frames must lie after the last observed time and
        // strictly after now, so the two sections do not overlap. Without observed times, every
        // filtered forecast time is a candidate.
        val potentialAnimFutureTimes =
            if (filteredObsTimes.isEmpty()) {
                futureTimesFiltered.filter { it > Instant.DISTANT_PAST }
            } else {
                futureTimesFiltered.filter { it > filteredObsTimes.last() }.filter { it > currentTime }
            }

        val animFutureTimes =
            filteredTimes(
                layerInfo = layerInfo,
                times = potentialAnimFutureTimes,
                threshold = layerInfo.looping().predictedStepSizeSeconds * 1000,
            )

        // Splitting at the first forecast frame gives the observed layer every time up to one
        // millisecond before it and the forecast layer every time from it on. With no forecast
        // frames, both layers keep their ranges.
        val firstAnimFuture = animFutureTimes.firstOrNull()
        firstAnimFuture?.let { firstInstant ->
            futureLayer?.timeRange = ComparableRange(firstInstant, Instant.DISTANT_FUTURE)
            observedLayer?.timeRange =
                ComparableRange(Instant.DISTANT_PAST, firstInstant - 1.toDuration(DurationUnit.MILLISECONDS))
        }

        // The dwell span carries the gap between the last observed and the first forecast time
        // with zero frames; e.g. observed ending 10:00 and forecast starting 10:10 give ten
        // minutes and no frames.
        val (dwellExtra, dwellFrames) =
            if (animObsTimes.isNotEmpty() && animFutureTimes.isNotEmpty()) {
                Pair(TimeSpan((animFutureTimes.first() - animObsTimes.last())), 0)
            } else {
                Pair(TimeSpan(), 0)
            }
        val dwellComboFrameSpan = FrameSpan(frames = dwellFrames, span = dwellExtra)

        val (futExtra, futFrameLength) =
            if (animFutureTimes.isNotEmpty()) {
                Pair(
                    TimeSpan((animFutureTimes.last() - animFutureTimes.first())),
                    animFutureTimes.size,
                )
            } else {
                Pair(TimeSpan(), 0)
            }
        val forecastFrameSpan = FrameSpan(frames = futFrameLength, span = futExtra)

        // These stay empty when neither list has frames, and PAST or FUTURE fill only their own
        // side, so the callback below can receive empty lists.
        var storyboard: List<FrameSpan> = listOf()
        var animObs: List<Long> = listOf()
        var animPred: List<Long> = listOf()
        var startTime: Instant? = null
        var boundary: Instant? = null

        // With both sections present, the mode picks the storyboard. FUTURE puts the boundary at
        // the first forecast frame; PAST and COMBINED put it at the last observed frame.
        if (animObsTimes.isNotEmpty() && animFutureTimes.isNotEmpty()) {
            when (animationMode) {
                TWCMapSDKAnimationMode.PAST -> {
                    // Just obs
                    startTime = animObsTimes.first()
                    storyboard = listOf(obsFrameSpan)
                    boundary = animObsTimes.last()
                    animObs = animObsTimes.map { it.toEpochMilliseconds() }
                }
                TWCMapSDKAnimationMode.FUTURE -> {
                    // Start with predicted
                    startTime = animFutureTimes.first()
                    storyboard = listOf(forecastFrameSpan)
                    boundary = animFutureTimes.first()
                    animPred = animFutureTimes.map { it.toEpochMilliseconds() }
                }
                TWCMapSDKAnimationMode.COMBINED -> {
                    startTime = animObsTimes.first()
                    // frameToProgress reads the fourth span as the forecast one; the third, empty,
                    // adds neither frames nor time.
                    storyboard = listOf(obsFrameSpan, dwellComboFrameSpan, FrameSpan(0, TimeSpan()), forecastFrameSpan)
                    boundary = animObsTimes.last()
                    animPred = animFutureTimes.map { it.toEpochMilliseconds() }
                    animObs = animObsTimes.map { it.toEpochMilliseconds() }
                }
            }
        } else {
            // With neither section present, no branch matches. The storyboard stays empty and the
            // animator keeps its previous storyboard.
            when {
                animObsTimes.isEmpty() && animFutureTimes.isNotEmpty() -> {
                    startTime = animFutureTimes.first()
                    storyboard = listOf(forecastFrameSpan)
                    boundary = animFutureTimes.first()
                    animPred = animFutureTimes.map { it.toEpochMilliseconds() }
                }
                animObsTimes.isNotEmpty() && animFutureTimes.isEmpty() -> {
                    Log.e("ObsSizeMapSDK", "${animObsTimes.size}")
                    startTime = animObsTimes.first()
                    storyboard = listOf(obsFrameSpan)
                    boundary = animObsTimes.last()
                    animObs = animObsTimes.map { it.toEpochMilliseconds() }
                }
            }
        }

        // Notify the observer immediately
        callback?.onAnimatorDataCallback(
            AnimatorData(
                futureToPlaybackTime = animPred,
                observedToPlaybackTime = animObs,
            ),
        )
        // Update the storyboard + start time automatically.
        if (startTime != null && storyboard.isNotEmpty()) {
            // The start time is set before the storyboard.
            animator?.apply {
                this.startTime = startTime
                this.storyBoard = storyboard
            }
        }

        // The jump only follows setupLayer or a changed layer, so later refreshes keep the current
        // playhead position. findFrame rounds to the nearest frame, and a null result leaves the
        // playhead where it is.
        if (boundary != null && layerChanged) {
            layerChanged = false
            // Can set timeline boundary immediately
            animator?.findFrame(boundary, Round.NEAREST)?.let { frame ->
                animator?.playhead?.move(frame)
            }
        }
    }

    /**
     * Binds this layer to an animator. It sets the rates, takes a first snapshot of time, frame,
     * frame count and progress into the state, then keeps the state in step through subscriptions.
     * The state outlives any one animator, so a layer whose state says it is playing starts the
     * new animator playing.
     */
    internal fun attach(
        animator: Animator,
        dateFormat: DateFormat,
    ) {
        this.animator = animator
        // The listeners of an earlier attach go, so each event updates the state once.
        animatorListeners.clear()
        // The play rate is fixed at 150 ms per frame. The dwell rate keeps the animator's current
        // value in whole milliseconds, or 150 ms when it has none.
        animator.playRate = TimeSpan(0, 0, 0, 0, 150)
        animator.dwellRate = TimeSpan(0, 0, 0, 0, animator.dwellRate?.let { it.totalMilliseconds.toLong() } ?: 150L)

        animator.slidingEnabled = false

        val displayTime = dateFormat.format(animator.time.toEpochMilliseconds())
        val animationTime = animator.time.toEpochMilliseconds()

        val playhead = animator.playhead
        // The count leaves out the frames of the second storyboard span, if there is one. In the
        // storyboards built by configureAnimator that span has zero frames, so length 18 gives 18.
        val frameCount = animator.length - (animator.storyBoard.getOrNull(1)?.frames ?: 0)

        val displayFrame = calculateDisplayFrame(playhead.frame, animator.storyBoard)
        val progress = frameToProgress(playhead.frame, animator.storyBoard)

        state = state.copy(time = displayTime, timeMillis = animationTime, frameNumber = displayFrame, frameCount = frameCount, progress = progress, sourceType = AnimatorInfoStateSourceType.ATTACH)

        // Time update
        animatorListeners += animator.timeChanged.subscribe { time: TimeChangedEvent ->
            val display = dateFormat.format(time.time.toEpochMilliseconds())
            // Two successive copies: first the display text, then the raw milliseconds with the
            // TIME_CHANGED source type.
            state = state.copy(time = display)
            state = state.copy(timeMillis = time.time.toEpochMilliseconds(), sourceType = AnimatorInfoStateSourceType.TIME_CHANGED)
        }

        // Frame update
        animatorListeners += animator.frameChanged.subscribe { frame: Int ->
            val display = dateFormat.format(animator.time.toEpochMilliseconds())
            // A frame change rebuilds time, frame number and progress together from the animator's
            // current time and storyboard, so all three match the new frame.
            state = state.copy(
                time = display,
                timeMillis = animator.time.toEpochMilliseconds(),
                frameNumber = calculateDisplayFrame(frame, animator.storyBoard),
                progress = frameToProgress(frame, animator.storyBoard),
                sourceType = AnimatorInfoStateSourceType.FRAME_CHANGED
            )
        }

        // Computed the same way as the count taken in attach, each time the playhead length
        // changes.
        animatorListeners += animator.playhead.lengthChanged.subscribe {
            state = state.copy(frameCount = it - (animator.storyBoard.getOrNull(1)?.frames ?: 0), sourceType = AnimatorInfoStateSourceType.LENGTH_CHANGED)
        }

        // A change to a null dwell rate leaves dwellMillis unchanged.
        animatorListeners += animator.dwellRateChanged.subscribe { dwellRateProperty ->
            dwellRateProperty.value?.let {
                state = state.copy(dwellMillis = it.inWholeMilliseconds)
            }
        }

        animatorListeners += animator.started.subscribe {
            state = state.copy(isPlaying = true, sourceType = AnimatorInfoStateSourceType.STARTED)
        }

        animatorListeners += animator.stopped.subscribe {
            state = state.copy(isPlaying = false, sourceType = AnimatorInfoStateSourceType.STOPPED)
        }

        if (state.isPlaying) animator.play()
    }

    /**
     * Given a frameIndex which is in 1 - n range for n frames of the total timeline, determines the total Animator's timeline progress, which is 0-1
     *
     * @param frameIndex the 1-index of the frame (1-length)
     * @return Float value from 0-1 (inclusive) representing the progress in the normalized animator's timeline
     */
    private fun frameToProgress(frameIndex: Int, storyBoard: List<FrameSpan>): Float {
        // A single span maps onto the whole 0–1 range: with 10 frames, frame 1 gives 0 and frame
        // 10 gives 9 / 9 = 1. coerceAtLeast keeps a one-frame span from dividing by zero.
        var framesRead = 0
        // A single section (observed or forecast alone) runs over the whole 0–1 range.
        if (storyBoard.size == 1) return (frameIndex - 1).toFloat() / (storyBoard[0].frames - 1).coerceAtLeast(1)
        // The combined four-span storyboard is mapped onto the 0–1 range. Any other storyboard,
        // or a frame beyond all spans, yields 0.
        if (storyBoard.size == 4) {
            // Spans are walked in order while their frames are summed, and the first span whose
            // running total reaches frameIndex decides. A zero-frame span can never be first to
            // reach it, so the dwell and empty spans built here never decide.
            storyBoard.forEachIndexed { sectionIndex, frameSpan ->
                val previousFramesRead = framesRead
                framesRead += frameSpan.frames

                if (frameIndex <= framesRead) {
                    return when (sectionIndex) {
                        // The observed section covers 0–0.5; with 10 observed frames, frame 10
                        // gives 9 / 9 / 2 = 0.5.
                        0 -> (frameIndex - previousFramesRead - 1).toFloat() / (frameSpan.frames - 1).coerceAtLeast(1) / 2 // obs portion of timeline
                        1 -> 0.5f // middle frame is dwell portion of timeline, static progress
                        // Example with 10 observed, 0 dwell and 8 forecast frames: frame 14 ends
                        // up in section 3 with a running total of 18 and gives 0.5 + 4 / 8 / 2 =
                        // 0.75, and frame 18 gives 1.
                        3 -> (
                            0.5f + (
                                (frameIndex - previousFramesRead).toFloat() /
                                    frameSpan.frames / 2
                                )
                            )
                        // final portion of timeline is predicted/future frames
                        else -> 0.5f
                    }
                }
            }
        }
        return 0f
    }

    /**
     * Given the frame of the timeline, find the frame number for the section.
     *
     * @param providedFrame the 0-indexed position of the frame in the animator's timeline
     * @return the transformed 0-indexed value representing the frame within its timeline section
     */
    private fun calculateDisplayFrame(providedFrame: Int, storyBoard: List<FrameSpan>): Int {
        // Outside the four-span storyboard the frame is returned unchanged. Inside it, observed
        // frames stay as they are, and later frames are shifted back by the dwell span's frames,
        // which is zero in the storyboards built by configureAnimator.
        var framesRead = 0
        var displayFrame = providedFrame

        if (storyBoard.size == 4) {
            storyBoard.forEachIndexed { sectionIndex, frameSpan ->
                val previousFramesRead = framesRead
                framesRead += frameSpan.frames

                if (providedFrame <= framesRead) {
                    return when (sectionIndex) {
                        0 -> providedFrame
                        // This works out to previousFramesRead, the number of frames before the
                        // dwell span.
                        1 -> providedFrame - (providedFrame - previousFramesRead)
                        else -> providedFrame - storyBoard[1].frames // dwell frame
                    }
                }
            }
        }

        return displayFrame
    }

    /**
     * A single listener; setting a new one replaces the previous one. It is called on each
     * configureAnimator run that gets past the early returns, with frame times as epoch
     * milliseconds.
     */
    private var callback: AnimatorDataCallback? = null

    fun setAnimatorDataCallback(callback: AnimatorDataCallback) {
        this.callback = callback
    }

    interface AnimatorDataCallback {
        fun onAnimatorDataCallback(data: AnimatorData)
    }
}
