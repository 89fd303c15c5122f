package com.weather.mapsdk

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import androidx.activity.ComponentActivity
import com.weather.mapsdk.enums.TWCLogLevel
import com.weather.mapsdk.enums.TWCMapSDKStyle
import com.weather.mapsdk.enums.TWCOptions
import com.weather.mapsdk.interfaces.OnTWCMapReadyCallback
import com.weather.mapsdk.props.MapOptions
import com.weather.mapsdk.props.MapSdkOptions
import com.weather.stubs.server.DataServer
import com.weather.stubs.server.RasterProduct
import java.time.Duration
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The map view's tests: the data server stand-in with an alert and an earthquake at the map's
 * default centre, a radar status with one site there, and a map made from the code that a granted
 * licence check runs next (prepareMap), in a started activity whose lifecycle it follows.
 */
internal object MapFixture {
    /**
     * The alert polygon (lon -73..-69, lat 41..44) and the earthquake point both cover this point,
     * so a tap at the map centre hits both.
     */
    const val LAT = 42.5
    const val LON = -71.2

    /**
     * validTime is now, rounded down to the minute, minus one hour. For now = 7_260_500 ms, that
     * is 7_260_000 - 3_600_000 = 3_660_000.
     */
    private fun collection(geometry: String, properties: String) = """{"type":"FeatureCollection","features":[{"type":"Feature",
        "id":"f","geometry":$geometry,"properties":{"validTime":${System.currentTimeMillis() / 60_000 * 60_000 - 3_600_000},$properties}}]}"""

    fun start(): DataServer = SdkTestMap.start(
        listOf(RasterProduct("radar"), RasterProduct("radarFcst", 15, 8, forecast = true), RasterProduct("boxRefl")),
        mapOf(
            "648" to collection("""{"type":"Polygon","coordinates":[[[-73,41],[-69,41],[-69,44],[-73,44],[-73,41]]]}""",
                """"phenomena":"TO","significance":"W","countryCode":"US","detailKey":"A1","endTimeLocal":"2024-06-01T18:00:00-04:00",
                "endTimeLocalTimeZone":"EDT","description":"Take shelter now.""""),
            "601" to collection("""{"type":"Point","coordinates":[$LON,$LAT]}""", """"mag":4.56,"place":"Here""""),
        ),
    )

    /**
     * One site, KBOX, at the centre. Its layerId boxRefl names the raster product whose source the
     * local radar tests wait for.
     */
    private const val STATUS = """{"localRadars":[{"siteId":"KBOX","layerId":"boxRefl","status":"ONLINE","latitude":$LAT,
        "longitude":$LON,"rangeOverGround":230.0,"market":{"name":"Boston","menuIcon":"m"}}]}"""

    /** Registers the SDK (logging from Info), then grants it with the radar status, or [weatherData] alone. */
    fun grant(weatherData: String? = null) {
        // Registration comes first, so the SDK's own options and log level are set before the
        // grant.
        TWCMapSDK.getInstance(RuntimeEnvironment.getApplication()).register(MapSdkOptions("sdk-key", "radar-key", TWCLogLevel.Info))
        SdkTestMap.grant(STATUS)
        // Replaces the MapOptions that SdkTestMap.grant just stored. The radar status stays in
        // place.
        weatherData?.let {
            TWCMapSDK.optionsHolder[TWCOptions.MapOptions] = MapOptions.Builder("token").setSunApiKey("key").setWeatherData(it).build()
        }
    }

    fun map(): TWCMapView {
        // setup() takes the activity to resumed, so the view follows a started lifecycle.
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val view = TWCMapView(activity, null)
        activity.setContentView(view)
        val ready = mutableListOf<TWCMapView>()
        // prepareMap is private and reached by reflection. It is what runs once the licence check
        // is granted, so no check is made here.
        TWCMapView::class.java.getDeclaredMethod("prepareMap", MapOptions::class.java, OnTWCMapReadyCallback::class.java, TWCMapSDKStyle::class.java)
            .apply { isAccessible = true }
            .invoke(view, TWCMapSDK.optionsHolder[TWCOptions.MapOptions], object : OnTWCMapReadyCallback {
                override fun onMapReady(mapView: TWCMapView) { ready += mapView }
            }, TWCMapSDKStyle.Light)
        // The ready callback must have run exactly once, for this view, after the looper is
        // drained.
        idle()
        assertEquals(listOf(view), ready)
        return view
    }

    /** Runs the main looper, its clock moving on, until [value] is neither null nor false (20 s at most). */
    fun <T> await(value: () -> T?): T {
        var result: T? = null
        // takeIf treats false as not ready, so a Boolean condition waits for true. result!! cannot
        // fail, because idleUntil returns only once a value is stored, and otherwise throws on
        // timeout.
        SdkTestMap.idleUntil { value()?.takeIf { it != false }?.also { result = it } != null }
        return result!!
    }

    /**
     * Advances the main looper's clock by millis. At 0 it runs only tasks already due.
     */
    fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    fun TWCMapView.tapCentre() {
        // Down and up at the same point 50 ms apart, then 400 ms of looper time pass so the tap
        // can be reported.
        val (x, y) = width / 2f to height / 2f
        val time = SystemClock.uptimeMillis()
        dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
        dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0))
        idle(400)
    }
}
