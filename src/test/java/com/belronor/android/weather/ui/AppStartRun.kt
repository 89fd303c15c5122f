package com.belronor.android.weather.ui

import androidx.recyclerview.widget.RecyclerView
import com.belronor.android.framework.map.pills.PillsLayoutAdapter
import com.weather.mapsdk.MapFixture
import com.weather.mapsdk.MapFixture.tapCentre
import com.weather.mapsdk.SdkTestMap
import com.wlex.android.weather.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/**
 * The README's runs, outside the test suite. [start] starts the app from its launcher Activity,
 * lets it settle and writes target/start.png and target/start.txt. [behindTheLicenceCheck] begins
 * as the SDK's tests do: it puts in place what a granted check leaves, runs the map setup that a
 * grant runs next (prepareMap) with the Activity as its ready callback, shows the Alerts pill's
 * layer from the data server stand-in and taps the alert; it writes target/granted.png and .txt.
 * Native graphics mode, so that the screen is drawn into the PNG.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppStartRun {
    @Test
    fun start() {
        val activity = AppStart.launch()
        AppStart.refusal()
        MapFixture.idle(2000)
        AppStart.write("start", activity.window.decorView)
    }

    @Test
    fun behindTheLicenceCheck() {
        val activity = AppStart.launch() as MainActivity
        AppStart.refusal()
        val server = MapFixture.start()
        val map = AppStart.grant(activity)

        val pills = activity.findViewById<RecyclerView>(R.id.pills)
        val alerts = (pills.adapter as PillsLayoutAdapter).currentListItems.indexOfFirst { it.buttonId == "alerts" }
        pills.scrollToPosition(alerts)
        MapFixture.await { pills.findViewHolderForAdapterPosition(alerts) }.itemView.performClick()
        MapFixture.await { map.mapboxViewport.sources.entries.all { it.value.isReady } }
        map.tapCentre()
        val sheet = MapFixture.await { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } }
        MapFixture.idle(2000)
        AppStart.write("granted", activity.window.decorView, sheet.window!!.decorView)
        SdkTestMap.stop(server)
    }
}
