/*
 * A polygon overlay over several disconnected polygons. It adjusts the geometry for the
 * antimeridian before passing it to the base class unless the flag is false.
 */
package com.weather.pangea.overlay

import com.weather.pangea.core.nextId
import com.weather.pangea.geography.MultiGeoPolygon
import com.weather.pangea.visual.ShapeStyle

/**
 * A [GeoPath] born of disconnected polygons.
 *
 * See [PolygonPath]
 */
class MultiPolygonPath constructor(
        geometry: MultiGeoPolygon,
        style: ShapeStyle = ShapeStyle.DEFAULT,
        sortIndex: Double = 0.0,
        id: String = nextId("multi-polygon-path"),
        adjustAntimeridianEnabled: Boolean = true)
    : AbstractOverlay(
        // Adjust the geometry for the antimeridian upon construction when enabled.
        if (adjustAntimeridianEnabled) geometry.adjustedForAntimeridian() else geometry,
        style,
        sortIndex,
        id,
        adjustAntimeridianEnabled) {

    /**
     * Null style falls back to ShapeStyle.DEFAULT and null id to a fresh multi-polygon-path id. A
     * style of another type throws ClassCastException.
     */
    constructor(geometry: MultiGeoPolygon, options: OverlayOptions) : this(
            geometry,
            options.style as ShapeStyle? ?: ShapeStyle.DEFAULT,
            options.sortIndex,
            options.id ?: nextId("multi-polygon-path"),
            options.adjustAntimeridianEnabled)

    /**
     * Casts back to MultiGeoPolygon; a stored geometry of another type throws ClassCastException.
     */
    override val geometry: MultiGeoPolygon
        get() = super.geometry as MultiGeoPolygon
}
