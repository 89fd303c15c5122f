package com.weather.mapsdk

import android.os.Looper
import android.view.View.MeasureSpec
import com.google.gson.Gson
import com.weather.mapsdk.enums.TWCMapSDKStyle
import com.weather.mapsdk.enums.TWCOptions
import com.weather.mapsdk.interfaces.OnTWCMapReadyCallback
import com.weather.mapsdk.models.auth.AuthResponse
import com.weather.mapsdk.models.radar.RadarStatusResponse
import com.weather.mapsdk.props.MapOptions
import com.weather.pangea.core.Bounds
import com.weather.pangea.layer.Layer
import com.weather.pangea.layer.overlay.ShapeLayer
import com.weather.pangea.overlay.Overlay
import com.weather.stubs.server.DataServer
import com.weather.stubs.server.RasterProduct
import java.time.Duration
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The SDK behind its licence check, on the data server stand-in: [grant] puts in place what a
 * granted check leaves (the MapOptions and radar status in TWCMapSDK.optionsHolder, parsed from
 * the services' JSON by the SDK's own models), and [mapView] runs the map setup that follows it.
 */
object SdkTestMap {
    /**
     * Shaped like the auth service's reply. grant reads only the first feature's first setting.
     */
    private const val AUTH = """{"serviceId":7,"features":[{"settings":[{"gen2_settings":{"weather_data":"true",
        "product_set":"set","mapbox_key":"token","sun_api_key":"key"}}]}]}"""

    /** Starts the data server and points the data-server setting at it. */
    fun start(rasters: List<RasterProduct> = emptyList(), geoJson: Map<String, String> = emptyMap()): DataServer =
        DataServer.start(rasters, geoJson).also { System.setProperty("weather.dataServer", it.httpUrl) }

    fun stop(server: DataServer) {
        server.stop()
        System.clearProperty("weather.dataServer")
    }

    fun grant(radarStatus: String? = null, auth: String = AUTH) {
        // The !! calls make a reply without settings or mapbox_key fail here with a
        // NullPointerException.
        val settings = Gson().fromJson(auth, AuthResponse::class.java).features[0].settings!![0].gen2Settings!!
        TWCMapSDK.optionsHolder[TWCOptions.MapOptions] = MapOptions.Builder(settings.mapboxKey!!)
            .setSunApiKey(settings.sunAPIKey).setSunProductSet(settings.productSet).setWeatherData(settings.weatherData).build()
        // optionsHolder outlives a test, so an earlier radar status is removed first. A null
        // radarStatus then leaves none.
        TWCMapSDK.optionsHolder.remove(TWCOptions.LocalRadarOptions)
        radarStatus?.let { TWCMapSDK.optionsHolder[TWCOptions.LocalRadarOptions] = Gson().fromJson(it, RadarStatusResponse::class.java) }
    }

    /**
     * Only MapOptions is removed. The radar status and SDK options stay.
     */
    fun revoke() {
        TWCMapSDK.optionsHolder.remove(TWCOptions.MapOptions)
    }

    /** A map view made as a granted initMap makes it, laid out at 800 x 600. */
    fun mapView(): TWCMapView {
        val view = TWCMapView(RuntimeEnvironment.getApplication(), null)
        val options = TWCMapSDK.optionsHolder[TWCOptions.MapOptions] as MapOptions
        TWCMapView::class.java.getDeclaredMethod("prepareMap", MapOptions::class.java, OnTWCMapReadyCallback::class.java, TWCMapSDKStyle::class.java)
            .apply { isAccessible = true }
            .invoke(view, options, object : OnTWCMapReadyCallback { override fun onMapReady(mapView: TWCMapView) {} }, TWCMapSDKStyle.Light)
        // The view is never attached to a window, so it is measured and laid out by hand. 800 x
        // 600 matches the bounds that shown inspects.
        view.measure(MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(600, MeasureSpec.EXACTLY))
        view.layout(0, 0, 800, 600)
        return view
    }

    /** The overlays that [layer] draws in the view, once [until] holds for them. */
    fun shown(layer: Layer, until: (List<Overlay>) -> Boolean = { it.isNotEmpty() }): List<Overlay> {
        var found = emptyList<Overlay>()
        idleUntil {
            (layer as ShapeLayer).inspect(Bounds(0.0, 600.0, 800.0, 0.0)) { found = it }
            until(found)
        }
        return found
    }

    /** Runs the main looper until [condition] holds, for up to 20 s. */
    fun idleUntil(condition: () -> Boolean) {
        // The deadline uses the wall clock, since idleFor moves the looper's clock on. The sleep
        // gives background threads, such as the data server's, real time to run.
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
    }
}
