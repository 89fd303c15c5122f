package com.weather.pangea.layer.feature

import com.weather.pangea.core.createEventSource
import com.weather.pangea.data.Feature
import com.weather.pangea.data.FeatureClusterer
import com.weather.pangea.data.parseGeoJson
import com.weather.pangea.geography.Declutterer
import com.weather.pangea.geography.GeoBounds
import com.weather.pangea.layer.overlay.RecordingShapeAdapter
import com.weather.pangea.map.TestViewport
import com.weather.pangea.overlay.CircleMarker
import com.weather.pangea.overlay.TextMarker
import com.weather.pangea.source.FetchProgress
import com.weather.pangea.source.NoDataProgress
import com.weather.pangea.source.feature.FeatureFetchOptions
import com.weather.pangea.source.feature.FeatureSource
import kotlinx.coroutines.Dispatchers
import kotlinx.datetime.Instant
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.coroutines.cancellation.CancellationException

@RunWith(RobolectricTestRunner::class)
class FeatureLayerTest {
    // A and B collide, C and D lie close enough to cluster, E stands alone.
    private val features = parseGeoJson((
        """{"type": "FeatureCollection", "features": [""" + listOf(
            "A" to "0, 0", "B" to "0.5, 0", "C" to "10, 0", "D" to "11, 0", "E" to "-10, 5"
        ).joinToString {
            """{"type": "Feature", "id": "${it.first}", "geometry": {"type": "Point", "coordinates": [${it.second}]},
                "properties": {"w": ${"ACDBE".indexOf(it.first)}}}"""
        } + "]}").byteInputStream(),
        { false }
    ) { options, _, properties -> options.weight = -(properties["w"] as Number).toDouble(); true }
        .getOrThrow().associateBy { it.id }

    /** Hands every fetch the same features, loaded at once. */
    private val source = object : FeatureSource("features") {
        init { markReady() }
        override val removed = createEventSource<Collection<Feature>>()
        override fun fetch(bounds: GeoBounds, zoom: Int, time: Instant, options: FeatureFetchOptions,
                           onLoadingChanged: ((FetchProgress<Set<Feature>>) -> Unit)?) =
            NoDataProgress(Unit, features.values.toSet(), null)
    }

    @Test
    fun geoJsonFeaturesAreDeclutteredClusteredAndStyled() {
        val viewport = TestViewport()
        // The unconfined context runs feature processing inline, so the rendered set is final
        // right after the layer is added.
        val layer = FeatureLayer(source, declutterer = Declutterer(4.0), clusterEnabled = true, clusterSpread = 20.0,
            coroutineContext = Dispatchers.Unconfined)
        val adapter = RecordingShapeAdapter(layer).also { layer.adapter = it }
        viewport.layers.add(layer.id, layer)

        // Weights come from each id's place in "ACDBE", negated, so A (0) outweighs B (-3) and
        // decluttering keeps A. C and D merge into one circle with no feature plus a "2" label,
        // which makes four shapes in all.
        val circles = adapter.rendered.filterIsInstance<CircleMarker>()
        assertEquals(setOf(features["A"], features["E"], null), circles.map { it.feature }.toSet())
        assertEquals(listOf("2"), adapter.rendered.filterIsInstance<TextMarker>().map { it.text })
        assertEquals(4, adapter.rendered.size)

        // Dropping A lets B survive decluttering. The filter passes only at zoom 3, the test
        // viewport's default.
        layer.featureFilterer = FeatureFilterer { feature, zoom -> feature.id != "A" && zoom == 3.0 }
        assertEquals(setOf(features["B"], features["E"], null), adapter.rendered.map { it.feature }.toSet())
        // Without clustering, B, C, D and E render as four separate circles.
        layer.clusterEnabled = false
        assertEquals(4, adapter.rendered.size)

        val all = features.values.toSet()
        // Run directly, the work returns every input feature in the first part of its result. A
        // cancel check that answers true raises CancellationException.
        val work = FeatureProcessWork(all, 3.0, null, null, null, FeatureClusterer(20.0), 3)
        assertEquals(all, work.processFeatures().first.toSet())
        assertThrows(CancellationException::class.java) { work.processFeatures { true } }
    }
}
