/*
 * Delivers values to onNext one at a time without reentrancy. A value enqueued while delivery is
 * in progress is queued and delivered afterward in order, and completion waits until delivery
 * finishes. Values enqueued after complete are dropped.
 */
package com.weather.pangea.core

class EventQueue<T : Any>(
    private val onNext: (T) -> Unit,
    private val onComplete: () -> Unit
) {
    private var isComplete = false
    private var isProcessing = false
    private val queue = mutableListOf<T>()

    internal fun enqueue(value: T) {
        if (isComplete) return
        if (!isProcessing) {
            isProcessing = true
            onNext(value)
            processQueue()
            // A complete call made from inside onNext takes effect here, once the queue has
            // drained.
            if (isComplete) this.onComplete()
        } else {
            queue.add(value)
        }
    }

    internal fun complete() {
        isComplete = true
        if (!isProcessing) onComplete()
    }

    @Suppress("LoopWithTooManyJumpStatements")
    private fun processQueue() {
        while (queue.isNotEmpty()) {
            val items = drainQueue()
            for (item in items) {
                onNext(item)
            }
        }
        isProcessing = false
    }

    private fun drainQueue(): Collection<T> {
        val queuedData = queue.toList()
        queue.clear()
        return queuedData
    }
}
