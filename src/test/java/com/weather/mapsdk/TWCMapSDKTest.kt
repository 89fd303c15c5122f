package com.weather.mapsdk

import android.os.Looper
import androidx.activity.ComponentActivity
import com.weather.mapsdk.MapFixture.await
import com.weather.mapsdk.enums.TWCLogLevel
import com.weather.mapsdk.enums.TWCOptions
import com.weather.mapsdk.enums.TWCMapSDKStyle
import com.weather.mapsdk.exception.TWCMapException
import com.weather.mapsdk.interfaces.OnTWCMapReadyCallback
import com.weather.mapsdk.interfaces.OnTWCMapSDKAuthCallback
import com.weather.mapsdk.props.MapOptions
import com.weather.mapsdk.props.MapSdkOptions
import com.weather.stubs.keystore.AndroidKeyStoreProvider
import java.security.Security
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class TWCMapSDKTest {
    private val server = MapFixture.start()

    @After
    fun stop() = SdkTestMap.stop(server)

    @Test
    fun initMapIsRefusedByTheLicenceCheck() {
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(AndroidKeyStoreProvider())
        // Removes any grant or options left by other test classes in this JVM.
        TWCMapSDK.optionsHolder.clear()
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val view = TWCMapView(activity, null)
        val ready = object : OnTWCMapReadyCallback {
            override fun onMapReady(mapView: TWCMapView) = throw AssertionError("map made without a licence")
        }
        // With no SDK registered, initMap throws at once, and the ready callback must never run.
        assertThrows(TWCMapException::class.java) { view.initMap(TWCMapSDKStyle.Light, ready) }

        // Logging stays off until register supplies a level.
        assertFalse(TWCMapSDK.isLogEnabled(TWCLogLevel.Error))
        val options = MapSdkOptions("sdk-key", logLevel = TWCLogLevel.Error)
        TWCMapSDK.getInstance(activity.application).register(options)
        assertSame(options, TWCMapSDK.optionsHolder[TWCOptions.MapSdkOptions])
        assertTrue(TWCMapSDK.isLogEnabled(TWCLogLevel.Error))
        assertFalse(TWCMapSDK.isLogEnabled(TWCLogLevel.Info))
        // Once registered, initMap no longer throws. The refusal arrives later as an Error-level
        // line under the tag MapSDKv2.
        view.initMap(TWCMapSDKStyle.Light, ready)
        val logged = await { ShadowLog.getLogsForTag("MapSDKv2").map { it.msg }.firstOrNull { it.startsWith("TWCMapView") } }
        assertEquals("TWCMapView: Invalid or Unauthorized API Key", logged)
        assertFalse(TWCMapSDK.isAuthenticated())
        assertFalse(view.isMapViewInitialized())

        // The refusal reaches its callback on the main thread, as every other outcome does.
        var onMain: Boolean? = null
        TWCMapSDK.getInstance(activity.application).authenticateSDK("sdk-key", null, object : OnTWCMapSDKAuthCallback {
            override fun onAuthSuccess(mapOptions: MapOptions) = throw AssertionError("granted")
            override fun onAuthFailure(message: String) { onMain = Looper.myLooper() == Looper.getMainLooper() }
        })
        await { onMain != null }
        assertEquals(true, onMain)
    }

    @Test
    fun alertDetailFromTheDataServer() = runBlocking {
        MapFixture.grant()
        val detail = JSONObject(TWCMapSDKAlertFeature(mapOf("id" to "a"), "A1").getAlertDetail())
        assertEquals("2024-06-01T18:00:00-04:00", detail.getString("end_time_local"))
        assertEquals("EDT", detail.getString("end_time_local_timezone"))
        val text = JSONArray(detail.getString("details")).getJSONObject(0)
        assertEquals("Take shelter now.", text.getString("description"))
        assertEquals("en-US", text.getString("description_language_code"))

        // An unknown key yields empty details and a JSON null end time instead of an exception.
        val unknown = JSONObject(TWCMapSDKAlertFeature(mapOf(), "nope").getAlertDetail())
        assertEquals("[]", unknown.getString("details"))
        assertEquals(JSONObject.NULL, unknown.get("end_time_local"))
    }
}
