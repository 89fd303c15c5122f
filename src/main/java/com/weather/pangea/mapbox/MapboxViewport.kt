package com.weather.pangea.mapbox

import com.mapbox.maps.CanonicalTileID
import com.mapbox.maps.MapboxMap
import com.mapbox.maps.Style
import com.weather.pangea.layer.Layer
import com.weather.pangea.layer.location.LocationLayer
import com.weather.pangea.map.MapRegion
import com.weather.pangea.map.MapView
import com.weather.pangea.map.MapViewportOptions
import com.weather.pangea.mapbox.internal.MapboxLocationPlugin
import com.weather.pangea.mapbox.internal.addImage
import com.weather.pangea.mapbox.internal.getSky
import com.weather.pangea.mapbox.internal.getTerrain
import com.weather.pangea.mapbox.internal.setProjection
import com.weather.pangea.mapbox.location.MapboxLocationAdapter
import com.weather.pangea.visual.Anchor

/**
 * A map viewport drawn by a Mapbox map [engine], with its ornaments and the user-location puck.
 */
abstract class MapboxViewport internal constructor(
    val engine: MapboxMap,
    options: MapboxViewportOptions,
    mapOptions: MapViewportOptions,
    initialRegion: MapRegion,
    @Suppress("unused") private val ornamentDefaults: MapboxOrnamentDefaults,
    density: Float
) : AbstractMapboxViewport(initialRegion, options, mapOptions, density.toDouble()) {

    abstract val logo: MapboxLogo
    abstract val attribution: MapboxAttribution
    abstract val compass: MapboxCompass
    abstract val scaleBar: MapboxScaleBar
    internal abstract val location: MapboxLocationPlugin

    internal override fun coveringTiles(
        tileSize: Int,
        minZoom: Int,
        maxZoom: Int,
        wrapAround: Boolean
    ): List<CanonicalTileID> = engine.coveringTiles(tileSize, minZoom, maxZoom, wrapAround)

    override fun initializeLayerForMap(layer: Layer) {
        // The location adapter is set before the base setup runs, so that setup already finds it.
        if (layer is LocationLayer) {
            layer.adapter = MapboxLocationAdapter(this, layer)
        }
        super.initializeLayerForMap(layer)
    }

    /**
     * Takes in each style the engine loads. The images, the Standard configuration and the
     * projection are written into it, the terrain and sky it brings are adopted where the caller
     * left them undefined, and the whole layer tree is attached to it. A null style detaches them.
     */
    internal fun applyStyle(newStyle: Style?) {
        // The engine reports the same load more than once; the tree is attached only once.
        if (newStyle != null && newStyle === style) return
        // The tree drops the old style on both paths, so no node goes on writing to a style that
        // was replaced.
        allLayersGroup.clearStyle()
        if (newStyle == null) {
            style = null
            return
        }
        // A new style does not carry the viewport's images, so all of them are added again before
        // layers that may use them are attached.
        images.entries.forEach { (id, image) -> newStyle.addImage(id, image) }
        (basemap as? MapboxBasemapStandard)?.let { configureStandard(newStyle, it) }
        newStyle.setProjection(projection.toMapbox())
        // Each flag is cleared before the style is read, so the style's own terrain is adopted
        // only on the first load after the flag was raised.
        if (shouldUpdateTerrain) {
            shouldUpdateTerrain = false
            updateTerrain(newStyle.getTerrain())
        }
        if (shouldUpdateSky) {
            shouldUpdateSky = false
            val sky = newStyle.getSky()
            updateSky(sky) {}
            // Records whether the loaded style came with a sky of its own.
            isSkySet = sky != null
        }
        // Worked out only after the terrain and sky of this style are settled.
        isDrapingRequired = determineDrapingNeed()
        // The style is stored only once the setup above is done, so the identity check at the top
        // cannot skip a style that is half set up.
        style = newStyle
        // A null before-id places the whole tree above every layer the style already has.
        allLayersGroup.addToStyle(newStyle, null)
    }

    override fun dispose() {
        logo.dispose()
        attribution.dispose()
        compass.dispose()
        scaleBar.dispose()
        super.dispose()
    }

    companion object {
        /** Every anchor places an ornament. */
        val SUPPORTED_ORNAMENT_ANCHORS: Set<Anchor> = Anchor.values().toSet()

        /**
         * Creates a viewport for [view] on a new Mapbox map and hands it to [callback] once the
         * initial basemap has loaded or failed to.
         */
        fun create(
            view: MapView,
            accessToken: String,
            mapboxOptions: MapboxViewportOptions = MapboxViewportOptions(),
            callback: (MapboxViewport) -> Unit
        ) = createMapboxViewportAndApplyAutomation(view, accessToken, view.options, mapboxOptions, callback)
    }
}
