package com.weather.pangea.overlay

import com.weather.pangea.core.nextId
import com.weather.pangea.geography.GeoPoint
import com.weather.pangea.visual.ImageStyle

/**
 * An image drawn at [coordinates].
 */
class ImageMarker(
        coordinates: GeoPoint,
        style: ImageStyle = ImageStyle.DEFAULT,
        sortIndex: Double = 0.0,
        id: String = nextId("image-marker")
) : AbstractOverlay(coordinates, style, sortIndex, id) {

    /**
     * A null style falls back to ImageStyle.DEFAULT and a null id gets a fresh "image-marker" id;
     * a style of another type fails the cast with ClassCastException.
     */
    constructor(coordinates: GeoPoint, options: OverlayOptions) : this(
            coordinates,
            options.style as ImageStyle? ?: ImageStyle.DEFAULT,
            options.sortIndex,
            options.id ?: nextId("image-marker"))
}
