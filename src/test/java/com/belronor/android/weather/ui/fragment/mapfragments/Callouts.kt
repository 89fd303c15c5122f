package com.belronor.android.weather.ui.fragment.mapfragments

import com.weather.mapsdk.TWCMapSDK
import com.weather.mapsdk.TWCMapSDKAlertFeature
import com.weather.mapsdk.TWCMapSDKFeature
import com.weather.mapsdk.enums.TWCOptions
import com.weather.mapsdk.props.MapOptions
import com.weather.mapsdk.utils.CalloutsHelper
import com.weather.mapsdk.utils.WLatLng
import com.weather.stubs.server.DataServer
import java.util.TimeZone
import org.robolectric.RuntimeEnvironment

/** Tapped features as the map makes them: the layer's raw properties through the SDK's callout data. */
internal object Callouts {
    /**
     * The tropical card measures its distance from this position and shows times in this zone, in
     * mph.
     */
    val presentation = CalloutPresentation(TimeZone.getTimeZone("America/New_York"), "Miami",
        WLatLng(25.77, -80.19), CalloutPresentation.Units(mph = true))
    /**
     * The Long factor keeps the product from overflowing Int. Times relative to now keep "30m ago"
     * the same on every run.
     */
    private val minutesAgo = { m: Int -> System.currentTimeMillis() - m * 60_000L }

    /**
     * Raw properties go through the map SDK's callout helper, so cards see the same derived fields
     * as on the map.
     */
    private fun data(vararg raw: Pair<String, Any?>) =
        CalloutsHelper.updateCalloutsData(RuntimeEnvironment.getApplication(), mutableMapOf(*raw))

    fun quake() = TWCMapSDKFeature(data("id" to "layer_Earthquakes", "mag" to 4.56, "validTime" to minutesAgo(30)))

    fun storm() = TWCMapSDKFeature(data("id" to "layer_StormCells", "storm_type" to 8,
        "storm_dir" to 90, "storm_speed" to 10, "TP" to 9, "PH" to 40, "validTime" to minutesAgo(150)))

    fun tropical() = TWCMapSDKFeature(data("id" to "layer_TropicalTracks", "storm_type_cd" to "HU",
        "storm_sub_type_cd" to "3", "storm_name" to "Ana",
        "track_point_location" to "{latitude=25.0, longitude=-80.0}", "stormFeatureType" to "ForecastPosition",
        "heading" to hashMapOf("storm_dir_cardinal" to "NW", "storm_spd" to 12), "max_sustained_wind" to 120,
        "wind_gust" to 150, "adv_dt_tm" to "2024-09-01T12:00:00-04:00"))

    /** An alert with the colour of its style, or none when no style matched it. */
    fun alert(fillColor: String?, detailKey: String = "A1") = TWCMapSDKAlertFeature(data("id" to "layer_Alerts Layer", "phenomena" to "TO",
        "significance" to "W", "effectiveTimeLocal" to "2024-06-01T12:00:00-04:00",
        "event_description" to "Tornado Warning", "fillColor" to fillColor), detailKey)

    /** Runs [block] behind a granted licence check, alert A1's detail (end, texts in two languages) and A2's on the data server. */
    fun withAlertDetail(block: () -> Unit) {
        // The alert detail requests for A1 and A2 are answered from this GeoJSON.
        val server = DataServer.start(geoJson = mapOf("648" to alertsGeoJson))
        // Detail loading needs map options present; they are removed again in finally.
        TWCMapSDK.optionsHolder[TWCOptions.MapOptions] = MapOptions.Builder("map-key").setSunApiKey("sun-key").build()
        // setProperty returns the previous value, which finally puts back when there was one.
        val setting = System.setProperty("weather.dataServer", server.httpUrl)
        try {
            block()
        } finally {
            setting?.let { System.setProperty("weather.dataServer", it) }
            TWCMapSDK.optionsHolder.remove(TWCOptions.MapOptions)
            server.stop()
        }
    }

    /**
     * A1 carries an en-US and an es-ES text, while A2 has only en-US. Both end times lie well
     * ahead of any run.
     */
    private val alertsGeoJson = """{"type":"FeatureCollection","features":[{"type":"Feature",
        "geometry":{"type":"Point","coordinates":[-80.0,25.0]},"properties":{"detailKey":"A1",
        "endTimeLocal":"2030-06-01T18:00:00-04:00","texts":[
        {"languageCode":"en-US","description":"...TORNADO WARNING IN EFFECT...\nTake shelter now."},
        {"languageCode":"es-ES","description":"...AVISO DE TORNADO VIGENTE...\nRefugiese ahora."}]}},
        {"type":"Feature","geometry":{"type":"Point","coordinates":[-80.0,25.0]},"properties":{"detailKey":"A2",
        "endTimeLocal":"2030-06-02T18:00:00-04:00","texts":[{"languageCode":"en-US","description":"...FLOOD WARNING..."}]}}]}"""
}
