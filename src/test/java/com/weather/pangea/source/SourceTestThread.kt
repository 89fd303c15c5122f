package com.weather.pangea.source

import java.util.concurrent.Executors
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.runBlocking

/** One thread that runs a source's work, and the test's reads of it, in turn. */
class SourceTestThread : AutoCloseable {
    /**
     * A single thread, so source work and the test's reads never interleave.
     */
    val dispatcher = Executors.newSingleThreadExecutor().asCoroutineDispatcher()

    /**
     * Blocks the caller until the block has run on the source's thread.
     */
    fun <T> on(block: () -> T): T = runBlocking(dispatcher) { block() }

    /** Waits up to 15 s for [condition], checked on the source's thread. */
    fun await(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        // Each check is a round trip to the source's thread, with 20 ms sleeps between checks.
        while (!on(condition)) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    override fun close() = dispatcher.close()
}
