package com.weather.pangea.time

import android.view.Choreographer

import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/**
 * Refresh rate timer utilizing the [Choreographer] frame callbacks of the system.
 */
fun systemRefreshRateTimer(): Flow<Unit> {
    return androidRefreshTimer { Choreographer.getInstance() }
}

internal fun androidRefreshTimer(
    choreographerFactory: () -> Choreographer
): Flow<Unit> = callbackFlow {
    // The Choreographer is created inside the flow, so each collector gets its own.
    val choreographer = choreographerFactory()
    // Emits once per frame and re-posts itself for the next frame.
    val frameCallback = object : Choreographer.FrameCallback {
        override fun doFrame(frameTimeNanos: Long) {
            // trySend drops the signal rather than suspending when the buffer is full, which keeps
            // the frame callback from blocking.
            trySend(Unit)
            choreographer.postFrameCallback(this)
        }
    }
    choreographer.postFrameCallback(frameCallback)
    // Removes the pending callback when collection stops, which ends the re-posting loop.
    awaitClose { choreographer.removeFrameCallback(frameCallback) }
}
