/*
 * A line overlay over several disconnected lines. By default the geometry is adjusted for the
 * antimeridian before it reaches the base class, and the flag is passed on too.
 */
package com.weather.pangea.overlay

import com.weather.pangea.core.nextId
import com.weather.pangea.geography.MultiGeoLine
import com.weather.pangea.visual.LineStyle

/**
 * A [GeoPath] born of disconnected segments.
 *
 * See [LinePath]
 */
class MultiLinePath constructor(
        geometry: MultiGeoLine,
        style: LineStyle = LineStyle.DEFAULT,
        sortIndex: Double = 0.0,
        id: String = nextId("multi-line-path"),
        adjustAntimeridianEnabled: Boolean = true)
    : AbstractOverlay(
        // Adjust the geometry for the antimeridian upon construction when enabled.
        if (adjustAntimeridianEnabled) geometry.adjustedForAntimeridian() else geometry,
        style,
        sortIndex,
        id,
        adjustAntimeridianEnabled) {

    /**
     * A null style gives LineStyle.DEFAULT and a null id gets a fresh multi-line-path id. A
     * non-null style that is not a LineStyle throws ClassCastException.
     */
    constructor(geometry: MultiGeoLine, options: OverlayOptions) : this(
            geometry,
            options.style as LineStyle? ?: LineStyle.DEFAULT,
            options.sortIndex,
            options.id ?: nextId("multi-line-path"),
            options.adjustAntimeridianEnabled)

    override val geometry: MultiGeoLine
        get() = super.geometry as MultiGeoLine
}
