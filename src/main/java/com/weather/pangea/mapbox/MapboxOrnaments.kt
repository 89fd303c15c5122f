package com.weather.pangea.mapbox

import com.weather.pangea.core.Point
import com.weather.pangea.mapbox.internal.MapboxAttributionPlugin
import com.weather.pangea.mapbox.internal.MapboxCompassPlugin
import com.weather.pangea.mapbox.internal.MapboxLogoPlugin
import com.weather.pangea.mapbox.internal.MapboxOrnamentPlugin
import com.weather.pangea.mapbox.internal.MapboxScaleBarPlugin
import com.weather.pangea.visual.Anchor

/**
 * An ornament shown by a Mapbox plugin. The base class tells the ornament its initial state while
 * it is being built, before [plugin] is set; the plugin already has that state, so nothing is
 * lost.
 */
abstract class MapboxPluginOrnament internal constructor(plugin: MapboxOrnamentPlugin) :
    MapboxOrnament(plugin.enabled, plugin.anchor, plugin.offset) {
    /**
     * Nullable because the base constructor may call show, hide or move before this field is
     * assigned; those early calls find null and do nothing.
     */
    private val plugin: MapboxOrnamentPlugin? = plugin

    override fun show() {
        plugin?.enabled = true
    }

    override fun hide() {
        plugin?.enabled = false
    }

    override fun move(anchor: Anchor, offset: Point) {
        plugin?.move(anchor, offset)
    }
}

/**
 * The logo, attribution and compass add nothing to the base class but their plugin type.
 */
class MapboxLogo internal constructor(plugin: MapboxLogoPlugin) : MapboxPluginOrnament(plugin)

class MapboxAttribution internal constructor(plugin: MapboxAttributionPlugin) : MapboxPluginOrnament(plugin)

class MapboxCompass internal constructor(plugin: MapboxCompassPlugin) : MapboxPluginOrnament(plugin)

/**
 * Keeps its own reference, typed as a scale bar plugin, so the units can be reached.
 */
class MapboxScaleBar internal constructor(private val plugin: MapboxScaleBarPlugin) : MapboxPluginOrnament(plugin) {
    /**
     * Read and written straight through the plugin; no copy of the value is kept here.
     */
    var usesMetricUnits: Boolean
        get() = plugin.usesMetricUnits
        set(value) {
            plugin.usesMetricUnits = value
        }
}

/**
 * How an ornament starts: whether it shows, and its anchor and offset when given (the map's own
 * placement otherwise).
 */
open class MapboxOrnamentOptions {
    var enabled: Boolean = true
    var anchor: Anchor? = null
    var offset: Point? = null
}

class MapboxAttributionOptions : MapboxOrnamentOptions()

class MapboxLogoOptions : MapboxOrnamentOptions()

class MapboxCompassOptions : MapboxOrnamentOptions() {
    var hideWhenNotRotated: Boolean = true
}

class MapboxScaleBarOptions : MapboxOrnamentOptions() {
    /** Null keeps the map's own choice of units. */
    var usingMetricUnits: Boolean? = null
}

/** The ornaments' placement and units as the map had them before the options were applied. */
internal data class MapboxOrnamentDefaults(
    val attributionAnchor: Anchor,
    val attributionOffset: Point,
    val logoAnchor: Anchor,
    val logoOffset: Point,
    val compassAnchor: Anchor,
    val compassOffset: Point,
    val scaleBarAnchor: Anchor,
    val scaleBarOffset: Point,
    val metricUnits: Boolean
)
