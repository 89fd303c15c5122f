package com.weather.pangea.layer.location

import com.weather.pangea.core.ComparableRange
import com.weather.pangea.core.CompositeDisposable
import com.weather.pangea.core.Disposable
import com.weather.pangea.core.DoubleRange
import com.weather.pangea.core.EmptyDisposable
import com.weather.pangea.core.EventSource
import com.weather.pangea.core.Maybe
import com.weather.pangea.core.createEventSource
import com.weather.pangea.core.event
import com.weather.pangea.core.nextId
import com.weather.pangea.core.nullableSubscribe
import com.weather.pangea.core.optionalEvent
import com.weather.pangea.geography.GeoPoint
import com.weather.pangea.layer.Layer
import com.weather.pangea.layer.LayerSlot
import com.weather.pangea.map.MapViewport
import com.weather.pangea.visual.ImageStyle
import com.weather.pangea.visual.ShapeStyle
import kotlinx.datetime.Instant

/**
 * Shows the user's current location on the map using a "puck" marker. Also includes optional
 * "bearing" information, controlled either by the user's course of travel or their heading.
 *
 * To actually set the user's location and bearing, set an instance of a LocationAdapter to
 * feed in the correct coordinate and bearing.
 *
 * @property puckImage an image drawn to represent the user's current location in the map
 * @property puckEnabled true to enable the puck, i.e. display it at the user's location
 * @property puckShadowEnabled true to enable the shadow for the puck image
 * @property bearingEnabled true to show an icon representing the user's bearing
 * @property bearingImage image drawn to represent the user's movement bearing in the map
 * @property bearingSource defines the bearing as coming from course or heading
 * @property accuracyEnabled true to display an accuracy ring when location accuracy is available
 * @property accuracyRing a circle drawn around the user's position, sized by the location accuracy
 * @property pulseColor the color of the puck pulse. If null, no pulse is applied.
 */
class LocationLayer(
    puckImage: ImageStyle?,
    puckEnabled: Boolean,
    bearingImage: ImageStyle?,
    bearingEnabled: Boolean,
    bearingSource: BearingSource,
    accuracyRing: ShapeStyle?,
    accuracyEnabled: Boolean,
    pulseColor: Int?,
    id: String,
    opacity: Double,
    zoomRange: DoubleRange,
    timeRange: ComparableRange<Instant>,
    slidingEnabled: Boolean,
    slot: LayerSlot,
    puckShadowEnabled: Boolean
) : Layer(id, opacity, zoomRange, timeRange, slidingEnabled, false, null, null, slot) {

    /**
     * When the options carry no id, a fresh one is made with nextId using the "location-layer"
     * prefix.
     */
    constructor(options: LocationLayerOptions) : this(
        options.puckImage,
        options.puckEnabled,
        options.bearingImage,
        options.bearingEnabled,
        options.bearingSource,
        options.accuracyRing,
        options.accuracyEnabled,
        options.pulseColor,
        options.id ?: nextId("location-layer"),
        options.opacity,
        options.zoomRange,
        options.timeRange,
        options.slidingEnabled,
        options.slot,
        options.puckShadowEnabled
    )

    // Replacing the adapter drops the subscriptions to the previous one
    override var adapter: LocationAdapter? = null
        set(value) {
            field = value
            // Clearing before subscribing drops every subscription to the previous adapter, so its
            // location and bearing events stop writing into this layer. Assigning null also clears
            // them.
            adapterDisposables.clear()
            if (value != null) {
                // A newly set adapter is told the current visibility right away; otherwise it
                // would only learn of it on the next isVisibleChanged event after attach.
                value.isVisible = isVisible
                // The location and bearing streams are optional, so a null from the adapter
                // reaches location and bearing as a null value and their event sources fire with
                // null.
                adapterDisposables += value.locationEvents.nullableSubscribe { location = it }
                adapterDisposables += value.bearingEvents.nullableSubscribe { bearing = it }
            }
        }

    /**
     * Each style property is backed by its own event source, so assigning the property publishes
     * the new value on the matching Changed stream. The optional delegates allow null, for example
     * to remove an image.
     */
    private val puckImageSource = createEventSource<Maybe<ImageStyle>>()
    val puckImageChanged: EventSource<Maybe<ImageStyle>> get() = puckImageSource
    var puckImage: ImageStyle? by optionalEvent(puckImageSource, puckImage)

    private val puckEnabledSource = createEventSource<Boolean>()
    val puckEnabledChanged: EventSource<Boolean> get() = puckEnabledSource
    var puckEnabled: Boolean by event(puckEnabledSource, puckEnabled)

    private val puckShadowEnabledSource = createEventSource<Boolean>()
    val puckShadowEnabledChanged: EventSource<Boolean> get() = puckShadowEnabledSource
    var puckShadowEnabled: Boolean by event(puckShadowEnabledSource, puckShadowEnabled)

    private val bearingImageSource = createEventSource<Maybe<ImageStyle>>()
    val bearingImageChanged: EventSource<Maybe<ImageStyle>> get() = bearingImageSource
    var bearingImage: ImageStyle? by optionalEvent(bearingImageSource, bearingImage)

    private val bearingEnabledSource = createEventSource<Boolean>()
    val bearingEnabledChanged: EventSource<Boolean> get() = bearingEnabledSource
    var bearingEnabled: Boolean by event(bearingEnabledSource, bearingEnabled)

    private val bearingSourceSource = createEventSource<BearingSource>()
    val bearingSourceChanged: EventSource<BearingSource> get() = bearingSourceSource
    var bearingSource: BearingSource by event(bearingSourceSource, bearingSource)

    private val accuracyRingSource = createEventSource<Maybe<ShapeStyle>>()
    val accuracyRingChanged: EventSource<Maybe<ShapeStyle>> get() = accuracyRingSource
    var accuracyRing: ShapeStyle? by optionalEvent(accuracyRingSource, accuracyRing)

    private val accuracyEnabledSource = createEventSource<Boolean>()
    val accuracyEnabledChanged: EventSource<Boolean> get() = accuracyEnabledSource
    var accuracyEnabled: Boolean by event(accuracyEnabledSource, accuracyEnabled)

    private val pulseColorSource = createEventSource<Maybe<Int>>()
    val pulseColorChanged: EventSource<Maybe<Int>> get() = pulseColorSource
    var pulseColor: Int? by optionalEvent(pulseColorSource, pulseColor)

    private val locationSource = createEventSource<Maybe<GeoPoint>>()
    /**
     * Location and bearing start as null and are written only by the adapter subscriptions, so
     * they stay null until an adapter emits.
     */
    private var location: GeoPoint? by optionalEvent(locationSource, null)

    private val bearingEventSource = createEventSource<Maybe<Double>>()
    private var bearing: Double? by optionalEvent(bearingEventSource, null)

    private val adapterDisposables = CompositeDisposable()
    private var visibilityDisposable: Disposable = EmptyDisposable

    override fun attach(map: MapViewport) {
        super.attach(map)
        adapter?.isVisible = isVisible
        // The adapter is read at the time of each event, not captured here, so replacing the
        // adapter after attach still forwards visibility changes to the new one.
        visibilityDisposable = isVisibleChanged.subscribe { adapter?.isVisible = it }
    }

    override fun dispose() {
        // Subscriptions are released before the adapter is disposed, so no late event from the
        // adapter writes into a disposed layer.
        visibilityDisposable.dispose()
        adapterDisposables.dispose()
        adapter?.dispose()
        // Going through the adapter setter clears adapterDisposables again. That container was
        // already disposed on the line before, and nothing is subscribed because the value is
        // null.
        adapter = null
        // Completing each public source ends the change streams for outside subscribers.
        // The private locationSource and bearingEventSource are not completed here.
        puckImageSource.complete()
        puckEnabledSource.complete()
        puckShadowEnabledSource.complete()
        bearingImageSource.complete()
        bearingEnabledSource.complete()
        bearingSourceSource.complete()
        accuracyRingSource.complete()
        accuracyEnabledSource.complete()
        pulseColorSource.complete()
        // The base dispose runs last, after the adapter has been released and the change streams
        // have ended.
        super.dispose()
    }

    /**
     * Defines how the bearing is calculated on the map.
     *
     * COURSE -- uses the user's course of travel.
     *
     * HEADING -- uses the provided heading value to set the angle on the map.
     */
    enum class BearingSource {
        COURSE, HEADING
    }

}
