package com.weather.mapsdk.layers

import android.content.Context
import android.graphics.Color
import com.weather.mapsdk.SdkTestMap
import com.weather.mapsdk.enums.TWCMapSDKAlertLayerType
import com.weather.mapsdk.enums.TWCMapSDKFeatureLayerType
import com.weather.mapsdk.enums.TWCMapSDKUnits
import com.weather.pangea.layer.feature.FeatureLayer
import com.weather.pangea.overlay.ImageMarker
import com.weather.pangea.overlay.LinePath
import com.weather.pangea.overlay.MultiLinePath
import com.weather.pangea.overlay.Overlay
import com.weather.pangea.overlay.PolygonPath
import com.weather.pangea.overlay.TextMarker
import com.weather.pangea.visual.ImageStyle
import com.weather.pangea.visual.LineStyle
import com.weather.pangea.visual.ShapeStyle
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Feature and alert layers added to the map, fed by the data server, drawn by their stylers. */
@RunWith(RobolectricTestRunner::class)
class TWCMapSDKFeatureLayerTest {
    /**
     * Current time cut to the whole minute, e.g. 12:34:56.789 becomes 12:34:00.000, so every
     * validTime lies a whole number of minutes before it.
     */
    private val minute = System.currentTimeMillis() / 60_000 * 60_000
    private var ids = 0

    /**
     * validTime always comes first. An empty property string is dropped so no stray comma follows
     * it, leaving {"validTime":…} alone. Each call takes a new id, so ids never repeat across
     * products.
     */
    private fun feature(geometry: String, properties: String, minutesAgo: Int = 60) =
        """{"type":"Feature","id":"f${ids++}","geometry":$geometry,"properties":{${listOf(""""validTime":${minute - minutesAgo * 60_000}""", properties).filter { it.isNotEmpty() }.joinToString(",")}}}"""

    private fun point(lng: Double, lat: Double, properties: String, minutesAgo: Int = 60) =
        feature("""{"type":"Point","coordinates":[$lng,$lat]}""", properties, minutesAgo)

    /**
     * A triangle one degree wide between latitudes 42 and 43. The ring ends on its first point, as
     * GeoJSON requires of polygon rings.
     */
    private fun area(lng: Double, properties: String) =
        feature("""{"type":"Polygon","coordinates":[[[$lng,42],[${lng + 1},42],[${lng + 1},43],[$lng,42]]]}""", properties)

    private fun products(vararg products: Pair<String, List<String>>) =
        products.associate { (key, features) -> key to features.joinToString(",", """{"type":"FeatureCollection","features":[""", "]}") }

    private val server = SdkTestMap.start(geoJson = products(
        "601" to listOf(point(-71.0, 42.0, """"mag":3.0"""), point(-70.0, 43.0, """"mag":8.0""")),
        "9066" to listOf(
            point(-72.0, 42.0, """"storm_type_cd":"HU","storm_sub_type_cd":3,"stormFeatureType":"CurrentPosition""""),
            point(-73.0, 41.0, """"storm_type_cd":"TS","stormFeatureType":"HistoryPosition""""),
            feature("""{"type":"LineString","coordinates":[[-72,42],[-71,43]]}""", """"ProjectedTrack":"ForecastTrack"""")
        ),
        "790" to listOf(point(-71.0, 42.0, """"storm_speed":20.5,"storm_dir":90.0,"storm_type":24""")),
        "403" to listOf(point(-71.2, 42.8, "", 10), point(-68.0, 42.5, "", 10)),
        "103" to listOf(point(-71.0, 42.0, """"temp":50""")),
        "648" to listOf(
            area(-72.0, """"phenomena":"TO","significance":"W","countryCode":"US""""),
            area(-70.0, """"phenomena":"FL","significance":"W","countryCode":"US""""),
            area(-68.0, """"phenomena":"TS","significance":"W","countryCode":"DE"""")
        )
    ))

    @After
    fun stop() = SdkTestMap.stop(server)

    /**
     * Access is granted before the layer is built. The layer must own exactly one Pangea layer, or
     * single() throws.
     */
    private fun added(type: TWCMapSDKFeatureLayerType): Pair<TWCMapSDKFeatureLayer, List<Overlay>> {
        SdkTestMap.grant()
        val layer = TWCMapSDKFeatureLayer(type)
        SdkTestMap.mapView().addLayer(layer)
        return layer to SdkTestMap.shown(layer.pangeaLayers.single())
    }

    private val Overlay.image get() = (style as ImageStyle)

    @Test
    fun earthquakesByAgeAndMagnitude() {
        // Both quakes are an hour old, so they share one age image. Scale grows with magnitude as
        // 0.6 + 0.8 × (mag − 1.5) / 8.5: about 0.741 for 3.0 and 1.212 for 8.0.
        val styles = added(TWCMapSDKFeatureLayerType.Earthquakes).second.map { it.image }.sortedBy { it.scale }
        assertEquals(listOf("earthquake_date1", "earthquake_date1"), styles.map { it.source })
        assertEquals(0.6 + 0.8 * 1.5 / 8.5, styles[0].scale, 1e-9)
        assertEquals(0.6 + 0.8 * 6.5 / 8.5, styles[1].scale, 1e-9)
    }

    @Test
    fun tropicalTrackPositionsAndTrack() {
        val (layer, overlays) = added(TWCMapSDKFeatureLayerType.TropicalTracks)
        assertFalse((layer.pangeaLayers.single() as FeatureLayer).imageOverlapEnabled)
        // The current position sorts far above past positions. A hurricane ("HU") with sub type 3
        // picks the Cat3 icon.
        val markers = overlays.filterIsInstance<ImageMarker>().associate { it.image.source to it.sortIndex }
        assertEquals(mapOf("tropicalHurricaneCat3" to 1000.0, "tropicalPast" to 1.0), markers)
        // The forecast track takes the colour for the light basemap.
        assertEquals(Color.parseColor("#546052"), (overlays.filterIsInstance<LinePath>().single().style as LineStyle).color)
    }

    @Test
    fun stormCellConeArrowAndIcon() {
        val overlays = added(TWCMapSDKFeatureLayerType.StormCells).second
        // Flag 24 carries both tornado bits; the vortex (16) is checked first. At zoom 7 the cone
        // shows, not the arrow.
        assertEquals(listOf("stormTornadicVortex"), overlays.filterIsInstance<ImageMarker>().map { it.image.source })
        assertFalse(overlays.any { it is LinePath })
        val cone = overlays.filterIsInstance<MultiLinePath>().single()
        assertEquals(Color.argb(255, 203, 0, 6), (cone.style as LineStyle).color)
        // The cone shows from zoom 7 up to zoom 25.
        assertEquals(7..25, cone.zoomRange)
    }

    @Test
    fun lightningWithin100MilesOfItsLocation() {
        // The location is set on the type before the layer is built from it. From (42.5, −71.2),
        // the strike at 42.8 lies about 21 miles north.
        TWCMapSDKFeatureLayerType.Lightning.setLightningLocation(42.5, -71.2)
        val (layer, overlays) = added(TWCMapSDKFeatureLayerType.Lightning)
        // Ten minutes old (eleven once a minute turns): about half opaque; the strike 160 miles
        // east is filtered out.
        assertEquals(0.5, overlays.single().image.opacity, 0.051)
        assertEquals(42.8, overlays.single().geometry.bounds.center.latitude, 1e-9)

        val featureLayer = layer.pangeaLayers.single() as FeatureLayer
        val filter = featureLayer.featureFilterer
        // A latitude past 90 is refused, and the layer keeps the same filterer instance.
        layer.resetLightningLocation(95.0, 0.0)
        assertSame(filter, featureLayer.featureFilterer)
        // Recentred near the east strike, it is now about 25 miles off. The other strike lies some
        // 140 miles west and drops out.
        layer.resetLightningLocation(42.5, -68.5)
        val moved = SdkTestMap.shown(layer.pangeaLayers.single()) { it.singleOrNull()?.geometry?.bounds?.center?.longitude == -68.0 }
        assertEquals(1, moved.size)
    }

    @Test
    fun temperaturePlotsInEachUnit() {
        // Units come from the "TEMP_UNIT" setting, and commit() writes it before the layer reads
        // it.
        val settings = RuntimeEnvironment.getApplication().getSharedPreferences("MAP_SETTINGS", Context.MODE_PRIVATE)
        settings.edit().putInt("TEMP_UNIT", TWCMapSDKUnits.Imperial.value).commit()
        val (layer, overlays) = added(TWCMapSDKFeatureLayerType.TemperaturePlots)
        assertEquals(listOf("50"), overlays.filterIsInstance<TextMarker>().map { it.text })
        assertEquals(listOf("temperature_plot_icon"), overlays.filterIsInstance<ImageMarker>().map { it.image.source })

        settings.edit().putInt("TEMP_UNIT", TWCMapSDKUnits.Metric.value).commit()
        val featureLayer = layer.pangeaLayers.single() as FeatureLayer
        // restyle() reads the unit again, so 50 °F shows as (50 − 32) × 5 / 9 = 10 °C.
        featureLayer.restyle()
        SdkTestMap.shown(featureLayer) { shown -> shown.filterIsInstance<TextMarker>().map { it.text } == listOf("10") }
    }

    @Test
    fun alertLayerDrawsTheChosenCategories() {
        SdkTestMap.grant()
        val map = SdkTestMap.mapView()
        val layer = TWCMapSDKAlertLayer(map.context)
        layer.addAlertType(TWCMapSDKAlertLayerType.Severe)
        map.addLayer(layer)
        fun fills(overlays: List<Overlay>) = overlays.map { ((it as PolygonPath).style as ShapeStyle).fill!!.color }.toSet()
        // A tornado warning in the US; a thunderstorm warning in Germany takes the shared EU style.
        val severe = SdkTestMap.shown(layer.pangeaLayers.single()) { it.size == 2 }
        assertEquals(setOf(Color.rgb(255, 0, 0), Color.rgb(255, 165, 0)), fills(severe))

        // A category added while the layer is on the map redraws it, and the flood warning then
        // shows too.
        layer.addAlertType(TWCMapSDKAlertLayerType.Flood)
        val withFlood = SdkTestMap.shown(layer.pangeaLayers.single()) { it.size == 3 }
        assertEquals(setOf(Color.rgb(255, 0, 0), Color.rgb(255, 165, 0), Color.rgb(0, 255, 0)), fills(withFlood))
    }
}
