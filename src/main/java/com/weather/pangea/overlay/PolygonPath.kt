package com.weather.pangea.overlay

import com.weather.pangea.core.nextId
import com.weather.pangea.geography.GeoPolygon
import com.weather.pangea.visual.ShapeStyle

/**
 * A GeoPath born of bounded overlays denoted as unique geographic locations
 */
class PolygonPath constructor(
        geometry: GeoPolygon,
        style: ShapeStyle = ShapeStyle.DEFAULT,
        sortIndex: Double = 0.0,
        id: String = nextId("polygon-path"),
        adjustAntimeridianEnabled: Boolean = true)
    : AbstractOverlay(
        // Adjust the geometry for the antimeridian upon construction when enabled.
        if (adjustAntimeridianEnabled) geometry.adjustedForAntimeridian() else geometry,
        style,
        sortIndex,
        id,
        adjustAntimeridianEnabled) {

    /**
     * A null style falls back to ShapeStyle.DEFAULT and a null id gets a fresh "polygon-path" id;
     * a style of another type fails the cast with ClassCastException.
     */
    constructor(geometry: GeoPolygon, options: OverlayOptions) : this(
            geometry,
            options.style as ShapeStyle? ?: ShapeStyle.DEFAULT,
            options.sortIndex,
            options.id ?: nextId("polygon-path"),
            options.adjustAntimeridianEnabled)

    /**
     * Cast back to the GeoPolygon given to the base constructor, adjusted for the antimeridian
     * when enabled.
     */
    override val geometry: GeoPolygon
        get() = super.geometry as GeoPolygon
}
