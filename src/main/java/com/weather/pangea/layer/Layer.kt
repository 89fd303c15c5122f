/*
 * Base class for map layers that turns opacity, zoom and time limits into a visibility flag and
 * into the times a subclass should display, preload and prefetch. Attaching to a MapViewport
 * subscribes to the animator's time changes and frame aborts, to map moves, and to the layer's own
 * opacity, zoom and fade changes. Each handler runs applyVisibility, then applyTimes, and calls
 * update when something changed; update then calls the subclass hooks doUpdate and prefetch. State
 * changes are published through event sources, and dispose cancels subscriptions and completes the
 * sources it lists.
 */
package com.weather.pangea.layer

import com.weather.pangea.core.Activatable
import com.weather.pangea.core.ComparableRange
import com.weather.pangea.core.CompositeDisposable
import com.weather.pangea.core.Disposable
import com.weather.pangea.core.DoubleRange
import com.weather.pangea.core.EmptyDisposable
import com.weather.pangea.core.EventSource
import com.weather.pangea.core.Identifiable
import com.weather.pangea.core.Maybe
import com.weather.pangea.core.becameFalse
import com.weather.pangea.core.becameTrue
import com.weather.pangea.core.createEventSource
import com.weather.pangea.core.event
import com.weather.pangea.core.merge
import com.weather.pangea.core.optionalEvent
import com.weather.pangea.core.internal.Logger
import com.weather.pangea.map.MapViewport
import com.weather.pangea.time.FrameChangingEvent
import com.weather.pangea.time.TimeChangedEvent
import com.weather.pangea.time.currentTime
import com.weather.pangea.transition.Transition
import kotlinx.datetime.Instant
import kotlin.math.max
import kotlin.math.min

/**
 * Constructor parameters seed the event-backed properties below, and a timeRange that is empty is
 * rejected.
 */
abstract class Layer(
    override val id: String,
    opacity: Double,
    zoomRange: DoubleRange,
    timeRange: ComparableRange<Instant>,
    slidingEnabled: Boolean,
    val isAnimate: Boolean,
    fadeIn: DoubleRange?,
    fadeOut: DoubleRange?,
    slot: LayerSlot,

    ) : Identifiable, Activatable {

    /**
     * This block runs before the properties declared below are initialized, so it may only read id
     * and the constructor parameters.
     */
    init {
        Logger.debug("Layer") { "Layer $id created" }

        require(!timeRange.isEmpty()) {
            "$timeRange is invalid for timeRange.  Start cannot be after end."
        }
    }

    /**
     * Gives subclasses a constructor without fades (both null) that places the layer in
     * LayerSlot.TOP.
     */
    protected constructor(
        id: String,
        opacity: Double,
        zoomRange: DoubleRange,
        timeRange: ComparableRange<Instant>,
        slidingEnabled: Boolean,
        isAnimate: Boolean
    ) : this(id, opacity, zoomRange, timeRange, slidingEnabled, isAnimate, null, null, LayerSlot.TOP)

    private val opacitySource = createEventSource<Double>()
    /**
     * The setter rejects values outside 0.0..1.0 with IllegalArgumentException, so 1.2 throws
     * while 0.0 is allowed and makes the layer invisible.
     */
    var opacity: Double by event(opacitySource, opacity) { value ->
        require(OPACITY_RANGE.contains(value)) {
            "Invalid opacity, $value, value must be in range $OPACITY_RANGE"
        }
    }
    val opacityChanged: EventSource<Double> get() = opacitySource

    private val hidingSource = createEventSource<Unit>()

    private val hiddenSource = createEventSource<Unit>()

    private val showingSource = createEventSource<Unit>()
    private val showing: EventSource<Unit> = showingSource

    private val shownSource = createEventSource<Unit>()

    private val visibilityProgressSource = createEventSource<Double>()
    /**
     * Multiplies opacity to give effectiveOpacity; at its starting value of 1.0, effectiveOpacity
     * equals opacity.
     */
    private var visibilityProgress: Double by event(visibilityProgressSource, 1.0)

    private val effectiveOpacitySource = createEventSource<Double>()
    /**
     * The initializer reads the opacity constructor parameter. For example, opacity 0.6 with
     * progress 0.5 gives 0.3.
     */
    var effectiveOpacity: Double by event(effectiveOpacitySource, opacity * visibilityProgress)
        private set
    val effectiveOpacityChanged: EventSource<Double> get() = effectiveOpacitySource

    private val zoomRangeSource = createEventSource<DoubleRange>()
    var zoomRange: DoubleRange by event(zoomRangeSource, zoomRange)
        private set
    /**
     * This is zoomRange narrowed by the fade ranges; updateEffectiveZoomRange recomputes it, and
     * isRegionInRange tests the map zoom against it.
     */
    private var effectiveZoomRange: DoubleRange = zoomRange

    val zoomRangeChanged: EventSource<DoubleRange> get() = zoomRangeSource

    private val timeRangeSource = createEventSource<ComparableRange<Instant>>()
    /**
     * onTimeChanged writes this directly when sliding, which skips the validation and
     * re-evaluation done in the timeRange setter.
     */
    private var _timeRange: ComparableRange<Instant> = timeRange

    private val slidingEnabledSource = createEventSource<Boolean>()
    var slidingEnabled: Boolean by event(slidingEnabledSource, slidingEnabled)

    /**
     * Emits when isLoading turns true, while loaded emits when it turns false; update waits on
     * loaded to retry a prefetch.
     */
    val loading: EventSource<Unit> get() = becameTrue(loadingSource)
    val loaded: EventSource<Unit> get() = becameFalse(loadingSource)
    private val loadingSource = createEventSource<Boolean>()
    /**
     * Only setLoadingState writes this. While it is true, applyPrefetchTime finds no next frame.
     */
    var isLoading: Boolean by event(loadingSource, false)
        private set

    val isVisibleChanged: EventSource<Boolean>
        get() = isVisibleSource
    private val isVisibleSource = createEventSource<Boolean>()
    /**
     * Only applyVisibility writes this value.
     */
    var isVisible: Boolean by event(isVisibleSource, false)
        private set

    private var visibilityTransition: Transition? = null

    // Time currently displayed; null while the layer is not visible
    protected var displayTime: Instant? = null
        private set

    private var displayEndTime: Instant? = null

    /**
     * Starts at the construction-time currentTime. A visible non-animated layer without sliding
     * keeps displaying this value.
     */
    private var lastValidDisplayTime: Instant = currentTime

    // Time of the pending frame change being preloaded
    protected var preloadTime: Instant? = null
        private set

    private var preloadEndTime: Instant? = null
    protected var prefetchTime: Instant? = null
        private set
    private var prefetchEndTime: Instant? = null


    /**
     * True from onFrameChanging until the next time change or frame abort clears
     * pendingFrameChange.
     */
    protected val isPreloading: Boolean
        get() = pendingFrameChange != null
    private var pendingFrameChange: FrameChangingEvent? = null

    private val activeSource = createEventSource<Boolean>()
    var isActive: Boolean by event(activeSource, false)
        private set

    val fadeInChanged: EventSource<Maybe<DoubleRange>> get() = fadeInSource
    private val fadeInSource = createEventSource<Maybe<DoubleRange>>()
    /**
     * A non-null fade range must be non-empty. Null means the zoom range is not narrowed on that
     * side.
     */
    var fadeIn: DoubleRange? by optionalEvent(fadeInSource, fadeIn) { range ->
        if (range != null) {
            require(!range.isEmpty())
        }
    }
        private set

    val fadeOutChanged: EventSource<Maybe<DoubleRange>> get() = fadeOutSource
    private val fadeOutSource = createEventSource<Maybe<DoubleRange>>()
    var fadeOut: DoubleRange? by optionalEvent(fadeOutSource, fadeOut) { range ->
        if (range != null) {
            require(!range.isEmpty())
        }
    }
        private set

    val slotChanged: EventSource<LayerSlot> get() = slotSource
    private val slotSource = createEventSource<LayerSlot>()
    var slot: LayerSlot by event(slotSource, slot)
        private set

    private val failureSource = createEventSource<Maybe<LayerFailure>>()
    /**
     * Stays null until markFailure runs, and clearFailure resets it.
     */
    var failure: LayerFailure? by optionalEvent(failureSource, null)
        private set

    final override val isDisposed: Boolean get() = _isDisposed
    private var _isDisposed = false

    /**
     * Holds the long-lived subscriptions until dispose. prefetchDisposable holds at most one
     * pending wait for loaded.
     */
    private val updateDisposable = CompositeDisposable()
    private var prefetchDisposable: Disposable = EmptyDisposable

    init {
        // effective opacity follows both the opacity and the visibility progress
        updateDisposable += merge(opacityChanged, visibilityProgressSource).subscribe {
            // The explicit this is needed because inside init a bare opacity would name the
            // constructor parameter and freeze its initial value.
            effectiveOpacity = this.opacity * visibilityProgress
        }
    }

    abstract val adapter: LayerAdapter?

    private var _map: MapViewport? = null
    val map get() = _map

    internal fun addToMap(map: MapViewport) {
        attach(map)
    }

    protected open fun attach(map: MapViewport) {
        _map = map
        // Every layer follows time changes; only animated layers react to aborted frames.
        updateDisposable += map.animator.timeChanged.subscribe(::onTimeChanged)
        if (isAnimate) {
            updateDisposable += map.animator.frameChangeAborted.subscribe {
                // An aborted frame leaves nothing to preload, so the preload times are recomputed
                // to null and subclasses are updated.
                if (isPreloading) {
                    pendingFrameChange = null
                    applyTimes()
                    update()
                }
            }
        }
        // This must run before applyVisibility because isRegionInRange reads effectiveZoomRange.
        updateEffectiveZoomRange()
        // Opacity changes arrive here through effectiveOpacityChanged. Times are recomputed only
        // when visibility actually flipped.
        updateDisposable += merge(zoomRangeChanged, effectiveOpacityChanged, fadeInChanged, fadeOutChanged)
            .subscribe {
                updateEffectiveZoomRange()
                if (applyVisibility()) {
                    applyTimes()
                    update()
                }
            }
        updateDisposable += map.moved.subscribe { onMoved() }
        // Initial evaluation: applyTimes alone decides whether to update, so the result of
        // applyVisibility is not needed here.
        applyVisibility()
        if (applyTimes()) {
            update()
        }
    }

    /**
     * Example: zoomRange 2..18, fadeIn 4..6 and fadeOut 14..16 give 4..16 (max(4,2), min(16,18)).
     * With both fades null, the result equals zoomRange.
     */
    private fun updateEffectiveZoomRange() {
        val minZoom = max(fadeIn?.first ?: zoomRange.first, zoomRange.first)
        val maxZoom = min(fadeOut?.last ?: zoomRange.last, zoomRange.last)
        effectiveZoomRange = DoubleRange(minZoom, maxZoom)
    }

    /**
     * A zoom change may flip visibility. update always runs with prefetch = true, so a known
     * prefetchTime is prefetched again even when no time changed.
     */
    protected open fun onMoved() {
        if (applyVisibility()) {
            applyTimes()
        }
        update(prefetch = true)
    }

    /**
     * Clearing the map makes isRegionInRange and the time check in applyVisibility evaluate to
     * false.
     */
    protected open fun removeFromMap() {
        _map = null
    }

    override fun activate() {
        Logger.debug("Layer") { "Layer $id activated" }
        isActive = true
    }

    /**
     * Non-animated layers ignore frame changes. For animated ones, storing the event makes
     * isPreloading true, and applyTimes derives the preload times from it.
     */
    open fun onFrameChanging(map: MapViewport, event: FrameChangingEvent) {
        if (isAnimate) {
            pendingFrameChange = event
            applyTimes()
            update()
        }
    }

    protected fun applyVisibility(): Boolean {
        val wasVisible = isVisible

        // All three must hold; with no map the result is false, and effective opacity 0.0 hides
        // the layer whatever the zoom or time.
        isVisible = effectiveOpacity > 0.0 && isRegionInRange && map?.let { timeRange.isTimeAllowed(it.animator.time) } ?: false

        if (wasVisible != isVisible) {
            Logger.debug("Layer") {
                "$id: layer visibility changed to $isVisible, opacity = $effectiveOpacity, inRegion: $isRegionInRange and inTimeRange: ${map?.let { timeRange.isTimeAllowed(it.animator.time) }}"
            }
        }

        // Callers use this flip flag to decide whether times must be recomputed.
        return wasVisible != isVisible
    }

    private fun applyDisplayTime() {
        // When visible: animated layers show the animator time, sliding non-animated layers show
        // currentTime, and others keep lastValidDisplayTime. When hidden, the value is null.
        displayTime = when {
            //returns null if not visible, but save the last valid time
            isVisible -> when {
                !isAnimate -> if (slidingEnabled) currentTime else lastValidDisplayTime
                else -> map?.animator?.time
            }
            else -> null
        }.also {
            // remember the last non-null time
            it?.let { lastValidDisplayTime = it }

        }
        // The end time is set only for visible animated layers, as the inclusive end of the
        // animator's current frame.
        displayEndTime =
            displayTime?.let { if (isAnimate) map?.animator?.currentFrameRange?.endInclusive else null }
    }


    /**
     * Returns whether anything a subclass renders from has changed, so callers can skip update
     * when nothing moved.
     */
    protected fun applyTimes(): Boolean {
        val oldDisplayTime = displayTime
        val oldDisplayEndTime = displayEndTime
        val oldPreloadTime = preloadTime
        val oldPreloadEndTime = preloadEndTime

        // updates displayTime, displayEndTime
        applyDisplayTime()

        // updates preloadTime and preloadEndTime
        applyPreloadTime()

        // true if any display or preload time changed
        return oldDisplayTime != displayTime
                || oldDisplayEndTime != displayEndTime
                || oldPreloadTime != preloadTime
                || oldPreloadEndTime != preloadEndTime
    }

    // preload times are only set when the pending frame would be visible
    private fun applyPreloadTime() {
        // With no pending frame, both preload times are cleared.
        val pendingFrame = pendingFrameChange
        if (pendingFrame == null) {
            preloadTime = null
            preloadEndTime = null
            return
        }

        val inArea = effectiveOpacity > 0 && isRegionInRange
        val inTimeRange: Boolean = when {
            !inArea -> false
            else -> when {
                // A sliding range is shifted by the frame's slideAmount, so the frame is tested
                // against where the window will be at that frame.
                slidingEnabled -> timeRange.slide(pendingFrame.slideAmount)
                else -> timeRange
            }.isTimeAllowed(pendingFrame.time)
        }

        // Both preload values are set together or both are null.
        preloadEndTime = if (inArea && inTimeRange) pendingFrame.frameRange.endInclusive else null
        preloadTime = when {
            inArea && inTimeRange -> pendingFrame.time
            else -> null
        }
    }


    /**
     * Runs [doUpdate] and, for animated layers, prefetches the next frame when needed.
     * While loading during playback, the prefetch check is repeated once loading finishes.
     */
    protected fun update(prefetch: Boolean = false) {
        // Cancels any earlier wait for loaded before the subclass refreshes.
        setPrefetchDisposable(EmptyDisposable)
        doUpdate()
        val shouldPrefetch = prefetch && prefetchTime != null
        // applyPrefetchTime sits on the left so it always runs and refreshes prefetchTime.
        // shouldPrefetch only forces a prefetch when the times did not change.
        if (isAnimate && (applyPrefetchTime() || shouldPrefetch)) {
            prefetch()
        }

        // While loading, applyPrefetchTime yields no frame. During playback, the check is retried
        // once on the next loaded event.
        if (isLoading && !isPreloading) {
            if (map?.animator?.isPlaying == true) {
                setPrefetchDisposable(loaded.first().subscribe {
                    if (isAnimate && applyPrefetchTime()) {
                        prefetch()
                    }
                })
            }
        }
    }

    protected open fun prefetch() {}


    private fun applyPrefetchTime(): Boolean {
        val oldPrefetch = prefetchTime
        val oldPrefetchEnd = prefetchEndTime
        // No next frame is sought while out of zoom range, preloading, loading or at zero
        // effective opacity.
        val nextFrame = if (isRegionInRange &&
            !isPreloading &&
            !isLoading &&
            effectiveOpacity != 0.0
        ) {
            map?.animator?.findNextFrame()?.let { nextFrame ->
                val inTimeRange = when {
                    slidingEnabled -> timeRange.slide(nextFrame.slideAmount)
                    else -> timeRange
                }.isTimeAllowed(nextFrame.time)
                // A frame outside the (possibly slid) time range is dropped, which leaves both
                // prefetch times null.
                nextFrame.takeIf { inTimeRange }
            }
        } else {
            null
        }

        prefetchTime = nextFrame?.time
        prefetchEndTime = nextFrame?.frameRange?.endInclusive
        // Reports a change in either value, so update can decide whether to call prefetch.
        return oldPrefetch != prefetchTime || oldPrefetchEnd != prefetchEndTime
    }

    /**
     * A time change resolves any pending frame. For sliding layers, the range is shifted by the
     * event's slideAmount.
     */
    protected open fun onTimeChanged(event: TimeChangedEvent) {
        val hasPreloadFrame = isPreloading
        pendingFrameChange = null
        val isTimeRangeSliding = slidingEnabled
        val oldTimeRange = timeRange
        // This local shadows the property, and oldTimeRange is taken before the shift for the
        // comparison below.
        val timeRange = when {
            isTimeRangeSliding -> timeRange.slide(event.slideAmount)
            else -> timeRange
        }
        this._timeRange = timeRange

        // a finite range may have moved relative to the current time
        if (!timeRange.isInfinite) {
            applyVisibility()
        }
        // Ending a preload forces an update even when no display time changed.
        if (applyTimes() || hasPreloadFrame) {
            update()
        }

        // The event fires only when sliding actually moved the range.
        if (isTimeRangeSliding && oldTimeRange != timeRange) {
            timeRangeSource.trigger(timeRange)
        }
    }

    protected open fun doUpdate() {
    }

    /**
     * Deactivates the layer, completes its event sources and detaches it from the map.
     */
    override fun dispose() {
        Logger.debug("Layer") { "Layer $id disposed" }
        // Subscriptions are disposed before the sources complete, and the map reference is dropped
        // last.
        deactivate()
        visibilityTransition?.dispose()
        updateDisposable.dispose()
        _isDisposed = true
        isActive = false
        loadingSource.complete()
        opacitySource.complete()
        effectiveOpacitySource.complete()
        visibilityProgressSource.complete()
        hidingSource.complete()
        hiddenSource.complete()
        showingSource.complete()
        shownSource.complete()
        zoomRangeSource.complete()
        timeRangeSource.complete()
        slidingEnabledSource.complete()
        isVisibleSource.complete()
        activeSource.complete()
        fadeInSource.complete()
        fadeOutSource.complete()
        slotSource.complete()
        removeFromMap()
    }

    override fun deactivate() {
        Logger.debug("Layer") { "Layer $id deactivate" }
        isActive = false
    }

    protected val isRegionInRange: Boolean
        get() = map?.let { effectiveZoomRange.contains(it.zoomLevel) } ?: false

    var timeRange: ComparableRange<Instant>
        get() = _timeRange
        set(value) {
            // Assigning an equal range does nothing and emits no event.
            if (value != _timeRange) {
                require(!value.isEmpty()) {
                    "$value is invalid for timeRange.  Start cannot be after end."
                }
                _timeRange = value
                // applyTimes runs only if visibility flipped or a preload is pending. The event
                // below fires even when no update happens.
                if ((applyVisibility() || isPreloading) && applyTimes()) {
                    update()
                }
                timeRangeSource.trigger(value)
            }
        }


    protected fun setLoadingState(isLoading: Boolean) {
        this.isLoading = isLoading
    }

    /**
     * Repeating the same token increments retryCount, while a new token or no prior failure starts
     * at 0. For example, token A twice gives 1, and then token B gives 0.
     */
    protected fun markFailure(requestToken: Any) {
        failure = failure?.let {
            if (it.requestToken == requestToken) {
                it.copy(
                    retryCount = it.retryCount + 1,
                    timestamp = currentTime
                )
            } else {
                LayerFailure(
                    requestToken = requestToken,
                    retryCount = 0,
                    timestamp = currentTime
                )
            }
        } ?: LayerFailure(
            requestToken = requestToken,
            retryCount = 0,
            timestamp = currentTime
        )
    }

    protected fun clearFailure() {
        failure = null
    }

    /**
     * Disposes the previous subscription before replacing it, so at most one stays live.
     */
    private fun setPrefetchDisposable(disposable: Disposable) {
        prefetchDisposable.dispose()
        prefetchDisposable = disposable
    }

    companion object {
        /**
         * The inclusive bounds checked by the opacity setter.
         */
        private val OPACITY_RANGE = DoubleRange(0.0, 1.0)
        val DEFAULT_ZOOM_RANGE = DoubleRange(0.0, 25.0)
        /**
         * Spans Instant.DISTANT_PAST to Instant.DISTANT_FUTURE.
         */
        val DEFAULT_TIME_RANGE = ComparableRange(Instant.DISTANT_PAST, Instant.DISTANT_FUTURE)
    }

}
