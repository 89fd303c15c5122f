/*
 * Repeats a block until one launch finishes uncancelled: run waits on a deferred that activation
 * completes, while deactivation swaps in a fresh deferred and cancels the current job.
 */
package com.weather.pangea.core.coroutines

import com.weather.pangea.core.EventSource

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

// Task that accepts an activation event source and cancels the running coroutine on deactivation
internal class ActivatableTask(
    event: EventSource<Boolean>,
    private val block: suspend CoroutineScope.() -> Unit
) {

    private var job: Job? = null
    private var activated = CompletableDeferred<Unit>()

    private val activatedDisposable = event.subscribe { isActivated ->
        if (isActivated) activated.complete(Unit) else {
            // A new deferred makes the next loop pass wait for reactivation.
            activated = CompletableDeferred()
            job?.cancel()
        }
    }

    internal suspend fun run() {
        while (true) {
            activated.await()
            if (runJob()) return
        }
    }

    internal fun cancel() {
        activatedDisposable.dispose()
    }

    private suspend fun runJob(): Boolean = coroutineScope {
        val launched = launch(block = block)
        job = launched
        launched.join()
        // True ends run; a job cancelled by deactivation yields false, so run loops and
        // relaunches.
        !launched.isCancelled
    }
}
