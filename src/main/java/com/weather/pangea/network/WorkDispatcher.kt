/*
 * Runs suspending requests on a fixed pool of worker coroutines. A caller wraps its block in a
 * Work, hands it to the subclass's queue, and suspends until a worker runs it and completes the
 * Work's deferred with the result or failure. Subclasses choose the queueing order through enqueue
 * and executeNext, and the companion builds either kind and starts its workers. Disposal cancels
 * the scope, which stops the worker loops and makes isDisposed true.
 */
package com.weather.pangea.network

import com.weather.pangea.core.Disposable
import com.weather.pangea.core.PangeaLogConfig
import com.weather.pangea.core.Severity
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.ClosedSendChannelException
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

abstract class WorkDispatcher(private val scope: CoroutineScope, private val workerCount: Int): Disposable {
    override val isDisposed: Boolean
        get() = !scope.isActive

    /**
     * A closed queue reaches the caller as cancellation. The finally cancel has no effect once the
     * work has completed, but if the caller is cancelled while waiting it marks the work
     * abandoned, so a worker later skips it.
     */
    suspend fun <T> enqueue(priority: Priority, block: suspend () -> T): T {
        val work = Work(block)
        try {
            enqueue(work, priority)
            @Suppress("UNCHECKED_CAST")
            return work.await() as T
        } catch (e: ClosedSendChannelException) {
            throw CancellationException("Dispatcher has been disposed")
        } finally {
            work.cancel()
        }
    }

    protected abstract suspend fun enqueue(work: Work, priority: Priority)
    protected abstract suspend fun executeNext()

    internal fun start() {
        // Each of the workerCount coroutines loops on executeNext until the scope is cancelled.
        repeat(workerCount) {
            scope.launch {
                try {
                    while (this.isActive) {
                        executeNext()
                    }
                } catch (e: ClosedSendChannelException) {
                    // a cancelled worker stops quietly, an active one reports the closed channel
                    ensureActive()
                    // Logs through every configured writer, and only when the configured minimum
                    // severity admits Error.
                    val severity = Severity.Error
                    if (PangeaLogConfig.minSeverity <= severity) {
                        val tag = "${PangeaLogConfig.tag}: WorkDispatcher"
                        for (writer in PangeaLogConfig.logWriterList) {
                            writer.log(severity, "Error reading next job", tag, e)
                        }
                    }
                }
            }
        }
    }

    override fun dispose() {
        scope.cancel()
    }

    companion object {
        /**
         * Makes a dispatcher running [workerCount] workers in [scope], by priority or in order,
         * and starts it.
         */
        internal operator fun invoke(scope: CoroutineScope, workerCount: Int, priorityEnabled: Boolean): WorkDispatcher =
            (if (priorityEnabled) PriorityWorkDispatcher(scope, workerCount) else FifoWorkDispatcher(scope, workerCount))
                .also { it.start() }
    }

    protected class Work(private val request: suspend () -> Any?) {
        private val continuation = CompletableDeferred<Any?>()

        internal suspend operator fun invoke() {
            // Skips work whose caller has already cancelled, so abandoned requests are not
            // executed. A failure of the request goes to its caller, and the worker goes on.
            if (continuation.isActive) {
                // fold completes the deferred with the returned value or the thrown exception,
                // which await then returns or rethrows in the caller.
                runCatching { request() }.fold(continuation::complete, continuation::completeExceptionally)
            }
        }

        internal suspend fun await() = continuation.await()

        internal fun cancel() {
            continuation.cancel()
        }
    }
}
