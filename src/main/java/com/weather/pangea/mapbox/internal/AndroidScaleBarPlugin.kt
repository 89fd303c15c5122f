/*
 * Adapts Mapbox's ScaleBarPlugin to MapboxScaleBarPlugin by translating between the plugin's
 * gravity and four margins and an Anchor with a single offset Point. Reads turn the position
 * gravity into an anchor and pick the margins that apply to it, and move writes everything back in
 * one updateSettings call.
 */
package com.weather.pangea.mapbox.internal

import com.mapbox.maps.plugin.scalebar.ScaleBarPlugin
import com.weather.pangea.core.Point
import com.weather.pangea.visual.Anchor

internal class AndroidScaleBarPlugin(private val plugin: ScaleBarPlugin) : MapboxScaleBarPlugin {
    override var enabled: Boolean
        get() = plugin.enabled
        set(value) { plugin.enabled = value }

    override var usesMetricUnits: Boolean
        get() = plugin.isMetricUnits
        set(value) { plugin.isMetricUnits = value }

    override val anchor: Anchor
        get() = plugin.position.gravityToAnchor()

    /**
     * For example, BOTTOM_RIGHT with marginRight 8 and marginBottom 12 gives Point(8.0, 12.0), and
     * the left and top margins are ignored.
     */
    override val offset: Point
        get() = anchor.calculateOffset(
            left = plugin.marginLeft,
            top = plugin.marginTop,
            right = plugin.marginRight,
            bottom = plugin.marginBottom
        )

    override fun move(anchor: Anchor, offset: Point) {
        // Margins on sides the anchor does not use are set to zero, so reading offset afterwards
        // gives back the same point.
        plugin.updateSettings {
            position = anchor.toGravity()
            marginLeft = anchor.calculateMarginLeft(offset.x)
            marginRight = anchor.calculateMarginRight(offset.x)
            marginTop = anchor.calculateMarginTop(offset.y)
            marginBottom = anchor.calculateMarginBottom(offset.y)
        }
    }
}
