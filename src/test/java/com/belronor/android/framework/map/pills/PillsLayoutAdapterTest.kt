package com.belronor.android.framework.map.pills

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belronor.android.ThemedActivity
import com.belronor.android.framework.app.settings.ui.MapCarouselButtonSettings
import com.belronor.android.framework.app.settings.ui.MapCarouselButtonSettingsImpl
import com.wlex.android.weather.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class PillsLayoutAdapterTest {
    private val clicks = mutableListOf<Triple<MapCarouselButtonSettings?, Boolean, Boolean>>()

    private fun model(id: String, name: String, type: String, enabled: Boolean = true) =
        MapCarouselButtonSettingsImpl().apply { setButtonId(id); setName(name); setType(type); setEnabled(enabled) }

    private fun show(models: List<MapCarouselButtonSettings>): RecyclerView {
        val activity = ThemedActivity.start()
        val list = RecyclerView(activity)
        list.layoutManager = LinearLayoutManager(activity)
        list.adapter = PillsLayoutAdapter(models, 0) { m, edit, add -> clicks.add(Triple(m, edit, add)) }
        activity.setContentView(list)
        ShadowLooper.idleMainLooper()
        return list
    }

    private fun RecyclerView.pill(position: Int) = findViewHolderForAdapterPosition(position)!!.itemView as CustomPillView
    private fun CustomPillView.text() = findViewById<TextView>(R.id.text_view).text.toString()

    @Test
    fun pillsShowEachKindAndReportClicks() {
        val custom = model("custom_1", "Rain+Alerts", "custom")
        val special = model("local_radar", "map_button_local_radar", "special")
        val offline = model("local_radar", "KTLX", "layer", enabled = false)
        val radar = model("radar", "map_layer_radar", "layer")
        val list = show(listOf(custom, special, offline, radar))

        val customPill = list.pill(0)
        assertEquals("Rain+Alerts", customPill.text())
        assertEquals(View.VISIBLE, customPill.iconEdit.visibility)
        assertEquals(View.GONE, customPill.iconDropdown.visibility)
        assertEquals(0xFF132E82.toInt(), customPill.findViewById<TextView>(R.id.text_view).currentTextColor)

        // The local radar site is not known yet: a spinner, and the dropdown to pick one.
        val specialPill = list.pill(1)
        assertEquals(View.VISIBLE, specialPill.progressLayout.visibility)
        assertEquals(View.GONE, specialPill.buttonLayout.visibility)
        assertEquals(View.VISIBLE, specialPill.iconDropdown.visibility)

        val offlinePill = list.pill(2)
        assertEquals("KTLX (Offline)", offlinePill.text())
        assertFalse(offlinePill.isEnabled)
        assertEquals(View.GONE, offlinePill.rightLayout.visibility)

        val radarPill = list.pill(3)
        assertEquals("Radar", radarPill.text())
        assertTrue(radarPill.isEnabled)

        radarPill.performClick()
        customPill.rightLayout.performClick()
        list.findViewHolderForAdapterPosition(4)!!.itemView.findViewById<View>(R.id.add_icon).performClick()
        assertEquals(listOf(Triple(radar, false, false), Triple(custom, true, false), Triple(radar, false, true)), clicks)
    }

    @Test
    fun updatedListsRebindThePillsAndKeepTheAddFooter() {
        val list = show(listOf(model("local_radar", "KTLX", "layer", enabled = false), model("radar", "map_layer_radar", "layer")))
        val adapter = list.adapter as PillsLayoutAdapter
        // The offline pill's view is rebound to an enabled model.
        adapter.updateListItems(listOf(model("radar", "map_layer_radar", "layer"), model("satellite", "Satellite", "layer")))
        ShadowLooper.idleMainLooper()
        assertEquals(listOf(true, true), listOf(list.pill(0).isEnabled, list.pill(1).isEnabled))

        adapter.updateListItems(emptyList<MapCarouselButtonSettings>())
        ShadowLooper.idleMainLooper()
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.add_icon).performClick()
        assertEquals(listOf(Triple(null, false, true)), clicks)
    }
}
