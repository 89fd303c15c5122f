package com.weather.pangea.mapbox

import android.graphics.Bitmap
import android.os.Looper
import android.view.Gravity
import android.view.View.MeasureSpec
import com.mapbox.bindgen.Value
import com.mapbox.common.MapboxCommonSettings
import com.mapbox.common.MapboxOptions
import com.mapbox.common.SettingsServiceFactory
import com.mapbox.common.SettingsServiceStorageType
import com.mapbox.maps.CanonicalTileID
import com.mapbox.maps.CustomRasterSourceTileStatus.OPTIONAL
import com.mapbox.maps.CustomRasterSourceTileStatus.REQUIRED
import com.mapbox.maps.extension.style.layers.addLayerBelow
import com.mapbox.maps.extension.style.layers.generated.LineLayer
import com.mapbox.maps.extension.style.layers.properties.generated.ProjectionName
import com.mapbox.maps.extension.style.sources.CustomRasterSource
import com.mapbox.maps.extension.style.sources.generated.GeoJsonSource
import com.mapbox.maps.extension.style.sources.generated.RasterDemSource
import com.mapbox.maps.plugin.attribution.attribution
import com.mapbox.maps.plugin.compass.compass
import com.mapbox.maps.plugin.gestures.gestures
import com.mapbox.maps.plugin.locationcomponent.R
import com.mapbox.maps.plugin.locationcomponent.location
import com.mapbox.maps.plugin.logo.logo
import com.mapbox.maps.plugin.scalebar.scalebar
import com.weather.pangea.core.Definable
import com.weather.pangea.core.DoubleRange
import com.weather.pangea.core.Point
import com.weather.pangea.core.Size
import com.weather.pangea.data.DataTile
import com.weather.pangea.geography.GeoBounds
import com.weather.pangea.geography.GeoLine
import com.weather.pangea.geography.GeoPoint
import com.weather.pangea.geography.TileScheme
import com.weather.pangea.layer.LayerSlot
import com.weather.pangea.layer.location.LocationLayer
import com.weather.pangea.layer.location.LocationLayerOptions
import com.weather.pangea.layer.overlay.OverlayLayer
import com.weather.pangea.layer.raster.RasterLayer
import com.weather.pangea.map.AnimationOptions
import com.weather.pangea.map.MapProjection
import com.weather.pangea.map.MapView
import com.weather.pangea.map.MapViewportOptions
import com.weather.pangea.map.ViewOptions
import com.weather.pangea.map.WorldView
import com.weather.pangea.mapbox.custom.raster.CustomRasterSource as TileTracker
import com.weather.pangea.mapbox.geo.MapboxGeoLayer
import com.weather.pangea.mapbox.sky.MapboxSky
import com.weather.pangea.mapbox.terrain.MapboxTerrain
import com.weather.pangea.overlay.CircleMarker
import com.weather.pangea.overlay.LinePath
import com.weather.pangea.overlay.Overlay
import com.weather.pangea.overlay.TextMarker
import com.weather.pangea.source.FetchProgress
import com.weather.pangea.source.Tileset
import com.weather.pangea.source.overlay.StaticOverlaySource
import com.weather.pangea.source.raster.RasterFetchOptions
import com.weather.pangea.source.raster.RasterSource
import com.weather.pangea.time.TimeSpan
import com.weather.pangea.visual.Anchor
import java.time.Duration
import java.util.Locale
import kotlinx.datetime.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MapboxViewportTest {

    private fun createViewport(
        mapboxOptions: MapboxViewportOptions = MapboxViewportOptions(),
        options: MapViewportOptions = MapViewportOptions()
    ): MapboxViewport {
        // The view is created and started, then measured and laid out at 800 by 600 so the
        // viewport has a size. The create callback must have run by return, or the !! throws.
        val view = MapView(RuntimeEnvironment.getApplication(), options)
        view.onCreate()
        view.onStart()
        var created: MapboxViewport? = null
        MapboxViewport.create(view, "token", mapboxOptions) { created = it }
        view.measure(MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(600, MeasureSpec.EXACTLY))
        view.layout(0, 0, 800, 600)
        return created!!
    }

    private val MapboxViewport.style get() = engine.getStyle()!!

    private val MapboxViewport.styleLayerIds get() = style.layers.map { it.layerId }

    /**
     * Lets queued style work on the main looper run.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    /**
     * Each call adds a layer whose id matches its static source. Its style layer ids start with
     * that id and an underscore.
     */
    private fun MapboxViewport.addOverlays(id: String, vararg overlays: Overlay, slot: LayerSlot = LayerSlot.TOP) =
        OverlayLayer(StaticOverlaySource(id, overlays.toList()), id, slot = slot).also { layers.add(id, it) }

    @Test
    fun createsViewportOnPangeaMapView() {
        val view = MapView(RuntimeEnvironment.getApplication(), MapViewportOptions())
        var created: MapboxViewport? = null
        MapboxViewport.create(view, "secret") { created = it }
        val viewport = created!!

        // The token is set globally on the common options.
        assertEquals("secret", MapboxOptions.accessToken)
        // The engine is the map of the view's first child.
        assertSame(viewport.engine, (view.getChildAt(0) as com.mapbox.maps.MapView).mapboxMap)
        assertEquals("mapbox://styles/mapbox/standard", viewport.style.uri)
        // Pangea zoom levels are one above the engine's
        assertEquals(3.0, viewport.zoomLevel, 1e-9)
        assertEquals(2.0, viewport.engine.cameraState.zoom, 1e-9)
        view.onDestroy()
        // Destroying the host view disposes the viewport.
        assertTrue(viewport.isDisposed)
    }

    @Test
    fun movesCameraAndTracksRegion() {
        val viewport = createViewport()
        var moveEnds = 0
        viewport.moveEnded.subscribe { moveEnds++ }
        val results = mutableListOf<Boolean>()

        viewport.move(ViewOptions(geoCenter = GeoPoint(10.0, 20.0), zoomLevel = 5.0), AnimationOptions.NOT_ANIMATING) { results += it }
        // Zoom 5 becomes engine zoom 4.
        assertEquals(4.0, viewport.engine.cameraState.zoom, 1e-9)
        assertEquals(5.0, viewport.zoomLevel, 1e-9)
        assertEquals(10.0, viewport.geoCenter.longitude, 1e-6)

        // Animated moves, eased or flown, also finish with true here.
        viewport.move(ViewOptions(zoomLevel = 6.0), AnimationOptions(duration = TimeSpan(seconds = 1))) { results += it }
        assertEquals(6.0, viewport.zoomLevel, 1e-9)

        viewport.move(ViewOptions(geoCenter = GeoPoint(-30.0, 0.0)), AnimationOptions(duration = TimeSpan(seconds = 1), flying = true)) { results += it }
        assertEquals(listOf(true, true, true), results)
        assertEquals(3, moveEnds)
        assertFalse(viewport.isMoving)

        // The center of the 800 by 600 view maps to the camera center.
        val center = viewport.convertToGeo(Point(400.0, 300.0))
        assertEquals(-30.0, center.longitude, 1e-6)
        assertEquals(0.0, center.latitude, 1e-6)
        assertTrue(viewport.bounds.west < -30.0 && viewport.bounds.east > -30.0)
    }

    @Test
    fun changesBasemapAndConfiguresStandard() {
        val viewport = createViewport()
        val standard = viewport.style
        // The standard style is configured through its "basemap" import.
        val config = standard.importConfigs.getValue("basemap")
        assertEquals(Value("default"), config["theme"])
        assertEquals(Value(true), config["showPlaceLabels"])
        var callbacks = 0

        // A standard basemap reconfigures the loaded style in place.
        viewport.changeBasemap(MapboxBasemapStandard(lightPreset = LightPreset.NIGHT, showRoadLabels = true)) { callbacks++ }
        assertSame(standard, viewport.style)
        assertEquals(Value("night"), config["lightPreset"])
        assertEquals(Value(true), config["showRoadLabels"])

        // A style URI loads a new style and becomes the reported basemap.
        viewport.changeBasemap("mapbox://styles/test/dark") { callbacks++ }
        assertEquals("mapbox://styles/test/dark", viewport.style.uri)
        assertEquals("mapbox://styles/test/dark", viewport.basemap)

        // A string with no scheme still gets its callback, and the change flag ends false.
        viewport.changeBasemap("no-scheme") { callbacks++ }
        assertEquals(3, callbacks)
        assertFalse(viewport.isBasemapChanging)
    }

    @Test
    fun setsTerrainSkyProjectionLocaleAndWorldView() {
        val options = MapViewportOptions()
        for ((name, value) in listOf("locale" to Locale.FRENCH, "worldView" to WorldView("IN"))) {
            // Locale and world view are set through their private fields.
            MapViewportOptions::class.java.getDeclaredField(name).apply { isAccessible = true }.set(options, value)
        }
        val viewport = createViewport(options = options)
        val settings = SettingsServiceFactory.getInstance(SettingsServiceStorageType.NON_PERSISTENT)
        // They reach the non-persistent settings as "fr" and "IN".
        assertEquals(Value("fr"), settings.get(MapboxCommonSettings.LANGUAGE))
        assertEquals(Value("IN"), settings.get(MapboxCommonSettings.WORLDVIEW))
        val style = viewport.style

        viewport.changeTerrain(MapboxTerrain("mapbox://dem", exaggeration = 2.0))
        // Terrain always reads the fixed "terrain_raster_dem_source" id.
        assertEquals(Value("terrain_raster_dem_source"), style.terrain!!["source"])
        assertEquals(Value(2.0), style.terrain!!["exaggeration"])
        assertEquals("mapbox://dem", (style.sources["terrain_raster_dem_source"] as RasterDemSource).url)

        viewport.changeSky(MapboxSky(horizonRange = DoubleRange(0.5, 1.0)))
        // The horizon range is scaled by 20 here: 0.5 to 10 and 1.0 to 20.
        assertEquals(Value(listOf(Value(10.0), Value(20.0))), style.atmosphere!!["range"])

        viewport.projection = MapProjection.GLOBE
        assertEquals(ProjectionName.GLOBE, style.projection)

        // A new basemap keeps the projection and drops the terrain defined as none
        val basemapOptions = MapboxBasemapOptions().apply { terrain = Definable(null, true) }
        viewport.changeBasemap("mapbox://styles/test/other", basemapOptions) {}
        assertEquals(ProjectionName.GLOBE, viewport.style.projection)
        assertNull(viewport.style.terrain)
    }

    @Test
    fun mirrorsLayerStackIntoStyleSlots() {
        val viewport = createViewport()
        viewport.addOverlays("top")
        viewport.addOverlays("bottom", slot = LayerSlot.BOTTOM)
        viewport.addOverlays("upper")
        viewport.addOverlays("middle", slot = LayerSlot.MIDDLE)
        // Lets the added layers reach the style.
        idle()
        fun owners() = viewport.styleLayerIds.map { it.substringBefore('_') }.distinct()
        // Bottom comes first, then middle, then top layers in the order added.
        assertEquals(listOf("bottom", "middle", "top", "upper"), owners())
        // Bottom and middle layers carry a slot property, and top layers carry none.
        val slots = viewport.style.layers.associate { it.layerId.substringBefore('_') to it.properties["slot"] }
        assertEquals(Value("bottom"), slots["bottom"])
        assertEquals(Value("middle"), slots["middle"])
        assertNull(slots["top"])

        viewport.layers.remove("middle")
        // Removing a layer drops its style layers, and the rest keep their order.
        assertEquals(listOf("bottom", "top", "upper"), owners())
    }

    @Test
    fun drawsOverlaysAsOneGeoJsonSource() {
        val viewport = createViewport()
        val line = LinePath(GeoLine(listOf(GeoPoint(0.0, 0.0), GeoPoint(5.0, 5.0))), id = "line")
        val layer = viewport.addOverlays("shapes", CircleMarker(4.0, GeoPoint(1.0, 2.0), id = "circle"), line)
        idle()
        // All overlays of one layer share the "<id>_geometries" source.
        val source = viewport.style.sources["shapes_geometries"] as GeoJsonSource
        val features = source.features().associateBy { it.id() }
        assertEquals(setOf("circle", "line"), features.keys)
        assertEquals("circle", features.getValue("circle").getStringProperty("type"))
        assertEquals(4.0, features.getValue("circle").getNumberProperty("radius").toDouble(), 0.0)
        assertEquals(14, viewport.style.layers.count { it.sourceId == "shapes_geometries" })

        (layer.source as StaticOverlaySource).add(TextMarker("say \"hi\"", GeoPoint(0.0, 0.0), id = "text"))
        idle()
        // Quotes in marker text survive into the feature property.
        assertEquals("say \"hi\"", source.features().single { it.id() == "text" }.getStringProperty("text"))
    }

    private class TileSource : RasterSource("tiles") {
        override val tileSize = Size(256, 256)
        override val zoomRange = 0..4
        /**
         * TMS rows, with bounds that stop at 85 degrees latitude.
         */
        private val tileset = Tileset(zoomRange, listOf("tile"), tileSize, TileScheme.TMS, GeoBounds(-180.0, -85.0, 180.0, 85.0), null)

        init {
            markReady()
        }

        override fun findTileset(time: Instant) = tileset

        /**
         * Answers at once, filling every tile with a blank 256 by 256 bitmap, with nothing pending
         * or failed.
         */
        override fun fetch(
            tiles: List<DataTile<Bitmap>>,
            options: RasterFetchOptions,
            callback: (FetchProgress<List<DataTile<Bitmap>>>) -> Unit
        ) = object : FetchProgress<List<DataTile<Bitmap>>> {
            override val token = tiles
            override val requested = tiles.size
            override val pending = 0
            override val completed = tiles.size
            override val failed = 0
            override val cached = 0
            override val result = tiles.map { it.changeData(Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888)) }
            override val isDisposed = false
            override fun dispose() = Unit
        }
    }

    @Test
    fun drawsRasterThroughCustomSource() {
        val viewport = createViewport()
        val layer = RasterLayer(TileSource())
        viewport.layers.add(layer.id, layer)
        idle()
        val covered = viewport.coveringTiles(256, 0, 4, true).toSet()
        val source = viewport.style.sources["${layer.id}_source"] as CustomRasterSource
        assertTrue(covered.isNotEmpty())
        // The custom source holds exactly the covering tiles.
        assertEquals(covered, source.tiles.keys)
        assertTrue("${layer.id}_layer" in viewport.styleLayerIds)

        viewport.changeBasemap("mapbox://styles/test/dark") {}
        idle()
        // After a basemap change, the new style holds only the raster layer. Its rebuilt source
        // keeps the same tiles.
        assertEquals(listOf("${layer.id}_layer"), viewport.styleLayerIds)
        assertEquals(covered, (viewport.style.sources["${layer.id}_source"] as CustomRasterSource).tiles.keys)
    }

    @Test
    fun customSourceFillsEachTileByItsLatestStatus() {
        val style = createViewport().style
        val tileset = Tileset(0..4, listOf("tile"), Size(256, 256), TileScheme.WMTS, GeoBounds(-180.0, -85.0, 180.0, 85.0), null)
        // Blending starts on.
        val tracker = TileTracker("raster", blendingEnabled = true)
        tracker.updateMapboxStyle(style)
        tracker.updateTiles(tileset, emptyList())
        val source = style.sources["raster"] as CustomRasterSource
        // The client is read from the source's private builder.
        val client = (CustomRasterSource::class.java.getDeclaredField("builder").apply { isAccessible = true }
            .get(source) as CustomRasterSource.Builder).client!!
        // Three tiles side by side at zoom 4, row 15.
        val (a, b, c) = (0..2).map { CanonicalTileID(4, it, 15) }
        fun tiles(vararg ids: CanonicalTileID, bitmap: Bitmap? = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888)) =
            ids.map { DataTile(it.x, it.y, it.z.toInt(), data = bitmap) }

        // A required tile rendered before its bitmap came gets the bitmap later
        client.onTileStatusChanged(a, REQUIRED)
        tracker.updateTiles(tileset, tiles(a, bitmap = null))
        tracker.updateTiles(tileset, tiles(a))
        assertTrue(a in source.tiles)
        // An optional tile that became required keeps its image when blending goes off
        tracker.updateTiles(tileset, tiles(a, b, c))
        client.onTileStatusChanged(b, OPTIONAL)
        client.onTileStatusChanged(b, REQUIRED)
        tracker.updateBlendingEnabled(false)
        assertTrue(b in source.tiles)
        // A new tileset fills no optional tile while blending is off
        client.onTileStatusChanged(c, OPTIONAL)
        // Copying with new urls makes a new tileset.
        tracker.updateTiles(tileset.copy(urls = listOf("next")), tiles(a, b, c))
        // c is optional, so it stays unfilled.
        assertEquals(setOf(a, b), source.tiles.keys)
    }

    @Test
    fun drawsLocationPuck() {
        val viewport = createViewport()
        val plugin = viewport.engine.view.location
        // Turning off bearing leaves the puck with no bearing image.
        val layer = LocationLayer(LocationLayerOptions().apply { pulseColor = 0xFFFF0000.toInt(); bearingEnabled = false })
        viewport.layers.add(layer.id, layer)
        idle()

        assertTrue(plugin.settings.pulsingEnabled)
        assertEquals(0xFFFF0000.toInt(), plugin.settings.pulsingColor)
        assertEquals(R.drawable.mapbox_user_icon, plugin.settings.puck.topImage!!.drawableId)
        assertNull(plugin.settings.puck.bearingImage)
        assertTrue("mapbox-location-indicator-layer" in viewport.styleLayerIds)

        // A position given to the plugin's listeners reaches the layer. A subscriber added
        // afterwards still receives it.
        plugin.positionListeners.forEach { it.onIndicatorPositionChanged(com.mapbox.geojson.Point.fromLngLat(3.0, 4.0)) }
        var location: GeoPoint? = null
        layer.adapter!!.locationEvents.subscribe { location = it.value }
        assertEquals(GeoPoint(3.0, 4.0), location)
    }

    @Test
    fun placesDataBetweenBasemapRoadsAndLabels() {
        val viewport = createViewport()
        // Each layer goes on top, giving land, road-1, road-2, label from bottom to top.
        listOf("land", "road-1", "road-2", "label").forEach { viewport.style.addLayerBelow(LineLayer(it, "basemap"), null) }
        val roads = MapboxGeoLayer(layerIds = listOf("road-1", "road-2"), id = "roads")
        viewport.layers.add("roads", roads)
        // An id with no style layer is tolerated.
        viewport.layers.add("labels", MapboxGeoLayer(layerIds = listOf("label", "missing"), id = "labels"))
        // Inserting at the labels' index puts the data below the labels.
        viewport.layers.insert("data", OverlayLayer(StaticOverlaySource(), "data"), viewport.layers.indexOf("labels"))
        idle()

        val ids = viewport.styleLayerIds
        assertEquals(listOf("land", "road-1", "road-2"), ids.take(3))
        assertEquals("label", ids.last())
        // Every data style layer lies between the roads and the label.
        assertTrue(ids.subList(3, ids.size - 1).all { it.startsWith("data_") })

        roads.opacity = 0.0
        // Zero opacity hides a geo layer's style layers by setting visibility to none.
        assertEquals(Value("none"), viewport.style.layer("road-1")!!.properties["visibility"])
    }

    @Test
    fun placesOrnamentsAndSwitchesGestures() {
        val mapboxOptions = MapboxViewportOptions(compassEnabled = false).apply {
            logo.anchor = Anchor.TOP_LEFT
            logo.offset = Point(5.0, 6.0)
        }
        val viewport = createViewport(mapboxOptions)
        val view = viewport.engine.view
        // The compass is off by option, and the scalebar is off without one.
        assertFalse(view.compass.enabled)
        assertFalse(view.scalebar.enabled)
        // TOP_LEFT becomes top and start gravity, and the y offset of 6 becomes the top margin.
        assertEquals(Gravity.TOP or Gravity.START, view.logo.position)
        assertEquals(6f, view.logo.marginTop)
        assertEquals(Anchor.TOP_LEFT, viewport.logo.anchor)

        viewport.attribution.anchor = Anchor.BOTTOM_RIGHT
        viewport.attribution.offset = Point(10.0, 20.0)
        assertEquals(Gravity.BOTTOM or Gravity.END, view.attribution.position)
        // BOTTOM_RIGHT puts the x offset of 10 on the right margin and the y offset of 20 on the
        // bottom, leaving the left margin 0.
        assertEquals(listOf(0f, 10f, 20f), listOf(view.attribution.marginLeft, view.attribution.marginRight, view.attribution.marginBottom))

        // Rotating maps to rotate gestures and zooming to pinch-to-zoom. Scrolling is untouched.
        viewport.behaviors.rotating = false
        viewport.behaviors.zooming = false
        assertFalse(view.gestures.rotateEnabled)
        assertFalse(view.gestures.pinchToZoomEnabled)
        assertTrue(view.gestures.scrollEnabled)
    }

    @Test
    fun findsRenderedOverlays() {
        val viewport = createViewport()
        val near = CircleMarker(5.0, GeoPoint(0.0, 0.0), id = "near")
        val layer = viewport.addOverlays("shapes", near, CircleMarker(5.0, GeoPoint(100.0, 50.0), id = "far"))
        idle()
        var found: List<Overlay>? = null
        // Only the marker under the view center is found, not the one at (100, 50).
        layer.inspect(Point(400.0, 300.0)) { found = it }
        assertEquals(listOf(near), found)
    }
}
