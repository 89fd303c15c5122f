package com.weather.pangea.mapbox.internal

import com.mapbox.maps.plugin.attribution.AttributionPlugin
import com.mapbox.maps.plugin.compass.CompassPlugin
import com.mapbox.maps.plugin.logo.LogoPlugin
import com.weather.pangea.core.Point
import com.weather.pangea.visual.Anchor

/** A map ornament: whether it shows, and where, as an anchor and an offset from it. */
internal interface MapboxOrnamentPlugin {
    /**
     * Switches the ornament on or off in the plugin. It does not remove the plugin.
     */
    var enabled: Boolean
    val anchor: Anchor
    val offset: Point
    /**
     * Sets the anchor and offset together. Offset is never stored here: it is always read back
     * from the plugin's margins.
     */
    fun move(anchor: Anchor, offset: Point)
}

internal interface MapboxLogoPlugin : MapboxOrnamentPlugin

internal interface MapboxAttributionPlugin : MapboxOrnamentPlugin

internal interface MapboxCompassPlugin : MapboxOrnamentPlugin

/**
 * A scale bar also chooses between metric and imperial units.
 */
internal interface MapboxScaleBarPlugin : MapboxOrnamentPlugin {
    var usesMetricUnits: Boolean
}

/** Adapts the Mapbox logo plugin, as [AndroidScaleBarPlugin] does the scale bar. */
internal class AndroidLogoPlugin(private val plugin: LogoPlugin) : MapboxLogoPlugin {
    override var enabled: Boolean
        get() = plugin.enabled
        set(value) { plugin.enabled = value }

    /**
     * Derived from the plugin's gravity on every read, so it always matches what the plugin shows.
     */
    override val anchor: Anchor
        get() = plugin.position.gravityToAnchor()

    /**
     * The anchor picks which of the four margins make up the offset.
     */
    override val offset: Point
        get() = anchor.calculateOffset(plugin.marginLeft, plugin.marginTop, plugin.marginRight, plugin.marginBottom)

    /**
     * Position and margins change in one updateSettings, so the plugin applies them together. The
     * margins only make sense for the new gravity.
     */
    override fun move(anchor: Anchor, offset: Point) {
        plugin.updateSettings {
            position = anchor.toGravity()
            // Every margin is rewritten from the offset and anchor. Margins set earlier never
            // survive a move.
            marginLeft = anchor.calculateMarginLeft(offset.x)
            marginRight = anchor.calculateMarginRight(offset.x)
            marginTop = anchor.calculateMarginTop(offset.y)
            marginBottom = anchor.calculateMarginBottom(offset.y)
        }
    }
}

/** Adapts the Mapbox attribution plugin, as [AndroidScaleBarPlugin] does the scale bar. */
internal class AndroidAttributionPlugin(private val plugin: AttributionPlugin) : MapboxAttributionPlugin {
    /**
     * Same mapping as AndroidLogoPlugin.
     */
    override var enabled: Boolean
        get() = plugin.enabled
        set(value) { plugin.enabled = value }

    override val anchor: Anchor
        get() = plugin.position.gravityToAnchor()

    override val offset: Point
        get() = anchor.calculateOffset(plugin.marginLeft, plugin.marginTop, plugin.marginRight, plugin.marginBottom)

    override fun move(anchor: Anchor, offset: Point) {
        plugin.updateSettings {
            position = anchor.toGravity()
            marginLeft = anchor.calculateMarginLeft(offset.x)
            marginRight = anchor.calculateMarginRight(offset.x)
            marginTop = anchor.calculateMarginTop(offset.y)
            marginBottom = anchor.calculateMarginBottom(offset.y)
        }
    }
}

/** Adapts the Mapbox compass plugin, as [AndroidScaleBarPlugin] does the scale bar. */
internal class AndroidCompassPlugin(private val plugin: CompassPlugin) : MapboxCompassPlugin {
    /**
     * Same mapping as AndroidLogoPlugin.
     */
    override var enabled: Boolean
        get() = plugin.enabled
        set(value) { plugin.enabled = value }

    override val anchor: Anchor
        get() = plugin.position.gravityToAnchor()

    override val offset: Point
        get() = anchor.calculateOffset(plugin.marginLeft, plugin.marginTop, plugin.marginRight, plugin.marginBottom)

    override fun move(anchor: Anchor, offset: Point) {
        plugin.updateSettings {
            position = anchor.toGravity()
            marginLeft = anchor.calculateMarginLeft(offset.x)
            marginRight = anchor.calculateMarginRight(offset.x)
            marginTop = anchor.calculateMarginTop(offset.y)
            marginBottom = anchor.calculateMarginBottom(offset.y)
        }
    }
}
