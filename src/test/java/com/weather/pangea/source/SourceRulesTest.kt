package com.weather.pangea.source

import com.weather.pangea.core.createEventSource
import com.weather.pangea.data.DataTile
import com.weather.pangea.data.TileState
import com.weather.pangea.network.HttpFailure
import com.weather.pangea.network.HttpResult
import com.weather.pangea.network.HttpSuccess
import com.weather.pangea.time.TimeSpan
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.Instant
import org.junit.Assert.assertEquals
import org.junit.Test

class SourceRulesTest {
    @Test
    fun onlyAnAnswerThatIsAcceptedCountsAsAPoll() = runBlocking {
        val failures = mutableListOf<Throwable>()
        // Unconfined runs the poll inline, so each poller has finished its poll when this returns;
        // the failure list is shared across calls.
        suspend fun poll(answer: HttpResult<String>, accepted: Boolean) = HttpPoller(
            "poller", "Failed", TimeSpan(minutes = 1), CoroutineScope(Dispatchers.Unconfined),
            createEventSource<Throwable>().apply { subscribe { failures += it } }, { answer }, { accepted }
        ).apply { doPoll() }

        // A success the check rejects neither counts as a poll, reports a failure nor moves
        // `lastPolled`.
        val rejected = poll(HttpSuccess("info"), accepted = false)
        assertEquals(listOf(0, 0), listOf(rejected.pollCount, failures.size))
        assertEquals(Instant.DISTANT_PAST, rejected.lastPolled)
        // An HTTP failure reports one failure and is not counted, even though the check would
        // accept.
        val failed = poll(HttpFailure(500, "Server Error", emptyMap<String, String>()), accepted = true)
        assertEquals(listOf(0, 1), listOf(failed.pollCount, failures.size))
        assertEquals(1, poll(HttpSuccess("info"), accepted = true).pollCount)
    }

    @Test
    fun blendingShowsCachedAncestorsUntilTilesLoad() {
        val parent = DataTile(0, 0, 0, data = "parent")
        val first = DataTile<String>(0, 0, 1)
        val second = DataTile<String>(1, 0, 1)
        val loaded = first.changeState(TileState.LOADED, "first")
        val builders = listOf(BlendingTileResultBuilder<String>(2), NonBlendingTileResultBuilder(2), PreloadTileResultBuilder())
        val shown = builders.map { builder ->
            builder.addPlaceholder(first, parent)
            builder.addPlaceholder(second, parent)
            val waiting = builder.build().map { it.data }
            builder.addFetched(first, loaded)
            builder.addFetched(second, second.changeState(TileState.FAILED))
            waiting to builder.build().map { it.data }
        }
        // Blending shows the cached parent while waiting and keeps it for the failed tile.
        // Non-blending shows only loaded tiles. Preload shows nothing.
        assertEquals(
            listOf(listOf("parent") to listOf("first", "parent"), listOf<String>() to listOf("first"), listOf<String>() to listOf()),
            shown
        )
    }
}
