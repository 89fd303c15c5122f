/*
 * Mutable Mapbox-specific viewport settings. The four enabled flags taken by the constructor are
 * not stored themselves. Instead, init copies each one into a newly created ornament options
 * object, so assigning a new attribution, logo, compass or scaleBar object later replaces that
 * flag too. Terrain and sky begin undefined, and background work defaults to Dispatchers.Default.
 */
package com.weather.pangea.mapbox

import com.weather.pangea.core.Definable
import com.weather.pangea.core.undefined
import com.weather.pangea.mapbox.sky.MapboxSky
import com.weather.pangea.mapbox.terrain.MapboxTerrain
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers

/**
 * Options that control the behavior of a Mapbox Map View.
 */
@Suppress("unused")
public class MapboxViewportOptions(
    public var fonts: Map<TextFont, MapboxStandardFont> = DEFAULT_FONTS,
    public var crossSourceCollisions: Boolean = false,
    private var optimizeForTerrain: Boolean = true,
    attributionEnabled: Boolean = true,
    logoEnabled: Boolean = true,
    compassEnabled: Boolean = true,
    scaleBarEnabled: Boolean = false,
    public var backgroundContext: CoroutineContext = Dispatchers.Default
) {
    public var terrain: Definable<MapboxTerrain> = undefined()
    public var sky: Definable<MapboxSky> = undefined()

    public var attribution: MapboxAttributionOptions = MapboxAttributionOptions()
    public var compass: MapboxCompassOptions = MapboxCompassOptions()
    public var logo: MapboxLogoOptions = MapboxLogoOptions()
    public var scaleBar: MapboxScaleBarOptions = MapboxScaleBarOptions()

    /**
     * This runs after the option objects above are initialized, because Kotlin runs initializers
     * and init blocks in declaration order.
     */
    init {
        attribution.enabled = attributionEnabled
        logo.enabled = logoEnabled
        compass.enabled = compassEnabled
        scaleBar.enabled = scaleBarEnabled
    }
}
