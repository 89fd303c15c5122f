package com.weather.pangea.time

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Completable that is resolved by [complete], [cancel] or a timeout of [duration].
 */
internal class TimeoutCompletable(internal val duration: TimeSpan) {
    private val completable = CompletableDeferred<Boolean>()

    /**
     * block to wait for [complete] or [cancel]
     * @return false if [cancel] is called, otherwise true (also when time runs out)
     */
    internal suspend fun await(): Boolean {
        // A timeout yields null, and null != false is true, so only cancel() makes this return
        // false.
        return withTimeoutOrNull(duration.inWholeMilliseconds) { completable.await() } != false
    }

    /**
     * Only the first of complete() or cancel() takes effect; later calls return false.
     */
    internal fun complete() : Boolean {
        return this.completable.complete(true)
    }

    internal fun cancel() : Boolean {
        return this.completable.complete(false)
    }
}
