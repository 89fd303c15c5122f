package com.weather.pangea.transition

import com.weather.pangea.core.Disposable
import com.weather.pangea.time.TimeSpan
import com.weather.pangea.time.systemRefreshRateTimer
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Calls its function over and over once started, until disposed.
 */
interface Looper : Disposable {
    fun start()
}

/**
 * A looper calling [fn] every [rate], or null when [rate] is not finite and positive.
 */
internal fun createRateLooper(rate: TimeSpan, fn: () -> Unit): Looper? =
    if (rate.isPositive() && rate.isFinite()) DelayLooper(rate.inWholeMilliseconds, fn) else null

/**
 * A looper calling [fn] on every frame of the display.
 */
internal fun createSystemLooper(fn: () -> Unit): Looper = object : Looper {
    private val scope = MainScope()

    override val isDisposed: Boolean
        get() = !scope.isActive

    override fun start() {
        scope.launch { systemRefreshRateTimer().collect { fn() } }
    }

    override fun dispose() {
        scope.cancel()
    }
}
