/*
 * Keeps an instant plus the wall-clock moment it was last set, so the instant can be advanced by
 * the real time that has passed since then. Each assignment to currentInstance goes through the
 * event delegate bound to changeEventSource. The init subscriber reacts to those changes by
 * recording the slide amount and running any one-shot callback left by endSlide. A slide is either
 * applied at once (slide, slideBy) or staged with beginSlide and committed later with endSlide,
 * while abortSlide and toggling enabled drop a staged one.
 */
package com.weather.pangea.time

import com.weather.pangea.core.EventSource
import com.weather.pangea.core.createEventSource
import com.weather.pangea.core.event
import com.weather.pangea.core.startWith
import kotlin.properties.Delegates
import kotlinx.datetime.Instant

/**
 * Manages a time that can slide forward by the real time elapsed since it was last updated.
 */
class SlidingTime(time: Instant, enabled: Boolean) {
    private val changeEventSource = createEventSource<SlideInstance>()

    /**
     * startWith prepends the current instance and drop(1) removes it again, so subscribers see
     * only later changes.
     */
    internal val changeEvent: EventSource<Instant> get() = changeEventSource.startWith(currentInstance).map { it.time }.drop(1)

    private var currentInstance by event(changeEventSource, SlideInstance(time))

    private var pendingSlide: SlideInstance? = null
    private var changeCallback: (() -> Unit)? = null

    internal var lastSlideAmount: TimeSpan = TimeSpan.ZERO
        private set

    /**
     * Any change clears a staged slide and re-creates the instance at the same time, which resets
     * its update moment to now and its slide amount to zero.
     */
    internal var enabled by Delegates.observable(enabled) { _, _, _ ->
        abortSlide()
        currentInstance = SlideInstance(currentInstance.time)
    }

    internal var time: Instant
        get() = currentInstance.time
        set(time) {
            currentInstance = SlideInstance(time)
        }

    init {
        // Runs on every change, so lastSlideAmount is always the slide amount of the newest
        // instance, zero after a plain set.
        changeEvent.subscribe {
            lastSlideAmount = currentInstance.slideAmount
            val callback = changeCallback
            if (callback != null) {
                // Cleared before it is invoked, so each callback runs at most once.
                changeCallback = null
                callback()
            }
        }
    }

    internal val pendingSlideAmount: TimeSpan get() = pendingSlide?.slideAmount ?: TimeSpan.ZERO

    internal fun slide() {
        currentInstance = currentInstance.slide()
    }

    /**
     * Computes the slid time without storing it or raising a change event.
     */
    internal fun peekSlide(): Instant {
        return currentInstance.slide().time
    }

    internal fun beginSlide(): Instant {
        return currentInstance.slide().also { pendingSlide = it }.time
    }

    internal fun endSlide(callback: () -> Unit) {
        // The callback is stored before the assignment because the change subscriber runs from it;
        // with nothing staged, the callback is dropped and never runs.
        pendingSlide?.let { pending ->
            changeCallback = callback
            currentInstance = pending
        }
        pendingSlide = null
    }

    internal fun slideBy(delta: Instant?, lastSlide: Instant) {
        abortSlide()
        currentInstance = SlideInstance.createWithSlide(delta, lastSlide)
    }

    internal fun abortSlide() {
        pendingSlide = null
    }

    internal fun complete() {
        changeEventSource.complete()
    }

    /**
     * Returns the last slide amount once, then reports zero until another change sets it.
     */
    internal fun consumeSlideAmount(): TimeSpan {
        return lastSlideAmount.also { lastSlideAmount = TimeSpan.ZERO }
    }

    private class SlideInstance(internal val time: Instant, private val updateTime: Instant, internal val slideAmount: TimeSpan) {

        internal constructor(time: Instant) : this(time, currentTime, TimeSpan.ZERO)

        companion object {
            // A null delta falls back to lastSlide, so the new time is the base time plus the span
            // timeSpanFrom gives between now and lastSlide, and that span is also kept as the
            // slide amount.
            internal fun createWithSlide(delta: Instant?, lastSlide: Instant): SlideInstance {
                val now = currentTime
                val deltaTime = delta ?: lastSlide
                val adjustedSlide = timeSpanFrom(now, lastSlide)
                val newTime = deltaTime + adjustedSlide
                return SlideInstance(newTime, now, adjustedSlide)
            }
        }

        internal fun slide(): SlideInstance {
            return createWithSlide(time, updateTime)
        }
    }
}
