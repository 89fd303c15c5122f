package com.belronor.android.weather.ui.fragment.mapfragments

import android.view.View
import android.webkit.WebView
import com.belronor.android.ThemedActivity
import com.belronor.android.framework.app.WSIApp
import com.wlex.android.weather.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = WSIApp::class)
class TrafficWebFragmentTest {
    private val activity = ThemedActivity.start()
    private val app = WSIApp.from(activity)
    private val fragment = TrafficWebFragment()

    private fun open(): View {
        // commitNow creates the view synchronously, so requireView works at once.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        return fragment.requireView()
    }

    @Test
    fun loadsTheTrafficMapWithTheTrafficValues() {
        // The traffic values become the query of the map frame's src.
        app.setTrafficData("key=abc&city=Austin", "")
        val webView = open().findViewById<WebView>(R.id.traffic_webview)

        // The page is loaded as HTML with a base URL, not by loadUrl.
        val load = shadowOf(webView).lastLoadDataWithBaseURL
        assertEquals("https://map.totaltraffic.com", load.baseUrl)
        assertTrue(load.data, load.data.contains("src='https://map.totaltraffic.com/map/?key=abc&city=Austin'"))
        assertEquals(View.VISIBLE, webView.visibility)
    }
}
