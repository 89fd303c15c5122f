package com.weather.pangea.mapbox

import com.weather.pangea.core.Definable
import com.weather.pangea.core.undefined
import com.weather.pangea.mapbox.sky.MapboxSky
import com.weather.pangea.mapbox.terrain.MapboxTerrain

/**
 * The terrain and sky to show with a new basemap. An undefined one keeps what the basemap's style
 * brings; a null one removes it.
 */
class MapboxBasemapOptions {
    /**
     * Both start undefined, so by default the terrain and sky of the style are kept.
     */
    var terrain: Definable<MapboxTerrain> = undefined()
    var sky: Definable<MapboxSky> = undefined()
}

/** The lighting of the Standard basemap, as its style names it. */
enum class LightPreset(val styleValue: String) {
    /**
     * Each styleValue is written into the Standard style as given, so it must be a preset name
     * that style accepts.
     */
    DAWN("dawn"),
    DAY("day"),
    DUSK("dusk"),
    NIGHT("night"),
    CUSTOM("custom")
}

/** A text font of the overlays. */
typealias TextFont = com.weather.pangea.visual.Font

/** The name of a font stack the Mapbox styles provide. */
typealias MapboxStandardFont = String

/** The Open Sans faces, under the font stacks of the same names. */
val DEFAULT_FONTS: Map<TextFont, MapboxStandardFont> =
    listOf("Open Sans Regular", "Open Sans Bold", "Open Sans Italic", "Open Sans Bold Italic")
        .associateBy { TextFont(it) }
