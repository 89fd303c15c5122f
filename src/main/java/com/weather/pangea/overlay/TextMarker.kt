package com.weather.pangea.overlay

import com.weather.pangea.core.EventSource
import com.weather.pangea.core.TriggerableEventSource
import com.weather.pangea.core.createEventSource
import com.weather.pangea.core.event
import com.weather.pangea.core.mergeWith
import com.weather.pangea.core.nextId
import com.weather.pangea.geography.GeoPoint
import com.weather.pangea.visual.TextStyle

/**
 * Draws a text string at a geographical location.
 *
 * @property text Text to draw at the marker's location.
 * @param geometry Geographical location for the marker.
 * @param style Drawing style for the marker.
 * @param sortIndex Sorting index for the marker.
 * @property id Unique identifier for the marker.
 */
public class TextMarker(
    text: String,
    geometry: GeoPoint,
    style: TextStyle = TextStyle.DEFAULT,
    sortIndex: Double = 0.0,
    id: String = nextId("text-marker"),
): AbstractOverlay(geometry, style, sortIndex, id) {
    /**
     * Text changes are published through their own source so listeners can watch text alone, apart
     * from geometry or style changes.
     */
    private val textSource: TriggerableEventSource<String> = createEventSource()

    public var text: String by event(textSource, text)
        private set

    public val textChanged: EventSource<String> get() = textSource

    /**
     * Text changes are mapped to this marker and merged in, so subscribers to changed also see
     * text edits alongside the base overlay changes.
     */
    override val changed: EventSource<Overlay> get() = super.changed.mergeWith(textChanged.map { this })

    /** Creates a TextMarker with the provided parameters. */
    public constructor(
        text: String,
        geometry: GeoPoint,
        options: OverlayOptions
    ) : this(
        text,
        geometry,
        options.style as TextStyle? ?: TextStyle.DEFAULT,
        options.sortIndex,
        options.id ?: nextId("text-marker")
    )
}
