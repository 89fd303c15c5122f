// Stand-in for the Mapbox Maps SDK (it draws nothing): the style's atmosphere (sky and fog).
package com.mapbox.maps.extension.style.atmosphere.generated

import com.mapbox.bindgen.Value
import com.mapbox.maps.Style
import com.mapbox.maps.extension.style.expressions.generated.Expression
import com.mapbox.maps.extension.style.types.StyleTransition
import com.mapbox.maps.extension.style.types.styleValue

interface AtmosphereDslReceiver {
    fun color(color: Expression): Atmosphere
    fun colorTransition(options: StyleTransition): Atmosphere
    fun highColor(highColor: Expression): Atmosphere
    fun highColorTransition(options: StyleTransition): Atmosphere
    fun horizonBlend(horizonBlend: Expression): Atmosphere
    fun horizonBlendTransition(options: StyleTransition): Atmosphere
    fun range(range: List<Double>): Atmosphere
    fun rangeTransition(options: StyleTransition): Atmosphere
    fun spaceColor(spaceColor: Expression): Atmosphere
    fun spaceColorTransition(options: StyleTransition): Atmosphere
    fun starIntensity(starIntensity: Expression): Atmosphere
    fun starIntensityTransition(options: StyleTransition): Atmosphere
}

/** Keeps each property under its style-spec name, e.g. highColor -> "high-color". */
class Atmosphere : AtmosphereDslReceiver {
    internal val properties = LinkedHashMap<String, Value>()
    private fun set(name: String, value: Any) = apply { properties[name] = styleValue(value) }

    override fun color(color: Expression) = set("color", color)
    override fun colorTransition(options: StyleTransition) = set("color-transition", options)
    override fun highColor(highColor: Expression) = set("high-color", highColor)
    override fun highColorTransition(options: StyleTransition) = set("high-color-transition", options)
    override fun horizonBlend(horizonBlend: Expression) = set("horizon-blend", horizonBlend)
    override fun horizonBlendTransition(options: StyleTransition) = set("horizon-blend-transition", options)
    override fun range(range: List<Double>) = set("range", range)
    override fun rangeTransition(options: StyleTransition) = set("range-transition", options)
    override fun spaceColor(spaceColor: Expression) = set("space-color", spaceColor)
    override fun spaceColorTransition(options: StyleTransition) = set("space-color-transition", options)
    override fun starIntensity(starIntensity: Expression) = set("star-intensity", starIntensity)
    override fun starIntensityTransition(options: StyleTransition) = set("star-intensity-transition", options)
}

fun atmosphere(block: AtmosphereDslReceiver.() -> Unit) = Atmosphere().apply(block)

fun Style.setAtmosphere(atmosphere: Atmosphere) {
    // Copies the properties, so later calls on the Atmosphere leave the style unchanged; in the
    // SDK a bound atmosphere passes later changes on to the style.
    this.atmosphere = LinkedHashMap(atmosphere.properties)
}

fun Style.removeAtmosphere() {
    atmosphere = null
}
