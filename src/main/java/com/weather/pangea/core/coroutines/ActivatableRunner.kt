/*
 * Gates suspend blocks on an active flag: each run wraps its block in an ActivatableTask that
 * listens to flag changes, and waits until one uninterrupted run finishes.
 */
package com.weather.pangea.core.coroutines

import com.weather.pangea.core.Activatable
import com.weather.pangea.core.createEventSource
import com.weather.pangea.core.event
import com.weather.pangea.core.startWith
import kotlinx.coroutines.CoroutineScope

// Runs the provided tasks only while active; a task cancelled by deactivation is restarted on the next activation
class ActivatableRunner(active: Boolean) : Activatable {

    private val isActiveSource = createEventSource<Boolean>()
    var isActive by event(isActiveSource, active)
        private set

    override var isDisposed: Boolean = false
        private set

    override fun activate() {
        isActive = true
    }

    override fun deactivate() {
        isActive = false
    }

    suspend fun runOnceWhileActive(block: suspend CoroutineScope.() -> Unit) {
        // Starting with the current value lets a task on an already active runner begin at once.
        val task = ActivatableTask(isActiveSource.startWith(isActive), block)
        try {
            task.run()
        } finally {
            // Unsubscribes the task even if the caller is cancelled or the block throws.
            task.cancel()
        }
    }

    override fun dispose() {
        isActive = false
        isDisposed = true

        isActiveSource.complete()
    }
}
