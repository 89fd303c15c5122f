package com.belronor.android.weather.ui

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.belronor.android.framework.app.WSIApp
import com.belronor.android.framework.map.pills.CustomPillView
import com.belronor.android.framework.map.pills.PillsLayoutAdapter
import com.belronor.android.weather.ui.fragment.mapfragments.Callouts
import com.belronor.android.weather.ui.fragment.mapfragments.LayerConfigurationBottomSheet
import com.belronor.android.weather.ui.fragment.mapfragments.LocalRadarOptionsBottomSheet
import com.belronor.android.weather.ui.fragment.mapfragments.TrafficWebFragment
import com.weather.mapsdk.MapFixture
import com.weather.mapsdk.SdkTestMap
import com.weather.mapsdk.TWCMapSDK
import com.wlex.android.weather.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val activity = AppStart.launch() as MainActivity
    private val pills = activity.findViewById<RecyclerView>(R.id.pills)

    private fun pill(position: Int): CustomPillView {
        pills.scrollToPosition(position)
        ShadowLooper.idleMainLooper()
        return pills.findViewHolderForAdapterPosition(position)!!.itemView as CustomPillView
    }

    @Test
    fun launcherShowsTheMapScreenWhichStaysUpWhenTheLicenceCheckRefuses() {
        assertTrue(activity.application is WSIApp)
        assertEquals("TWCMapView: Invalid or Unauthorized API Key", AppStart.refusal())
        assertFalse(TWCMapSDK.isAuthenticated())
        assertFalse(activity.isFinishing)
        assertEquals("Weather", activity.supportActionBar!!.title)
        assertEquals(9, pills.adapter!!.itemCount)
        assertEquals("Radar", pill(0).findViewById<TextView>(R.id.text_view).text.toString())
        // No radar sites without the licence: the local radar pill waits for its name.
        assertEquals(View.VISIBLE, pill(1).progressLayout.visibility)
    }

    @Test
    fun pillsAndActionBarOpenTheirScreens() {
        pill(1).rightLayout.performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(activity.supportFragmentManager.findFragmentByTag("radars") is LocalRadarOptionsBottomSheet)
        pills.scrollToPosition(8)
        ShadowLooper.idleMainLooper()
        pills.findViewHolderForAdapterPosition(8)!!.itemView.findViewById<View>(R.id.add_icon).performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(activity.supportFragmentManager.findFragmentByTag("custom") is LayerConfigurationBottomSheet)

        shadowOf(activity).clickMenuItem(0)
        ShadowLooper.idleMainLooper()
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.destination) is TrafficWebFragment)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.destination).visibility)
        // The shipped traffic setting is empty: a failed fetch, shown at once.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.errorLayout).visibility)
    }

    @Test
    fun sheetsOpenWhenTheScreenIsRecreatedClose() {
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        val radarPill = (screen.get().findViewById<RecyclerView>(R.id.pills).adapter as PillsLayoutAdapter).currentListItems[1]
        screen.get().onItemClick(null, false, true)
        screen.get().onItemClick(radarPill, true, false)
        screen.get().onTap(listOf(Callouts.quake()))
        ShadowLooper.idleMainLooper()
        assertEquals(3, screen.get().supportFragmentManager.fragments.size)
        screen.recreate()
        ShadowLooper.idleMainLooper()
        assertEquals(emptyList<Any>(), screen.get().supportFragmentManager.fragments)
    }

    @Test
    fun aPickedLocalRadarSiteGoesWithTheNextPill() {
        AppStart.refusal()
        val server = MapFixture.start()
        val layers = AppStart.grant(activity).mapboxViewport.layers
        MapFixture.await { pill(1).findViewById<TextView>(R.id.text_view).text.toString() == "Boston" }
        val before = layers.order.toSet()

        pill(1).performClick()
        MapFixture.await { (layers.order - before).isNotEmpty() }
        MapFixture.idle(1000)
        val localRadar = layers.order - before
        pill(0).performClick()
        MapFixture.idle(500)
        assertEquals(emptyList<String>(), layers.order.filter { it in localRadar })
        SdkTestMap.stop(server)
    }
}
