package com.weather.pangea.overlay

import com.weather.pangea.geography.GeoPoint
import com.weather.pangea.source.overlay.StaticOverlaySource
import com.weather.pangea.visual.ImageStyle
import com.weather.pangea.visual.TextStyle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class OverlayTest {
    private val point = GeoPoint(latitude = 20.0, longitude = 10.0)

    @Test
    fun staticOverlaySourceTellsOfAddedAndRemovedOverlays() {
        val circle = CircleMarker(5.0, point, id = "circle")
        val text = TextMarker("a", point, OverlayOptions().apply { id = "text"; style = TextStyle.DEFAULT })
        val image = ImageMarker(point, OverlayOptions().apply { id = "image"; style = ImageStyle.DEFAULT })
        // The source starts with the circle alone.
        val source = StaticOverlaySource("static", listOf(circle))
        val events = mutableListOf<String>()
        source.added.subscribe { added -> events += "added ${added.map { it.id }.sorted()}" }
        source.removed.subscribe { removed -> events += "removed ${removed.map { it.id }.sorted()}" }
        source.changed.subscribe { events += "changed" }

        // Only the text is new, so `added` lists just it; the circle stays and nothing is removed.
        source.change(setOf(circle, text))
        source.add(image)
        // Adding an overlay that is already present sends no events.
        source.add(image)
        // Both overlays that leave are reported in one `removed` event.
        source.change(setOf(image))
        assertTrue(source.isReady)
        assertEquals(setOf<Overlay>(image), source.overlays)
        // Each change that alters the set sends its diff event first, then `changed`.
        assertEquals(
            listOf("added [text]", "changed", "added [image]", "changed", "removed [circle, text]", "changed"),
            events
        )
    }

    @Test
    fun overlayPropertiesValidateAndTellOfChanges() {
        val circle = CircleMarker(5.0, point)
        val text = TextMarker("a", point)
        val changes = mutableListOf<Overlay>()
        circle.changed.subscribe { changes += it }
        text.changed.subscribe { changes += it }

        circle.sortIndex = 8.0
        // A reversed range is rejected, and the rejected set sends no change event.
        assertThrows(IllegalArgumentException::class.java) { circle.zoomRange = 3..1 }
        text.zoomRange = 2..9
        assertEquals(2..9, text.zoomRange)
        // One change event for each property that was set successfully.
        assertEquals(listOf<Overlay>(circle, text), changes)
    }
}
