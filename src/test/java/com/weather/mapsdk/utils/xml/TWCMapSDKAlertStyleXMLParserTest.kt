package com.weather.mapsdk.utils.xml

import com.weather.mapsdk.R
import com.weather.mapsdk.enums.TWCMapSDKAlertLayerType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TWCMapSDKAlertStyleXMLParserTest {

    @Test
    fun alertStylesAreReadForEachCategory() {
        // Styles are expected sorted by descending priority, so the first entry is the
        // highest-priority style.
        val styles = TWCMapSDKAlertStyleXMLParser(RuntimeEnvironment.getApplication()).loadAlertStyles(R.raw.map_alert_styles)

        assertEquals(TWCMapSDKAlertLayerType.entries.toSet(), styles.map { it.category }.toSet())
        assertEquals(styles.sortedByDescending { it.priority }, styles)
        val tornado = styles.first()
        assertEquals(listOf("TO", "W", "US", "Tornado Warning", "Aviso de tornado"),
            listOf(tornado.phenomena, tornado.significance, tornado.countryCode, tornado.nameEn, tornado.nameEs))
        assertEquals(TWCMapSDKAlertLayerType.Severe, tornado.category)
        val hurricanes = styles.filter { it.category == TWCMapSDKAlertLayerType.Tropical && it.phenomena == "HU" && it.significance == "W" }
        // A hurricane warning exists for two country codes, so phenomena and significance alone do
        // not identify a style.
        assertEquals(setOf("US", "EU"), hurricanes.map { it.countryCode }.toSet())
        assertEquals("DC143C", hurricanes.first().fillColor.uppercase())
        // Callouts prefix the fill colour with '#', so every colour, the default too, comes without one.
        assertTrue((styles.map { it.fillColor } + AlertStyle.default.fillColor).all { Regex("[0-9a-fA-F]{6}").matches(it) })
    }

    @Test
    fun fillColourIsReadFromRedGreenBlue() {
        // Spaces after the commas are allowed, and 255, 128, 0 becomes FF8000.
        assertEquals("FF8000", "255, 128, 0".toColorOrNull()?.uppercase())
        // Each channel is padded to two hex digits, and the result is compared without
        // uppercasing.
        assertEquals("000000", "0,0,0".toColorOrNull())
        // Fewer than three channels, or a channel that is not a number, gives null.
        assertNull("255,128".toColorOrNull())
        assertNull("red,0,0".toColorOrNull())
    }
}
