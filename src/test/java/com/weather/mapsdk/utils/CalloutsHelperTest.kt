package com.weather.mapsdk.utils

import android.content.Context
import com.weather.mapsdk.enums.TWCMapSDKUnits
import com.weather.mapsdk.models.radar.LocalRadar
import com.weather.mapsdk.models.radar.Market
import com.weather.mapsdk.models.radar.toLocalRadarData
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Callout data built from the properties of tapped features, in the stored units.
 */
@RunWith(RobolectricTestRunner::class)
class CalloutsHelperTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    private fun storeUnits(units: TWCMapSDKUnits) = context.getSharedPreferences("MAP_SETTINGS", Context.MODE_PRIVATE)
        .edit().putInt("TEMP_UNIT", units.value).commit()

    /**
     * The part of the id after the underscore becomes feature_type.
     */
    private fun stormCell(vararg extra: Pair<String, Any?>) = CalloutsHelper.updateCalloutsData(
        context,
        mutableMapOf("id" to "layer_StormCells", "storm_type" to 4, "storm_id" to "S1", "validTime" to 1700000000000L, *extra)
    )

    @Test
    fun calloutDataFromTappedFeatures() {
        // With no units stored, 10 m/s shows as 22 mph (10 × 2.237), and 25 mm/hr shows as "1.0"
        // in (25 / 25.4). A direction of 90 shows as "W", where the storm heads.
        val cell = stormCell("storm_dir" to 90, "storm_speed" to 10.0, "PR" to 25, "MH" to "1.5",
            "FP" to 0, "HP" to 2, "WP" to 5.5, "TP" to 7, "HS" to -1)
        assertEquals("StormCells", cell["feature_type"])
        assertEquals("W", cell["storm_dir"])
        assertEquals(22, cell["storm_speed"])
        assertEquals("mph", cell["storm_speed_unit"])
        assertEquals("1.0", cell["precip_rate"])
        assertEquals("1.5", cell["max_hail_size"])
        assertEquals(3, cell["storm_type"])
        assertEquals(listOf(0, 1, 2, 3, 1), listOf("flood", "hail", "wind", "tornado", "overall").map { cell["${it}_potential"] })
        assertEquals("#DA1E28", cell["tornado_potential_color"])
        assertEquals(1700000000000L, cell["valid_time"])

        val quake = CalloutsHelper.updateCalloutsData(context, mutableMapOf("id" to "x_Earthquakes", "mag" to "4.56", "validTime" to 5L))
        // Magnitude rounds to one decimal. "place" is present as null even when the feature lacks
        // it.
        assertEquals(mapOf("magnitude" to "4.6", "valid_time" to 5L, "feature_type" to "Earthquakes", "place" to null), quake)

        val site = LocalRadar(siteId = "KBOX", layerId = "box", status = "Online", latitude = 42.0, longitude = -71.0,
            rangeOverGround = 230.0, market = Market(name = "Boston")).toLocalRadarData()
        val radar = CalloutsHelper.updateCalloutsData(context, mutableMapOf("id" to "sites", "LocalRadarLayer" to site))
        assertEquals(listOf("KBOX", "Online", "Boston", "LocalRadarLayer"), listOf("site_id", "status", "name", "feature_type").map { radar[it] })
    }

    @Test
    fun unitsStoredAreReadForCallouts() {
        storeUnits(TWCMapSDKUnits.Metric)
        // Hail is given in inches, so 1.5 × 25.4 = 38.1 mm. Speed 10.4 rounds to 10 m/s.
        val cell = stormCell("storm_speed" to 10.4, "PR" to 25, "MH" to 1.5)
        assertEquals(listOf(10, "m/s", "25", "mm/hr", "38.1", "mm"),
            listOf("storm_speed", "storm_speed_unit", "precip_rate", "precip_rate_unit", "max_hail_size", "max_hail_size_units").map { cell[it] })
        // Wind of 100 mph becomes 161 km/h, and a track speed of 10 becomes 16 km/h.
        val track = CalloutsHelper.updateCalloutsData(context, mutableMapOf("id" to "t_TropicalTracks", "max_sustained_wind" to 100,
            "stormFeatureType" to "ForecastPosition", "heading" to hashMapOf("storm_dir_cardinal" to "NW", "storm_spd" to 10)))
        assertEquals(listOf("161", "km/h", "-2", "16", "NW", "forecast"),
            listOf("track_point_max_wind", "track_point_max_wind_units", "track_point_wind_gust", "track_point_speed",
                "track_point_dir_cardinal", "track_point").map { track[it] })

        storeUnits(TWCMapSDKUnits.Imperial)
        // The units are read again on each call.
        assertEquals("mph", stormCell()["storm_speed_unit"])
    }

    @Test
    fun stormMovementCoversTheSixteenCompassPoints() {
        val points = "N NNE NE ENE E ESE SE SSE S SSW SW WSW W WNW NW NNW".split(" ")
        // The callout shows where the storm goes: the direction it comes from plus 180 degrees.
        val shown = (0 until 16).map { stormCell("storm_dir" to (it * 22.5 + 180) % 360)["storm_dir"] }
        assertEquals(points, shown)
        // 175 + 180 = 355, which is within 11.25 degrees of north, so it rounds to N.
        assertEquals("N", stormCell("storm_dir" to 175)["storm_dir"])
    }

    @Test
    fun stormTypeBitsArePickedInPriorityOrder() {
        // Combined flags give a single code: 3 (1 + 2) gives the same as 2, and 24 (8 + 16) the
        // same as 8.
        assertEquals(listOf(0, 1, 2, 2, 3, 4, 5, 5), listOf(0, 1, 2, 3, 4, 20, 8, 24).map { CalloutsHelper.getStormCellType(it) })
    }
}
