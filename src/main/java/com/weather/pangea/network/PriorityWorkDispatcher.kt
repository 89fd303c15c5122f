/*
 * Runs queued work by priority, with one buffered channel per priority: enqueue sends into the
 * matching channel, and each worker's executeNext takes one item and runs it. Dispose cancels the
 * scope before it closes the channels and cancels leftover work.
 */
package com.weather.pangea.network

import com.weather.pangea.core.coroutines.runBlocking
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.selects.select

internal class PriorityWorkDispatcher(
    scope: CoroutineScope,
    workerCount: Int
) : WorkDispatcher(scope, workerCount) {

    /**
     * Each channel holds up to 50 items, and sending to a full one suspends the caller until a
     * worker takes from it.
     */
    private val channelMap = mapOf(
        Priority.HIGH to Channel<Work>(50),
        Priority.NORMAL to Channel<Work>(50),
        Priority.LOW to Channel<Work>(50)
    )

    override suspend fun executeNext() {
        // Clauses are listed from highest to lowest priority
        select<Unit> {
            channelMap.getValue(Priority.HIGH).onReceive { it() }
            channelMap.getValue(Priority.NORMAL).onReceive { it() }
            channelMap.getValue(Priority.LOW).onReceive { it() }
        }
    }

    override suspend fun enqueue(work: Work, priority: Priority) {
        channelMap.getValue(priority).send(work)
    }

    override fun dispose() {
        super.dispose()
        runBlocking {
            channelMap.values.forEach {
                // close returns true only on the first close; iterating the closed channel then
                // yields the items still buffered, and cancelling each one makes its waiting
                // caller fail instead of waiting forever.
                if (it.close()) {
                    for (work in it) {
                        work.cancel()
                    }
                }
            }
        }
    }
}
