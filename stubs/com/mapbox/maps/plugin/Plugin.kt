// Stand-in for the Mapbox Maps SDK (it draws nothing): plugin ids, the location puck and the
// settings shared by the ornaments (attribution, logo, compass, scale bar).
package com.mapbox.maps.plugin

import com.mapbox.maps.ImageHolder

class Plugin(val id: String)

class InvalidPluginConfigurationException(message: String) : RuntimeException(message)

class LocationPuck2D(
    internal val topImage: ImageHolder? = null,
    internal val bearingImage: ImageHolder? = null,
    internal val shadowImage: ImageHolder? = null,
    internal val scaleExpression: String? = null,
    internal val opacity: Float = 1f,
)

enum class PuckBearing { COURSE, HEADING }

/** Where an ornament sits: a Gravity and its margins in pixels. */
open class OrnamentSettings internal constructor(var position: Int, margin: Float) {
    var enabled = true
    @set:JvmName("marginLeftValue") var marginLeft = margin
    @set:JvmName("marginTopValue") var marginTop = margin
    @set:JvmName("marginRightValue") var marginRight = margin
    @set:JvmName("marginBottomValue") var marginBottom = margin

    fun setMarginLeft(marginLeft: Float) { this.marginLeft = marginLeft }
    fun setMarginTop(marginTop: Float) { this.marginTop = marginTop }
    fun setMarginRight(marginRight: Float) { this.marginRight = marginRight }
    fun setMarginBottom(marginBottom: Float) { this.marginBottom = marginBottom }
}

/** An ornament keeps its settings; nothing is shown. */
open class OrnamentPlugin<S : OrnamentSettings> internal constructor(internal val settings: S) {
    var enabled: Boolean
        get() = settings.enabled
        set(value) { settings.enabled = value }
    val position get() = settings.position
    val marginLeft get() = settings.marginLeft
    val marginTop get() = settings.marginTop
    val marginRight get() = settings.marginRight
    val marginBottom get() = settings.marginBottom

    fun updateSettings(block: S.() -> Unit) = settings.block()
}
