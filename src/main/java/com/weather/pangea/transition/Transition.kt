package com.weather.pangea.transition

import com.weather.pangea.core.Disposable
import com.weather.pangea.core.TriggerableEventSource
import com.weather.pangea.core.createEventSource
import com.weather.pangea.time.TimeSpan
import com.weather.pangea.time.currentTime
import com.weather.pangea.time.minus
import com.weather.pangea.time.timeSpanFrom
import kotlinx.datetime.Instant

private typealias ChangeCallback = (Any) -> Unit

/**
 * Interpolates between values via [keyFrames] and invokes [onChange] with the current value
 */
class Transition(
    private val startValue: Any,
    private val keyFrames: List<KeyFrame>,
    private val interpolator: Interpolator,
    private val isReversed: Boolean,
    private val playRate: TimeSpan?,
    private val onChange: ChangeCallback) : Disposable {
    var isPlaying: Boolean = false
        private set
    var loopingEnabled: Boolean = false
    private var disposed: Boolean = false

    // status tracking
    private var lastModifiedTime: Instant = Instant.DISTANT_PAST
    private var elapsed: TimeSpan = TimeSpan()
    private var _isReversed: Boolean = isReversed
    private val duration: TimeSpan
    private val hasEnded: Boolean
        get() {
            return elapsed == endOfTransition
        }

    // end of transition depends on direction
    private val endOfTransition: TimeSpan
        get() {
            return if (_isReversed) TimeSpan.ZERO else duration
        }

    private var autoFlip: Boolean = false

    init {
        var dur = 0L
        for (keyFrame in this.keyFrames) {
            dur += keyFrame.span.inWholeMilliseconds
        }
        this.duration = TimeSpan(0, 0, 0, 0, dur)
        // Checked after summing, so an empty list yields a zero duration before this throws.
        if (this.keyFrames.isEmpty()) {
            throw IllegalArgumentException("Transition must have at least one KeyFrame")
        }
    }

    private val resumedSource: TriggerableEventSource<Unit> = createEventSource()

    private val startedSource: TriggerableEventSource<Unit> = createEventSource()

    private val stoppedSource: TriggerableEventSource<Unit> = createEventSource()

    override val isDisposed: Boolean
        get() = disposed

    private var timeOfLastUpdate: Instant = currentTime

    /**
     * update time and apply the interpolated value
     */
    internal fun update(now: Instant) {
        // With playRate 100ms and ticks every 16ms, roughly every seventh tick gets through.
        if (playRate != null && timeSpanFrom(timeOfLastUpdate, now) < playRate) {
            // throttle update calls to go through at most once per [playRate]
            return
        }
        timeOfLastUpdate = now
        // Elapsed time since the transition's start; resume sets lastModifiedTime back by the
        // prior elapsed so playback continues.
        elapsed = timeSpanFrom(now, lastModifiedTime)
        // ensure we never exceed the transition's bounds
        elapsed = elapsed.coerceAtMost(duration)
        // Reversed playback maps elapsed onto the far end, e.g. duration 1000ms and 300ms elapsed
        // gives 700ms.
        if (_isReversed) {
            // if we're going backwards, get the elapsed time from the end
            elapsed = duration.minus(elapsed)
        }
        // iterate until we find the corresponding keyframe
        var tempTotal = TimeSpan()
        var tempElapsed = elapsed
        var keyframeIndex = 0

        // Finds the first keyframe whose cumulative end reaches elapsed; tempElapsed becomes the
        // offset inside that keyframe. Spans 200ms and 300ms with elapsed 350ms pick index 1 at
        // 150ms.
        for (i in keyFrames.indices) {
            val keyFrame = keyFrames[i]
            tempTotal = tempTotal.plus(keyFrame.span)
            if (elapsed <= tempTotal) {
                keyframeIndex = i
                break
            }
            tempElapsed = tempElapsed.minus(keyFrame.span)
        }
        // interpolate
        val percent = tempElapsed.inWholeMilliseconds.toDouble() / keyFrames[keyframeIndex].span.inWholeMilliseconds
        // The first keyframe interpolates from startValue; later ones from the previous keyframe's
        // value.
        val interpStartValue = if (keyframeIndex == 0) startValue else keyFrames[keyframeIndex - 1].value
        val interpEndValue = keyFrames[keyframeIndex].value
        val interpolatedValue = interpolator(interpStartValue, interpEndValue, keyFrames[keyframeIndex].easing(percent))
        // notify
        onChange(interpolatedValue)

        // hasEnded compares elapsed with the end for the current direction, so reversed playback
        // ends at zero.
        if (!hasEnded) return

        if (autoFlip) {
            _isReversed = !_isReversed
            this.elapsed = endOfTransition
        }
        // Restarting the clock makes the next update begin the loop again from the start.
        if (loopingEnabled) {
            this.elapsed = endOfTransition
            lastModifiedTime = currentTime
        } else {
            // we ended and are not looping
            stop()
        }
    }

    /**
     * Starting always resets progress to zero; resume keeps the current position.
     */
    fun start() {
        if (isDisposed) {
            throw IllegalStateException("Transition can't be started since it's already disposed")
        }
        if (isPlaying) return
        isPlaying = true
        lastModifiedTime = currentTime
        elapsed = TimeSpan()
        add(this)
        startedSource.trigger(Unit)
    }

    fun resume() {
        if (isDisposed) {
            throw IllegalStateException("Transition can't be resumed since it's already disposed")
        }
        if (isPlaying) return
        isPlaying = true
        // if we finished or didn't start, we restart, otherwise we continue from where we were
        lastModifiedTime = if (hasEnded) {
            currentTime
        } else {
            // subtract how long we had played (elapsed is mirrored when reversed) to continue from there
            currentTime.minus(if (_isReversed) duration.minus(elapsed) else elapsed)
        }
        add(this)
        resumedSource.trigger(Unit)
    }

    fun stop() {
        if (isDisposed) {
            throw IllegalStateException("Transition can't be stopped since it's already disposed")
        }
        isPlaying = false
        // Removal is only queued; the group applies it at the next processPending, so stopping
        // inside update is allowed.
        remove(this)
        stoppedSource.trigger(Unit)
    }

    override fun dispose() {
        if (!isDisposed) {
            // stop throws once disposed, so it must run before the flag is set.
            stop()
            disposed = true
        }
    }

    companion object {

        private val ONE_HUNDRED_TWENTY_FPS = TimeSpan(0, 0, 0, 0, 8)
        val SIXTY_FPS = TimeSpan(0, 0, 0, 0, 16)
        private val THIRTY_FPS = TimeSpan(0, 0, 0, 0, 32)

        /**
         * rate at which running transitions are updated; if null, the system looper is used
         */
        var tickRate: TimeSpan? = SIXTY_FPS
            private set
        private var looper: Looper? = null
        /**
         * Shared by every Transition; all play on a single looper.
         */
        private val transitions = TransitionGroup()


        private fun loop() {
            transitions.processPending()
            if (transitions.isEmpty) return

            // Runs on every tick; once no transitions remain, the looper is disposed and cleared
            // so the next add creates a new one.
            val fn = {
                transitions.processPending()
                if (transitions.isEmpty) {
                    looper?.dispose()
                    looper = null
                }
                transitions.update(currentTime)
            }

            // try creating a looper based on [tickRate], fall back to system looper
            looper = if (tickRate != null) {
                // Falls back to the system looper if no rate looper is created.
                createRateLooper(tickRate ?: SIXTY_FPS, fn) ?: createSystemLooper(fn)
            } else {
                createSystemLooper(fn)
            }
            looper?.start()
        }

        private fun add(transition: Transition) {
            transitions += transition
            // we need to get the animation loop going
            if (looper == null) {
                // Only one looper exists at a time; later adds join the running loop.
                loop()
            }
        }

        private fun remove(transition: Transition) {
            transitions -= transition
        }
    }
}
