package com.weather.pangea.source.feature

import com.weather.pangea.data.DataTimeInstant
import com.weather.pangea.data.DataTimeRange
import com.weather.pangea.data.Feature
import com.weather.pangea.geography.GeoBounds
import com.weather.pangea.network.createHttpClient
import com.weather.pangea.source.SourceTestThread
import com.weather.pangea.time.TimeSpan
import com.weather.stubs.server.DataServer
import kotlinx.coroutines.Dispatchers
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.time.Duration.Companion.seconds

/** Under Robolectric, for the source logs through Android's log. */
@RunWith(RobolectricTestRunner::class)
class SunFeatureSourceTest {
    private fun point(id: String, lng: Int, properties: String) =
        """{"type":"Feature","id":"$id","geometry":{"type":"Point","coordinates":[$lng,20]},"properties":{$properties}}"""

    @Test
    fun geoJsonFeatureTilesFromTheVectorApi() {
        DataServer.trust()
        // Cut down to the whole minute, e.g. 1_700_000_123_456 → 1_700_000_100_000.
        val minute = Clock.System.now().toEpochMilliseconds() / 60_000 * 60_000
        // In epoch seconds, 6 s ahead, so the storm expires well inside the 15 s wait.
        val expires = Clock.System.now().epochSeconds + 6
        // "old" sits one minute earlier, giving a second time token.
        val geoJson = listOf(
            point("quake", 10, """"validTime":$minute,"validity":600"""),
            point("storm", -50, """"validTime":$minute,"expireTimeUTC":$expires"""),
            point("old", 0, """"validTime":${minute - 60_000}""")
        ).joinToString(",", """{"type":"FeatureCollection","features":[""", "]}")
        val server = DataServer.start(geoJson = mapOf("601" to geoJson))
        val thread = SourceTestThread()
        try {
            val expired = mutableListOf<Feature>()
            val source = thread.on {
                SunFeatureSource(
                    "601", "key", createHttpClient(OkHttpClient()),
                    pollingRate = TimeSpan(milliseconds = 200),
                    endpoint = "${server.httpsUrl}/v2/vector-api",
                    coroutineContext = thread.dispatcher
                ).apply {
                    removed.subscribe { expired += it }
                    activate()
                }
            }
            // The info poll lists the time tokens, newest first.
            thread.await { source.isReady }
            val now = Instant.fromEpochMilliseconds(minute)
            assertEquals(
                listOf(now, Instant.fromEpochMilliseconds(minute - 60_000)),
                thread.on { source.sequences.single().times.map { (it as DataTimeInstant).instant } }
            )

            // The feature tile of the asked time holds its features, each valid for its own
            // validity in seconds.
            val options = FeatureFetchOptions(time = now)
            val progress = thread.on { source.fetch(GeoBounds.WORLD, 1, options, null)!! }
            thread.await { !progress.isPending }
            val features = thread.on { progress.result }.associateBy { it.id }
            // "old" belongs to the other time, so it is not in this tile.
            assertEquals(setOf("quake", "storm"), features.keys)
            assertEquals(now + 600.seconds, features.getValue("quake").time!!.validRange.endInclusive)

            // Once its expiry time has passed, a poll removes the feature from the results.
            thread.await { expired.isNotEmpty() }
            assertEquals(listOf("storm"), expired.map { it.id })
            // Asks again with the first fetch's token; the expired storm is gone.
            val again = thread.on { source.fetch(GeoBounds.WORLD, 1, options.copy(token = progress.token), null)!! }
            assertEquals(setOf("quake"), thread.on { again.result }.map { it.id }.toSet())
        } finally {
            server.stop()
            thread.close()
        }
    }

    @Test
    fun infoIsRejectedUnlessItsTimesSuitTheTimeMode() {
        // Unconfined, so info is handled inline on the test thread.
        val source = SunFeatureSource("648", "key", createHttpClient(OkHttpClient()), coroutineContext = Dispatchers.Unconfined)
        val failures = mutableListOf<Throwable>()
        source.failedSource.subscribe { failures += it }
        fun info(meta: String) = sunFeatureInfoDecoder.decodeFromString(
            SunFeatureProductInfo.serializer(),
            """{"featuresUrl":"//{subdomain}/f?x={x}","detailsUrl":"//{subdomain}/d","subdomains":["a"],
               "products":{"648":{"time":["1000/2000-3000:2","1000/4000-5000:2"],
               "meta":{"pyramid":[0,3],"properties":[]$meta}}}}"""
        )

        // A timed product may list instants only.
        assertFalse(source.processProductInfo(info("")))
        // Rejected info leaves the source not ready and reports exactly one failure.
        assertFalse(source.isReady)
        assertEquals(1, failures.size)

        // A ranged product lists ranges `runtime/start-end:iteration`, in epoch ms, valid for the
        // product's default validity in seconds.
        assertTrue(source.processProductInfo(info(""","timeMode":"ranged","defaultValidity":600""")))
        assertTrue(source.isReady)
        val sequence = source.sequences.single()
        assertEquals(Instant.fromEpochMilliseconds(1000), sequence.runtime)
        // The newer range is listed second in the info but comes first in `times`.
        val newest = sequence.times.first() as DataTimeRange
        assertEquals(listOf(4000L, 5000L), listOf(newest.range.start, newest.range.endInclusive).map { it.toEpochMilliseconds() })
        assertEquals(2, newest.iteration)
        assertEquals(TimeSpan(seconds = 600), source.validity.forward)
        // Disposed here because the source is never activated.
        source.dispose()
    }
}
