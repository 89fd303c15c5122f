/*
 * Calls callback repeatedly on the main-dispatcher coroutine scope until dispose cancels that
 * scope.
 */
package com.weather.pangea.transition

import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * calls [callback] every [rateMs] milliseconds
 */
class DelayLooper(private val rateMs: Long, private val callback: () -> Unit) : Looper {
    private val scope = MainScope()
    override val isDisposed: Boolean
        get() = !scope.isActive

    override fun start() {
        scope.launch {
            while (isActive) {
                // The wait comes before the callback, so the first call happens rateMs after
                // start, not immediately.
                delay(rateMs)
                callback()
            }
        }
    }

    override fun dispose() {
        scope.cancel()
    }
}
