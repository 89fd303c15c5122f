package com.weather.pangea.network

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel

/**
 * Runs work in the order it was enqueued, whatever its priority.
 */
internal class FifoWorkDispatcher(
    scope: CoroutineScope,
    workerCount: Int
) : WorkDispatcher(scope, workerCount) {

    /**
     * Unlimited capacity, so send never suspends and enqueue never blocks a caller.
     */
    private val channel = Channel<Work>(Channel.UNLIMITED)

    override suspend fun executeNext() {
        channel.receive()()
    }

    /**
     * Priority is ignored here; only arrival order counts.
     */
    override suspend fun enqueue(work: Work, priority: Priority) {
        channel.send(work)
    }

    override fun dispose() {
        super.dispose()
        // Closing first makes any later send fail, so no work can slip in behind the drain.
        channel.close()
        // The sequence ends at the first failed tryReceive, meaning the channel is empty.
        for (work in generateSequence { channel.tryReceive().getOrNull() }) {
            work.cancel()
        }
    }
}
