package com.weather.pangea.time

import com.weather.pangea.core.ComparableRange
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch
import kotlin.collections.ArrayDeque

/**
 * Simulates animating the frames in the [Animator], which causes the frame change event and
 * animation callbacks to be called with a delay between each frame change.
 */
class SimulatedAnimatorMode(private val animator: Animator) : AnimatorMode {
    private var frameChangeAbortCallback: ((keepChanging: Boolean) -> Unit)? = null
    private var animationActive = false
    private var simulationJob: Job? = null
    private val simulationFlow = MutableStateFlow<Int?>(null)
    private val changeQueue = ArrayDeque<Int>()

    override val isAnimationActive: Boolean get() = animationActive

    override val isAnimatingMode: Boolean get() = false

    override fun findNextFrame(): FramePreview? = null

    override fun start() {
        simulationJob = animator.mainScope.launch {
            simulationFlow.filterNotNull().collect {
                while (changeQueue.isNotEmpty()) {
                    val target = changeQueue.removeFirst()
                    // Targets past the end are clamped to the animator length, so a request for
                    // frame 50 with length 10 ends at frame 10.
                    var correctedFrame = target.coerceAtMost(maximumValue = animator.length)

                    var abortOccurred = false
                    // Loops until the playhead reaches the target one frame per pass; an abort
                    // stops the loop even if frames remain.
                    while (!abortOccurred && correctedFrame != animator.playhead.frame) {
                        animationActive = true
                        abortOccurred = changeFrames(correctedFrame)
                        if (abortOccurred) { break }

                        // if the length of the animation changes while animating, update the end frame
                        correctedFrame = target.coerceAtMost(maximumValue = animator.length)
                    }
                    animationActive = false
                }
            }
        }
    }

    override fun enableTweening(enabled: Boolean) {}

    override fun abort(postAbortAction: () -> Unit) {
        abort(postAbortAction, true)
    }

    /**
     * The callback is cleared before it runs, so a second abort for the same frame change does
     * nothing and fires no aborted event.
     */
    private fun abort(postAbortAction: (() -> Unit)?, keepChanging: Boolean) {
        val callback = frameChangeAbortCallback
        frameChangeAbortCallback = null
        callback?.invoke(keepChanging)
        postAbortAction?.invoke()
        // The aborted event fires only when a frame change was actually in progress.
        if (callback != null) { animator.frameChangeAbortedSource.trigger(Unit) }
    }

    /**
     * Queued targets are cleared first so the collector finds no further work after the
     * in-progress change is aborted.
     */
    override fun dispose() {
        changeQueue.clear()
        abort(null, false)
        simulationJob?.cancel()
    }

    /**
     * Returns true when the caller should stop stepping toward the target, that is on an abort
     * with keepChanging false.
     */
    private suspend fun changeFrames(simulatedFrame: Int): Boolean {
        var completed = true
        var keepChanging = true

        val startTime = animator.startTime

        frameChangeAbortCallback = { keepChangingAfterAbort ->
            completed = false
            keepChanging = keepChangingAfterAbort

            // we need to cancel the delay in the animator itself, not in this suspending lambda function.
            // canceling the delay is important to allow us to abort animation, otherwise it just keeps going.
            animator.cancelDelay()
        }

        val time = startTime + animator.calculateTimeForFrame(simulatedFrame)

        // The last frame has no following frame, so its range collapses to a single instant.
        val nextTime = if (simulatedFrame == animator.length) { time } else { startTime + animator.calculateTimeForFrame(simulatedFrame + 1) }

        animator.frameChangingSource.trigger(FrameChangingEvent(
                frame = simulatedFrame,
                time = time,
                slideAmount = animator.slidingStartTime.pendingSlideAmount,
                frameRange = ComparableRange(time, nextTime)))

        // The abort callback cancels this delay; without that the frame change would wait out its
        // full delay.
        animator.awaitDelay()

        // done changing from this frame
        frameChangeAbortCallback = null

        // The playhead only moves when the delay ran out without an abort.
        if (completed) { animator.playhead.move(simulatedFrame) }

        // if the change was not aborted, naturally or by seek, tell the caller that it exited
        // naturally so it can stop trying to play forward.
        return completed || !keepChanging
    }
}
