package com.weather.pangea.core.coroutines

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Under Robolectric: outside it, the coroutines library's Android check (run by cancellation and by
// the test dispatchers) fails to load android.os.Build and breaks it for later tests in this JVM.
@RunWith(RobolectricTestRunner::class)
class CoroutinesTest {

    /**
     * runBlocking is single-threaded, so a few yields let launched coroutines run up to their next
     * suspension.
     */
    private suspend fun runCurrent() = repeat(5) { yield() }

    @Test
    fun runnerRunsTheBlockOnlyWhileActiveAndRestartsIt() = runBlocking {
        val runner = ActivatableRunner(false)
        var starts = 0
        val gate = CompletableDeferred<Unit>()
        // The block does not start until the runner is active.
        val job = launch { runner.runOnceWhileActive { starts++; gate.await() } }
        runCurrent()
        assertEquals(0, starts)
        runner.activate()
        runCurrent()
        assertEquals(1, starts)
        // Deactivating cancels the running block, and activating again restarts it, so starts
        // reaches 2.
        runner.deactivate()
        runCurrent()
        runner.activate()
        runCurrent()
        assertEquals(2, starts)
        // Once the block finishes normally, runOnceWhileActive returns and the job completes.
        gate.complete(Unit)
        runCurrent()
        assertTrue(job.isCompleted)
    }

    @Test
    fun callersOfOneKeyShareOneRun() = runBlocking {
        val suspension = RefCountedSuspension<String>(this)
        var runs = 0
        val gate = CompletableDeferred<Unit>()
        val first = async { suspension.execute("k") { runs++; gate.await(); "first" } }
        // Callers for a key that is already running get the first result, and their own blocks
        // never run, so runs ends at 2.
        val cancelled = async { suspension.execute("k") { runs++; "second" } }
        val second = async { suspension.execute("k") { runs++; "third" } }
        val other = async { suspension.execute("o") { runs++; "other" } }
        runCurrent()
        // Cancelling one waiter does not cancel the shared run for the others.
        cancelled.cancel()
        runCurrent()
        gate.complete(Unit)
        assertEquals(listOf("first", "first", "other"), listOf(first.await(), second.await(), other.await()))
        assertEquals(2, runs)
        // After a run finishes, its key is free again, and a new call runs its own block.
        assertEquals("again", suspension.execute("k") { "again" })
    }
}
