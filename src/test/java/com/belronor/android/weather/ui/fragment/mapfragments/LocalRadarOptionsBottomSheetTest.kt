package com.belronor.android.weather.ui.fragment.mapfragments

import android.view.View
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.belronor.android.ThemedActivity
import com.weather.mapsdk.models.radar.LocalRadarSiteInfo
import com.wlex.android.weather.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class LocalRadarOptionsBottomSheetTest {
    /**
     * Only id, status and name matter here, so every site shares one position.
     */
    private fun site(id: String, status: String, name: String) =
        LocalRadarSiteInfo(id, status, name, null, null, null, 40.0, -75.0)

    @Test
    fun listsOnlineSitesFirstAndOnlyThoseArePickable() {
        val activity = ThemedActivity.start()
        val picked = mutableListOf<LocalRadarSiteInfo>()
        // Status matches "online" in any case. "unknown" is neither online nor offline, so Chicago
        // is not listed.
        val options = listOf(site("A", "offline", "Albany"), site("B", "ONLINE", "Boston"),
            site("C", "unknown", "Chicago"), site("D", "online", "Dover"))
        // "D" is the selected site, so Dover's row is checked.
        val sheet = LocalRadarOptionsBottomSheet("Local Radar", "D", options) { picked.add(it) }
        sheet.show(activity.supportFragmentManager, "radar")
        ShadowLooper.idleMainLooper()
        val list = sheet.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        // The RecyclerView creates child rows only once measured and laid out.
        list.measure(0, 0)
        list.layout(0, 0, 1000, 2000)

        // rows[2] is the divider.
        val rows = (0 until list.childCount).map { list.getChildAt(it) }
        // Online sites, a divider, the "Offline" header, then the offline sites; other statuses are left out.
        assertEquals(5, rows.size)
        assertEquals(listOf("Boston", "Dover"), rows.take(2).map { it.findViewById<TextView>(R.id.textView).text.toString() })
        assertEquals(activity.getString(R.string.offline_header), (rows[3] as TextView).text.toString())
        assertEquals("Albany", rows[4].findViewById<TextView>(R.id.textView).text.toString())
        assertTrue(rows[1].findViewById<RadioButton>(R.id.radioButton).isChecked)
        assertEquals(View.GONE, rows[4].findViewById<View>(R.id.radioButton).visibility)

        // Clicking an offline row or the already selected site picks nothing. Only another online
        // site is picked, and that closes the sheet.
        rows[4].performClick()
        rows[1].performClick()
        assertTrue(picked.isEmpty())
        rows[0].performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(listOf("B"), picked.map { it.siteId })
        assertTrue(sheet.isDetached || !sheet.isAdded)
    }
}
