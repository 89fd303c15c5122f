/*
 * Drives an animator's playback while it is in animating mode. The playhead moves either in
 * whole-frame steps on a timed loop or by fractional tweens on each system refresh tick. start and
 * enableTweening launch one coroutine in the animator's main scope and keep it in animatingJob;
 * enableTweening cancels the previous job before launching a new one. Both loops move to a new
 * frame through changeFrames, which announces the frame, waits out any animator delay and then
 * tweens the playhead. abort can interrupt that change through a stored callback.
 */
package com.weather.pangea.time

import com.weather.pangea.core.ComparableRange
import com.weather.pangea.core.Disposable
import com.weather.pangea.core.EmptyDisposable
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.datetime.Instant

/**
 * Keeps the timing state for the animator it is given.
 */
internal class AnimationAnimatorMode(private val animator: Animator) : AnimatorMode {

    private var frameTweenedDisposable: Disposable = EmptyDisposable
    private var animatingJob: Job? = null
    /**
     * Set only while changeFrames awaits the animator delay. Running it aborts any slide, marks
     * the change unsuccessful and cancels the delay.
     */
    private var frameChangeAbortCallback: (() -> Unit)? = null
    private var timeOfLastFrameChange: Instant = currentTime
    private var timeOfLastTween: Instant = currentTime
    /**
     * True while this class tweens the playhead itself, so the resulting tween notifications and
     * aborts do not recompute the timing fields.
     */
    private var abortExpected: Boolean = false

    override fun start() {
        timeOfLastFrameChange = currentTime

        animatingJob = animator.mainScope.launch {
            configureUpdatedTimesForCurrentFrame(timeOfLastFrameChange)

            if (animator.tweeningEnabled) {
                startTweening()
            } else {
                startFrameAnimation()
            }
        }
    }

    override fun dispose() {
        animatingJob?.cancel()
        frameTweenedDisposable.dispose()
    }

    override fun abort(postAbortAction: () -> Unit) {
        if (!abortExpected) {
            configureUpdatedTimesForCurrentFrame()
        }

        // The callback is cleared before it is invoked, so a nested abort cannot run it twice.
        // frameChangeAbortedSource fires only when a pending frame change was interrupted.
        val frameChangeAbortCallback = frameChangeAbortCallback
        this.frameChangeAbortCallback = null
        frameChangeAbortCallback?.invoke()
        postAbortAction()
        if (frameChangeAbortCallback != null) {
            animator.frameChangeAbortedSource.trigger(Unit)
        }
    }

    /**
     * Returns null while the animator is delayed. When sliding wraps to frame 1, the preview start
     * is the peeked slide start plus the span between now and the estimated next-frame time. That
     * span is zero once that time has passed.
     */
    override fun findNextFrame(): FramePreview? = if (animator.isDelayed) {
        null
    } else if (animator.slidingEnabled && nextFrame == 1) {
        val currentTime = currentTime
        val estimatedNow = estimatedTimeForNextFrame
        val delta = if (currentTime > estimatedNow) {
            TimeSpan.ZERO
        } else {
            timeSpanFrom(estimatedNow, currentTime)
        }
        val startTime = animator.slidingStartTime.peekSlide() + delta

        val totalDelta = timeSpanFrom(startTime, animator.startTime)

        FramePreview(
            startTime + animator.calculateTimeForFrame(nextFrame),
            nextFrame,
            totalDelta,
            ComparableRange(
                startTime + animator.calculateTimeForFrame(nextFrame),
                startTime + animator.calculateTimeForFrame(nextFrame + 1)
            )
        )
    } else {
        FramePreview(
            animator.findTime(nextFrame),
            nextFrame,
            TimeSpan.ZERO,
            ComparableRange(animator.findTime(nextFrame), animator.findTime(nextFrame + 1))
        )
    }

    override val isAnimatingMode: Boolean
        get() = true

    override val isAnimationActive: Boolean
        get() = canPlayNextFrame

    override fun enableTweening(enabled: Boolean) {
        animatingJob?.cancel()

        animatingJob = animator.mainScope.launch {
            if (enabled) {
                configureUpdatedTimesForCurrentFrame(currentTime)
                startTweening()
            } else {
                startFrameAnimation()
            }
        }
    }

    /**
     * tweenTarget can be fractional. For example, changeFrames(3, 3.1) enters frame 3 but tweens
     * to 3.1 to keep an overshoot.
     */
    private suspend fun changeFrames(frame: Int, tweenTarget: Double = frame.toDouble()) {
        val isSliding = animator.slidingEnabled && frame == 1
        var successfulFrameChange = true

        val startTime = if (isSliding) {
            animator.slidingStartTime.beginSlide()
        } else {
            animator.startTime
        }

        frameChangeAbortCallback = {
            animator.slidingStartTime.abortSlide()
            successfulFrameChange = false
            animator.cancelDelay()
        }

        val arrivalTime = startTime + animator.calculateTimeForFrame(frame)

        animator.frameChangingSource.trigger(
            FrameChangingEvent(
                frame,
                arrivalTime,
                animator.slidingStartTime.pendingSlideAmount,
                ComparableRange(
                    arrivalTime,
                    if (frame == animator.length) {
                        // The last frame has no following frame, so its range collapses to its
                        // arrival time.
                        arrivalTime
                    } else {
                        startTime + animator.calculateTimeForFrame(frame + 1)
                    }
                )
            )
        )

        // The callback is cleared after waiting, so a later abort cannot touch this completed
        // change.
        val wasDelayed = animator.awaitDelay()
        frameChangeAbortCallback = null

        if (successfulFrameChange) {
            var tweenTo = tweenTarget

            // After a delay the target snaps to the whole frame and timing restarts from now, so
            // the delay does not count as progress.
            if (wasDelayed) {
                tweenTo = frame.toDouble()
                timeOfLastFrameChange = currentTime
                timeOfLastTween = timeOfLastFrameChange
            }

            abortExpected = true

            if (isSliding) {
                animator.slidingStartTime.endSlide {
                    animator.playhead.tween(tweenTo)
                }
            } else {
                animator.playhead.tween(tweenTo)
            }

            abortExpected = false
        }
    }

    /**
     * Subscribes so that tweens not started here recompute the timing fields. It then advances on
     * every refresh tick until the job is cancelled.
     */
    private suspend fun startTweening() {
        frameTweenedDisposable.dispose()
        frameTweenedDisposable = animator.playhead.frameTweened.subscribe {
            if (!abortExpected) {
                configureUpdatedTimesForCurrentFrame()
            }
        }

        animator.systemRefreshFlow.collect {
            val currentTime = currentTime
            val timeSinceCurrentFrame = currentTime - timeOfLastFrameChange

            if (animator.playhead.frame == animator.playhead.length) {
                // On the last frame the playhead holds without tweening until the dwell or play
                // rate has elapsed, then wraps to frame 1.
                if (timeSinceCurrentFrame >= playRateForCurrentFrame.duration) {
                    // The animator should enter a new frame.
                    timeOfLastFrameChange = currentTime
                    timeOfLastTween = currentTime
                    changeFrames(1)
                }
            } else {
                // Progress toward the next frame, capped at 20% past it
                val percentToNextFrame = (timeSinceCurrentFrame / animator.playRate.duration)
                    .coerceAtMost(1.2)
                val tweeningRate = animator.tweeningRate
                val timeSinceLastTween = currentTime - timeOfLastTween

                // Skips ticks that arrive sooner than tweeningRate unless a frame boundary was
                // reached. With a 1000 ms play rate and 400 ms elapsed, percent is 0.4, so a tick
                // 50 ms after the last tween is skipped when tweeningRate is 100 ms.
                if (percentToNextFrame < 1.0 && tweeningRate != null && timeSinceLastTween < tweeningRate.duration) {
                    return@collect
                }

                timeOfLastTween = currentTime
                // For example, frame 2 with percent 0.4 gives 2.4. The result is capped at the
                // playhead length.
                val nextFrame = (animator.playhead.frame + percentToNextFrame)
                    .coerceAtMost(animator.playhead.length.toDouble())

                if (percentToNextFrame >= 1.0) {
                    // The animator should try to enter a new frame.
                    timeOfLastFrameChange = currentTime - (animator.playRate * (percentToNextFrame - 1.0))
                    changeFrames(nextFrame.toInt(), nextFrame)
                } else { // The animator should tween to a new time.
                    abortExpected = true
                    animator.playhead.tween(nextFrame)
                    abortExpected = false
                }
            }
        }
    }

    /**
     * Sleeps until the current frame's rate has elapsed; an overdue frame gives a non-positive
     * delay, which returns at once. It then steps to the next frame, wrapping after the last.
     */
    private suspend fun startFrameAnimation() {
        while (true) {
            val currentTime = currentTime
            val timeSinceCurrentFrame = currentTime - timeOfLastFrameChange
            val sleepTime = (playRateForCurrentFrame.duration - timeSinceCurrentFrame).inWholeMilliseconds
            delay(sleepTime)

            timeOfLastFrameChange = com.weather.pangea.time.currentTime
            changeFrames(nextFrame)
        }
    }

    /**
     * Backdates the frame-change time by the tween already done. A 1000 ms play rate at tween
     * percentage 0.25 puts the change 250 ms before the given time.
     */
    private fun configureUpdatedTimesForCurrentFrame(timeOfLastTween: Instant = currentTime) {
        val lastFrameEstimateDelta = (animator.playRate * animator.playhead.tweenPercentage)
        timeOfLastFrameChange = timeOfLastTween - lastFrameEstimateDelta
        this.timeOfLastTween = timeOfLastTween
    }

    private val estimatedTimeForNextFrame: Instant
        get() = timeOfLastFrameChange + playRateForCurrentFrame

    private val playRateForCurrentFrame: TimeSpan
        get() = when {
            // The last frame lingers for dwellRate when one is set.
            isOnLastFrame -> animator.dwellRate ?: animator.playRate
            else -> animator.playRate
        }

    /**
     * Wraps around. With length 5, frame 5 gives 1 and frame 2 gives 3.
     */
    private val nextFrame: Int
        get() = (animator.playhead.frame % animator.length) + 1

    private val isOnLastFrame: Boolean
        get() = animator.playhead.frame == animator.length

    /**
     * Playback continues while looping is on or until the last frame is reached.
     */
    private val canPlayNextFrame: Boolean
        get() = animator.loopingEnabled || !isOnLastFrame
}
