package com.belronor.android.weather.ui.fragment.mapfragments

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.wlex.android.weather.R
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowLooper.shadowMainLooper

@RunWith(RobolectricTestRunner::class)
class MapCalloutsViewPagerAdapterTest {
    /**
     * Captured per instance and restored after each test, since the first test switches to es-ES.
     */
    private val locale = Locale.getDefault()

    @After
    fun tearDown() = Locale.setDefault(locale)

    private fun pages(vararg features: Any): List<View> {
        val adapter = MapCalloutsViewPagerAdapter(features.toList(), Callouts.presentation)
        val parent = FrameLayout(RuntimeEnvironment.getApplication())
        // Each page is created with the view type of its own position, then bound at that
        // position.
        return features.indices.map { adapter.createViewHolder(parent, adapter.getItemViewType(it)).apply { adapter.bindViewHolder(this, it) }.itemView }
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun View.background(id: Int) = (findViewById<View>(id).background as ColorDrawable).color

    @Test
    fun cardsShowEachKindOfFeatureWithTheAlertDetailLoaded() = Callouts.withAlertDetail {
        // The alert description is taken from the text whose language matches the default locale.
        Locale.setDefault(Locale.forLanguageTag("es-ES"))
        val (alert, quake, storm, tropical) =
            pages(Callouts.alert("#FF0000"), Callouts.quake(), Callouts.storm(), Callouts.tropical())

        // The magnitude 4.56 is shown with one decimal.
        assertEquals("4.6", quake.text(R.id.map_callout_magnitude))
        assertEquals("30m ago", quake.text(R.id.map_callout_time))

        assertEquals("Tornadic Debris Storm", storm.text(R.id.map_callout_stormcell_type))
        // storm_dir 90 and storm_speed 10 from Callouts.storm() are shown as "W 22 mph".
        assertEquals("W 22 mph", storm.text(R.id.map_callout_movement))
        assertEquals("High", storm.text(R.id.map_callout_timpact))
        // TP 9 is shown as "High" on this colour.
        assertEquals(Color.parseColor("#DA1E28"), storm.background(R.id.map_callout_timpact))
        assertEquals("40 %", storm.text(R.id.map_callout_phail))

        assertEquals("Category 3 Hurricane Ana", tropical.text(R.id.map_callout_tropical_type))
        assertEquals("NW 12 mph", tropical.text(R.id.map_callout_direction))
        assertEquals("120 mph", tropical.text(R.id.map_callout_mwind))
        // 88 km from Miami's position to the track point.
        assertEquals(" Miami 55 mi", tropical.text(R.id.map_callout_distCity))

        assertEquals("Tornado Warning", alert.text(R.id.title))
        assertEquals("Active Now", alert.text(R.id.date))
        assertEquals(Color.RED, alert.background(R.id.titleLayout))
        assertEquals(Color.WHITE, alert.findViewById<TextView>(R.id.title).currentTextColor)
        // The detail arrives from the alert detail service: its end, and its text in the device's language.
        repeat(200) { if (alert.text(R.id.description).isEmpty()) { Thread.sleep(25); ShadowLooper.idleMainLooper() } }
        // The line break in the text becomes a space.
        assertEquals("...AVISO DE TORNADO VIGENTE... Refugiese ahora.", alert.text(R.id.description))
        assertTrue(alert.text(R.id.endDate), alert.text(R.id.endDate).startsWith("Ends "))
    }

    @Test
    fun aRecycledAlertCardShowsItsOwnAlertsDetail() = Callouts.withAlertDetail {
        val adapter = MapCalloutsViewPagerAdapter(listOf(Callouts.alert("#FF0000"), Callouts.alert("#FF0000", "A2")), Callouts.presentation)
        val card = adapter.createViewHolder(FrameLayout(RuntimeEnvironment.getApplication()), 0)
        adapter.bindViewHolder(card, 0)
        ShadowLooper.idleMainLooper()
        // A1's detail arrives once the card is rebound to A2.
        repeat(2000) { if (shadowMainLooper().isIdle) Thread.sleep(25) }
        adapter.bindViewHolder(card, 1)
        repeat(200) { if (card.itemView.text(R.id.description).isEmpty()) { Thread.sleep(25); ShadowLooper.idleMainLooper() } }
        // A1's late result must not replace the rebound card's A2 text.
        assertEquals("...FLOOD WARNING...", card.itemView.text(R.id.description))
    }
}
