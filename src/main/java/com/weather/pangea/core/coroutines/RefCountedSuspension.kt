package com.weather.pangea.core.coroutines

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

/**
 * Executes multiple consumers of the same operation via a single coroutine per key.
 *
 * For instance, imagine that two coroutines request the same resource "foo":
 *
 * ```
 * val bar = suspension.execute("foo") { openStaticResource("bar") }
 * val baz = suspension.execute("foo") { openStaticResource("baz") }
 * ```
 *
 * Only the first lambda will be invoked. The second lambda will be ignored, and `execute` will
 * wait until the first lambda completes, returning its result and setting baz to that object as
 * well.
 *
 * The work is run in [scope] rather than in the caller's context, so a canceled caller does not
 * cancel the work while other callers are still waiting for it. Each call to [execute] holds a
 * reference to the pending work; once the last caller has finished, whether by completing,
 * failing or being canceled, the work is canceled and the key is released.
 */
class RefCountedSuspension<T>(private val scope: CoroutineScope) {
    /**
     * Holds one shared job plus the set of callers still waiting on it; the job is canceled only
     * once that set is empty.
     */
    private class PendingTask<T>(private val task: Deferred<T>) {
        /**
         * Each caller registers a fresh Object, so identity keeps two calls from collapsing into
         * one entry even when they share a key.
         */
        private val consumers = hashSetOf<Any>()

        /** Resumes when [task] completes. */
        internal suspend fun await(consumer: Any): T {
            consumers += consumer
            return task.await()
        }

        /** Returns `true` if the task is no longer in use and can be canceled. */
        internal fun complete(consumer: Any): Boolean {
            consumers -= consumer
            return consumers.isEmpty()
        }

        internal fun cancel() = task.cancel()
    }

    /**
     * Keyed by the caller's key, so keys need stable equals and hashCode; a key stays present
     * until its last consumer leaves.
     */
    private val pendingTasks = mutableMapOf<Any, PendingTask<T>>()

    suspend fun execute(key: Any, work: suspend (key: Any) -> T): T {
        val task = pendingTasks.getOrPut(key) {
            // Only the first caller for a key starts work; later callers reuse the job, so their
            // own lambdas are never invoked.
            PendingTask(scope.async {
                work(key)
            })
        }

        // A new identity per call, so the same coroutine calling twice counts as two consumers.
        val consumer = Object()

        return try { // `finally` clause ensures the consumer is released on failure or cancellation
            // Suspend until the task completes, regardless whether the caller is the one that
            // created the original task. This ensures slow tasks do not vaporize when someone
            // else wants them.
            task.await(consumer)
        } finally {
            // Never abort the job if there's still awaiters present to handle it!
            // This is where it is critical to *not* have the job created in the current context
            // because otherwise it will be canceled if the caller is canceled.
            // It truly must be a separate structure of coroutines so that the execution can
            // continue until the last listener is interested in the result.
            if (task.complete(consumer)) {
                // Canceling after completion has no effect, so this only stops work that nobody
                // awaits any more.
                task.cancel()
                // Removing the key lets the next call start fresh work instead of receiving a
                // finished or canceled result.
                pendingTasks.remove(key)
            }
        }
    }
}
