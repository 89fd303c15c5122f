package com.belronor.android.weather.ui.fragment.mapfragments

import android.view.View
import android.webkit.WebView
import android.widget.TextView
import com.belronor.android.ThemedActivity
import com.belronor.android.framework.app.WSIApp
import com.wlex.android.weather.R
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@Config(application = WSIApp::class)
class TrafficWebFragmentTest {
    private val activity = ThemedActivity.start()
    private val app = WSIApp.from(activity)
    private val fragment = TrafficWebFragment()

    private fun open(): View {
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        return fragment.requireView()
    }

    @Test
    fun waitsForTheTrafficValuesThenLoadsTheMap() {
        val view = open()
        val webView = view.findViewById<WebView>(R.id.traffic_webview)
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.progress_bar).visibility)
        assertEquals(View.GONE, webView.visibility)

        ShadowLooper.idleMainLooper(1200, TimeUnit.MILLISECONDS)
        assertNull(shadowOf(webView).lastLoadDataWithBaseURL)
        app.setTrafficData("key=abc&city=Austin", "")
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)

        val load = shadowOf(webView).lastLoadDataWithBaseURL
        assertEquals("https://map.totaltraffic.com", load.baseUrl)
        assertTrue(load.data, load.data.contains("src='https://map.totaltraffic.com/map/?key=abc&city=Austin'"))
        assertEquals(View.VISIBLE, webView.visibility)
    }

    @Test
    fun showsTheErrorCodeOfAFailedFetch() {
        val view = open()
        app.setTrafficData("", "E503")
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.errorLayout).visibility)
        assertEquals("E503", view.findViewById<TextView>(R.id.error_code).text.toString())
        assertEquals(View.GONE, view.findViewById<View>(R.id.traffic_webview).visibility)
    }

    @Test
    fun stopsWaitingWhenTheScreenGoes() {
        val webView = open().findViewById<WebView>(R.id.traffic_webview)
        activity.supportFragmentManager.beginTransaction().remove(fragment).commitNow()
        app.setTrafficData("key=abc", "")
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS)
        assertNull(shadowOf(webView).lastLoadDataWithBaseURL)
    }
}
