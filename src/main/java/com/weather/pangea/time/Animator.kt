/*
 * Drives a time animation over a storyboard of frame spans: a Playhead holds the current frame,
 * and each frame maps to an instant as startTime plus the storyboard offset for that frame. When
 * idle, the animator runs a simulated mode; while playing, it runs an animation mode. Frame,
 * storyboard and start-time changes go through the current mode's abort before the frame time is
 * recomputed and published as timeChanged. When not playing, a coroutine calls slide on the
 * sliding start time at slidingRate intervals. Every event source is completed on dispose, and the
 * scope is cancelled first.
 */
package com.weather.pangea.time

import com.weather.pangea.core.Activatable
import com.weather.pangea.core.ComparableRange
import com.weather.pangea.core.CompositeDisposable
import com.weather.pangea.core.EventSource
import com.weather.pangea.core.Maybe
import com.weather.pangea.core.Round
import com.weather.pangea.core.createEventSource
import com.weather.pangea.core.event
import com.weather.pangea.core.mergeWith
import com.weather.pangea.core.optionalEvent
import kotlin.math.ceil
import kotlin.math.roundToInt
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.datetime.Instant

/**
 * Besides the public options, the internal constructor takes a coroutine context and a refresh
 * flow; frame is used only as the default for frameTween, and the playhead is built from
 * frameTween.
 */
public class Animator internal constructor(
    dwellRate: TimeSpan? = null,
    frame: Int = 1,
    loopingEnabled: Boolean = true,
    playRate: TimeSpan? = null,
    slidingEnabled: Boolean = true,
    slidingRate: TimeSpan? = null,
    startTime: Instant? = null,
    storyBoard: List<FrameSpan>? = null,
    coroutineContext: CoroutineContext = Dispatchers.Main,
    internal val systemRefreshFlow: Flow<Unit> = systemRefreshRateTimer(),
    tweeningEnabled: Boolean = false,
    tweeningRate: TimeSpan? = null,
    frameTween: Double = frame.toDouble()
) : Activatable {
    /**
     * A null coroutineContext falls back to Dispatchers.Main, and a null refresh flow falls back
     * to systemRefreshRateTimer().
     */
    public constructor(options: AnimatorOptions) : this(
        options.dwellRate,
        options.frame,
        options.loopingEnabled,
        options.playRate,
        options.slidingEnabled,
        options.slidingRate,
        options.startTime,
        options.storyBoard,
        options.coroutineContext ?: Dispatchers.Main,
        options.systemRefreshFlow ?: systemRefreshRateTimer(),
        options.tweeningEnabled,
        options.tweeningRate,
        options.frameTween
    )

    /**
     * Holds the subscriptions made in init, so dispose releases them together.
     */
    private val disposables = CompositeDisposable()
    /**
     * With a SupervisorJob, a failing child such as the sliding loop does not cancel this scope;
     * isDisposed is derived from whether this scope is active.
     */
    internal val mainScope = CoroutineScope(SupervisorJob() + coroutineContext)
    private val _storyBoard = StoryBoard(storyBoard ?: DEFAULT_STORYBOARD)
    private val isDefaultStartTime = startTime == null

    public var storyBoard: List<FrameSpan>
        get() = _storyBoard.frameSpans
        set(value) {
            // Assigning an equal list does nothing; otherwise the framesChanged subscriptions in
            // init resize the playhead and recompute the frame time.
            if (value != _storyBoard.frameSpans) {
                animationMode.abort { _storyBoard.frameSpans = value }
            }
        }
    /**
     * A null startTime means the current time at construction.
     */
    internal val slidingStartTime = SlidingTime(startTime ?: getCurrentTime(), slidingEnabled)
    public val playhead = Playhead(_storyBoard.frameCount, frameTween)
    private val playRateSource = createEventSource<TimeSpan>()
    /**
     * An invalid rate (zero, negative or infinite) makes require throw IllegalArgumentException,
     * and the stored value is not changed.
     */
    public var playRate by event(playRateSource, playRate ?: DEFAULT_PLAY_RATE) {
        require(it.isPositive() && it.isFinite()) { "playRate, $it, must be finite and positive" }
    }
    private val dwellRateSource = createEventSource<Maybe<TimeSpan>>()
    public val dwellRateChanged: EventSource<Maybe<TimeSpan>> = dwellRateSource
    /**
     * Unlike playRate, null passes validation, so the dwell rate can be unset.
     */
    public var dwellRate by optionalEvent(dwellRateSource, dwellRate) {
        require(it == null || (it.isPositive() && it.isFinite())) { "dwellRate, $it, must be finite and positive" }
    }
    private val slidingSource = createEventSource<Boolean>()
    private val slidingRateSource = createEventSource<TimeSpan>()
    /**
     * Validated once at construction; the setter is private.
     */
    public var slidingRate: TimeSpan by event(slidingRateSource, slidingRate ?: DEFAULT_SLIDING_RATE) {
        require(it.isPositive() && it.isFinite()) { "slidingRate, $it, must be finite and positive" }
    }
        private set
    private val tweeningRateSource = createEventSource<Maybe<TimeSpan>>()
    public var tweeningRate by optionalEvent(tweeningRateSource, tweeningRate) {
        require(it == null || (it.isPositive() && it.isFinite())) { "tweeningRate, $it, must be finite and positive" }
    }
        private set
    private val tweeningEnabledSource = createEventSource<Boolean>()
    public var tweeningEnabled by event(tweeningEnabledSource, tweeningEnabled)
        private set
    private val startedSource = createEventSource<Unit>()
    private val stoppedSource = createEventSource<Unit>()
    private val delayedSource = createEventSource<TimeSpan>()
    private val resumedSource = createEventSource<Unit>()
    internal val frameChangingSource = createEventSource<FrameChangingEvent>()
    internal val frameChangeAbortedSource = createEventSource<Unit>()
    private val timeChangedSource = createEventSource<TimeChangedEvent>()
    /**
     * Placeholder at epoch zero with no end; init replaces it before any public read.
     */
    private var frameTime = FrameTime(Instant.fromEpochSeconds(0), null)
    private val loopingChangedSource = createEventSource<Boolean>()
    public var loopingEnabled by event(loopingChangedSource, loopingEnabled)
        private set
    /**
     * Swapped for an AnimationAnimatorMode by play and back to a simulated mode by stop.
     */
    private var animationMode: AnimatorMode = SimulatedAnimatorMode(this)
    private var isActive = true
    /**
     * Non-null while a delay is pending; isDelayed reads only this.
     */
    private var pauser: TimeoutCompletable? = null
    private var slidingJob: Job? = null

    init {
        // The placeholder always differs from the computed value, so this stores the first real
        // frame time.
        setFrameTime(calculateFrameTime())

        // Stops playback once the current mode no longer has an active animation
        val stopWhenInactive: (Any) -> Unit = {
            if (!animationMode.isAnimationActive) {
                stop()
            }
        }

        // Keeps the playhead length equal to the storyboard frame count.
        disposables += _storyBoard.framesChanged.subscribe { playhead.length = _storyBoard.frameCount }
        disposables += playhead.frameChanged.subscribe {
            animationMode.abort { setFrameTime(calculateFrameTime()) }
        }
        // stop returns early unless playing, so these three subscriptions have no effect while
        // idle.
        disposables += loopingChanged.subscribe(stopWhenInactive)
        disposables += playhead.frameChanged.subscribe(stopWhenInactive)
        disposables += playhead.lengthChanged.subscribe(stopWhenInactive)
        // A start-time change and a storyboard change both require a new frame time, so one
        // subscription handles both.
        disposables += slidingStartTime.changeEvent.mergeWith(_storyBoard.framesChanged)
            .subscribe { setFrameTime(calculateFrameTime()) }
        disposables += tweeningEnabledChanged.subscribe { enabled ->
            animationMode.enableTweening(enabled)
        }
        animationMode.start()
        // Sliding is only started here when enabled; the setter below starts or stops it later.
        if (slidingEnabled) {
            startSliding()
        }
    }

    public var slidingEnabled: Boolean
        get() = slidingStartTime.enabled
        set(value) {
            // Setting the same value returns early, so the sliding event fires only on a real
            // change.
            if (slidingStartTime.enabled == value) {
                return
            }
            slidingStartTime.enabled = value
            if (value) {
                // While playing, sliding is not started; stop restarts it when playback ends,
                // provided the animator is active.
                if (!isPlaying && isActive()) {
                    startSliding()
                }
            } else {
                stopSliding()
            }
            slidingSource.trigger(value)
        }

    public val tweeningEnabledChanged: EventSource<Boolean> get() = tweeningEnabledSource

    public val started: EventSource<Unit> get() = startedSource

    public val stopped: EventSource<Unit> get() = stoppedSource

    public var startTime: Instant
        get() = slidingStartTime.time
        set(value) {
            // The slidingStartTime change event triggers the frame-time recompute subscribed in
            // init.
            animationMode.abort { slidingStartTime.time = value }
        }

    public val frameChanging: EventSource<FrameChangingEvent> get() = frameChangingSource

    public val frameChangeAborted: EventSource<Unit> get() = frameChangeAbortedSource

    public val timeChanged: EventSource<TimeChangedEvent> get() = timeChangedSource

    private fun setFrameTime(frameTime: FrameTime) {
        // A pending non-zero slide amount forces the event even when the frame time is unchanged,
        // so a slide is still reported; the amount is consumed into the event.
        if (this.frameTime != frameTime || slidingStartTime.lastSlideAmount != TimeSpan.ZERO) {
            this.frameTime = frameTime
            timeChangedSource.trigger(
                TimeChangedEvent(
                    time = frameTime.start,
                    slideAmount = slidingStartTime.consumeSlideAmount(),
                    frameRange = ComparableRange(frameTime.start, frameTime.end ?: frameTime.start)
                )
            )
        }
    }

    public val time get() = frameTime.start

    /**
     * At the last frame the end is null, so the range collapses to start..start.
     */
    public val currentFrameRange: ComparableRange<Instant>
        get() = ComparableRange(frameTime.start, frameTime.end ?: frameTime.start)

    public val loopingChanged: EventSource<Boolean> get() = loopingChangedSource.uniqueUntilChanged()

    public val length get() = playhead.length

    public val frameChanged: EventSource<Int> get() = playhead.frameChanged

    /**
     * A new pauser emits delayed with its duration; clearing emits resumed only if a pauser was
     * set, so clearing twice emits it once.
     */
    private fun setPauser(pauser: TimeoutCompletable?) {
        val wasPaused = this.pauser != null
        this.pauser = pauser
        if (pauser != null) {
            delayedSource.trigger(pauser.duration)
        } else if (wasPaused) {
            resumedSource.trigger(Unit)
        }
    }

    /**
     * Cancelling mainScope in dispose is what makes this true.
     */
    override val isDisposed get() = !mainScope.isActive

    public fun isActive(): Boolean = isActive && !isDisposed

    /**
     * Frames are 1-based; for frame 2 of 3, end is startTime plus the offset of frame 3, and at
     * frame 3 the end is null.
     */
    private fun calculateFrameTime() = FrameTime(
        start = startTime + _storyBoard.calculateTimeForFrame(playhead.frame),
        end = if (playhead.frame == length) null else startTime + _storyBoard.calculateTimeForFrame(playhead.frame + 1)
    )

    /**
     * Returns early when already playing, deactivated or disposed.
     */
    public fun play() {
        if (isPlaying || !isActive()) {
            return
        }
        val animationMode = AnimationAnimatorMode(this)
        // When the new mode reports no active animation, nothing changes and started does not
        // fire.
        if (!animationMode.isAnimationActive) {
            return
        }
        // started fires before sliding stops and before the old mode is disposed.
        startedSource.trigger(Unit)
        stopSliding()
        this.animationMode.dispose()
        this.animationMode = animationMode
        animationMode.start()
    }

    public val isPlaying: Boolean get() = animationMode.isAnimatingMode && !isDisposed

    public val isDelayed: Boolean get() = pauser != null

    public fun stop() {
        if (!isPlaying) {
            return
        }
        // The animating mode is disposed and any delay is cleared, which emits resumed if a delay
        // was pending.
        animationMode.dispose()
        setPauser(null)
        // Inside abort, stopped fires, and the simulated mode replaces the old one; if active and
        // sliding, an immediate slide runs before the periodic loop restarts.
        animationMode.abort {
            stoppedSource.trigger(Unit)
            animationMode = SimulatedAnimatorMode(this)
            animationMode.start()
            if (isActive() && slidingEnabled) {
                slidingStartTime.slide()
                startSliding()
            }
        }
    }

    /**
     * A zero duration is allowed; the call is ignored unless the current mode has an active
     * animation.
     */
    public fun delay(duration: TimeSpan) {
        require(!duration.isNegative()) { "cannot delay for a negative duration, $duration." }
        if (animationMode.isAnimationActive) {
            val oldPauser = pauser
            // The new pauser is installed before the old one is cancelled, so only delayed fires
            // and no resumed event appears in between.
            setPauser(TimeoutCompletable(duration))
            oldPauser?.cancel()
        }
    }

    /**
     * Completes any pending pauser; resumed fires only if one existed.
     */
    public fun resume() {
        pauser?.complete()
        setPauser(null)
    }

    // Waits until the current delay finishes; returns false when no delay is pending
    internal suspend fun awaitDelay(): Boolean =
        if (pauser != null) {
            // Re-reads pauser on each pass, so a replacement installed by delay is awaited in
            // turn; the loop ends when await returns true or pauser is null.
            do {} while (pauser?.await() == false)
            setPauser(null)
            true
        } else {
            false
        }

    /**
     * Same effect as resume, for internal callers.
     */
    internal fun cancelDelay() {
        pauser?.complete()
        setPauser(null)
    }

    private fun stopSliding() {
        slidingJob?.cancel()
    }

    private fun startSliding() {
        // Cancelling first keeps at most one sliding loop running.
        slidingJob?.cancel()
        slidingJob = mainScope.launch {
            // The first slide waits one full interval; inWholeMilliseconds truncates
            // sub-millisecond rates.
            delay(slidingRate.inWholeMilliseconds)
            while (true) {
                // Slides are skipped while the mode has an active animation, but the loop keeps
                // running.
                if (!animationMode.isAnimationActive) {
                    slidingStartTime.slide()
                }
                delay(slidingRate.inWholeMilliseconds)
            }
        }
    }

    public fun slideBy(instant: Instant?, lastSlide: Instant) {
        slidingStartTime.slideBy(instant, lastSlide)
        // Restarting the loop makes the next periodic slide wait a full interval after this manual
        // one.
        startSliding()
    }

    public fun findFrame(time: Instant, round: Round): Int {
        // The time is converted to a millisecond offset from startTime before the storyboard
        // lookup.
        return _storyBoard.findFrame(time.toEpochMilliseconds() - startTime.toEpochMilliseconds(), round)
    }

    public fun findFrame(percent: Double, round: Round): Int {
        // The clamped percent spans frameCount minus 1 gaps; with 5 frames and 0.3, frame is 1.2,
        // so DOWN gives 2, UP gives 3 and NEAREST gives 2 after adding 1.
        val frame = (_storyBoard.frameCount - 1) * percent.coerceIn(0.0, 1.0)
        return when (round) {
            Round.DOWN -> frame.toInt()
            Round.UP -> ceil(frame).toInt()
            Round.NEAREST -> frame.roundToInt()
        } + 1
    }

    public fun findTime(frame: Int): Instant {
        // Out-of-range frames are clamped, so 0 gives the time of frame 1.
        return startTime + _storyBoard.calculateTimeForFrame(frame.coerceIn(1, length))
    }

    /**
     * Unlike findTime, this does not clamp the frame.
     */
    internal fun calculateTimeForFrame(frame: Int) = _storyBoard.calculateTimeForFrame(frame)

    public fun findNextFrame(): FramePreview? {
        return animationMode.findNextFrame()
    }

    override fun dispose() {
        // Cancelling the scope first stops the sliding loop and makes isDisposed true before the
        // sources complete.
        mainScope.cancel()
        disposables.dispose()
        setPauser(null)
        playhead.complete()
        frameChangingSource.complete()
        loopingChangedSource.complete()
        slidingRateSource.complete()
        slidingStartTime.complete()
        slidingSource.complete()
        startedSource.complete()
        stoppedSource.complete()
        playRateSource.complete()
        dwellRateSource.complete()
        timeChangedSource.complete()
        tweeningRateSource.complete()
        tweeningEnabledSource.complete()
        delayedSource.complete()
        resumedSource.complete()
        _storyBoard.dispose()
    }

    override fun activate() {
        // Returns early if already active; playback is not resumed, only sliding.
        if (isActive()) {
            return
        }
        isActive = true
        if (slidingEnabled) {
            startSliding()
        }
    }

    override fun deactivate() {
        isActive = false
        // isActive is already false, so stop does not restart sliding; stopSliding then cancels
        // any sliding loop left from the idle state.
        stop()
        stopSliding()
    }
}
