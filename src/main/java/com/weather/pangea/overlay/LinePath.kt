package com.weather.pangea.overlay

import com.weather.pangea.core.nextId
import com.weather.pangea.geography.GeoLine
import com.weather.pangea.visual.LineStyle

/**
 * A GeoPath born of open-ended lines denoted as unique geographic locations
 */
class LinePath constructor(
        geometry: GeoLine,
        style: LineStyle = LineStyle.DEFAULT,
        sortIndex: Double = 0.0,
        id: String = nextId("line-path"),
        adjustAntimeridianEnabled: Boolean = true)
    : AbstractOverlay(
        // Adjust the geometry for the antimeridian upon construction when enabled.
        if (adjustAntimeridianEnabled) geometry.adjustedForAntimeridian() else geometry,
        style,
        sortIndex,
        id,
        adjustAntimeridianEnabled) {

    /**
     * A null style in the options falls back to LineStyle.DEFAULT and a null id gets a fresh
     * "line-path" id; a style of another type fails the cast with ClassCastException.
     */
    constructor(geometry: GeoLine, options: OverlayOptions) : this(
            geometry,
            options.style as LineStyle? ?: LineStyle.DEFAULT,
            options.sortIndex,
            options.id ?: nextId("line-path"),
            options.adjustAntimeridianEnabled)

    /**
     * The cast holds because the only geometry passed to the base is a GeoLine or its
     * antimeridian-adjusted result.
     */
    override val geometry: GeoLine
        get() = super.geometry as GeoLine
}
