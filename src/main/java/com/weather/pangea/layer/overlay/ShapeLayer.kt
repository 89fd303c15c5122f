package com.weather.pangea.layer.overlay

import com.weather.pangea.core.Bounds
import com.weather.pangea.core.ComparableRange
import com.weather.pangea.core.Disposable
import com.weather.pangea.core.DoubleRange
import com.weather.pangea.core.EmptyDisposable
import com.weather.pangea.core.EventSource
import com.weather.pangea.core.Point
import com.weather.pangea.core.TriggerableEventSource
import com.weather.pangea.core.createEventSource
import com.weather.pangea.core.event
import com.weather.pangea.layer.Layer
import com.weather.pangea.layer.LayerSlot
import com.weather.pangea.map.Surface
import com.weather.pangea.overlay.ShapeType
import com.weather.pangea.visual.CircleScale
import com.weather.pangea.visual.ImageScale
import com.weather.pangea.visual.LineScale
import com.weather.pangea.visual.PolygonScale
import com.weather.pangea.visual.TextScale
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.datetime.Instant
import kotlin.coroutines.resume

/**
 * A layer of markers and paths
 *
 * @property imageOverlapEnabled Render collided images or not
 * @property textOverlapEnabled Render collided text or not
 * @property imageCollisionPadding Number of pixels of padding between images collisions
 * @property textCollisionPadding Number of pixels of padding between text collisions
 * @property pitchScale Whether to scale markers with pitch
 * @property rotationAlignment Whether the rotation should be relative to the map or viewport
 * @property pitchAlignment Whether the pitch should be relative to the map or viewport
 * @property textLineRepeat Spacing at which text repeats along lines
 * @property textLineUpright Draw text upright or rotate
 * @property textLineCentered Center text paragraph
 * @property circleScale Scaling options for circles
 * @property lineScale Scaling options for lines
 * @property imageScale Scaling options for images, which are really just markers
 * @property textScale Scaling options for rendering text
 * @property polygonScale Scaling options for rendering polygons
 */
abstract class ShapeLayer internal constructor(
    id: String,
    opacity: Double,
    zoomRange: DoubleRange,
    timeRange: ComparableRange<Instant>,
    slidingEnabled: Boolean,
    animate: Boolean,
    fadeIn: DoubleRange?,
    fadeOut: DoubleRange?,
    slot: LayerSlot,
    circleScale: CircleScale,
    lineScale: LineScale,
    imageScale: ImageScale,
    textScale: TextScale,
    polygonScale: PolygonScale
) : Layer(id, opacity, zoomRange, timeRange, slidingEnabled, animate, fadeIn, fadeOut, slot) {
    override var adapter: ShapeAdapter? = null
        set(value) {
            field = value
            // Attaching an adapter immediately hands it the overlays already held, so a layer
            // filled before it was attached still renders them; setting null just detaches without
            // telling the old adapter.
            value?.renderOverlays(currentOverlays)
        }

    /**
     * Backs the private order; the public order and arranged expose it read-only, so from this
     * class alone the order keeps its default of polygons lowest and text highest.
     */
    private val orderSource: TriggerableEventSource<List<ShapeType>> = createEventSource()

    /**
     * The order that overlays should be arranged. The order specifies the sequence priority in which to draw, which is
     * based on from lowest priority to highest elevation. For example, in the default order
     * (POLYGON, LINE, CIRCLE, IMAGE, TEXT) text will always be rendered on top, followed by images, circles, lines and
     * polygons in the lowest elevation.
     */
    private var _order: List<ShapeType> by event(
        orderSource,
        listOf(ShapeType.POLYGON, ShapeType.LINE, ShapeType.CIRCLE, ShapeType.IMAGE, ShapeType.TEXT)
    )

    /**
     * Every public setting below pairs a private triggerable source with an event-delegated
     * property, so assigning the property is what emits on the matching changed source.
     */
    private val imageOverlapEnabledSource: TriggerableEventSource<Boolean> = createEventSource()

    /**
     * Render collided images or not
     */
    var imageOverlapEnabled by event(imageOverlapEnabledSource, true)

    private val textOverlapEnabledSource: TriggerableEventSource<Boolean> = createEventSource()

    /**
     * Render collided text or not
     */
    var textOverlapEnabled by event(textOverlapEnabledSource, true)

    /**
     * Padding is in pixels and defaults to 2.0 for images; text padding below uses the same
     * default.
     */
    private val imageCollisionPaddingSource: TriggerableEventSource<Double> = createEventSource()

    /**
     * Number of pixels of padding between images collisions
     */
    var imageCollisionPadding by event(imageCollisionPaddingSource, 2.0)

    private val textCollisionPaddingSource: TriggerableEventSource<Double> = createEventSource()

    /**
     * Number of pixels of padding between text collisions
     */
    var textCollisionPadding by event(textCollisionPaddingSource, 2.0)

    private val pitchScaleSource: TriggerableEventSource<Boolean> = createEventSource()

    /**
     * Whether to scale markers with pitch
     */
    var pitchScale by event(pitchScaleSource, true)

    /**
     * Both rotation and pitch alignment default to the map surface rather than the viewport.
     */
    private val rotationAlignmentSource: TriggerableEventSource<Surface> = createEventSource()

    /**
     * Whether the rotation should be relative to the map or viewport
     */
    var rotationAlignment by event(rotationAlignmentSource, Surface.MAP)

    private val pitchAlignmentSource: TriggerableEventSource<Surface> = createEventSource()

    /**
     * Whether the pitch should be relative to the map or viewport
     */
    var pitchAlignment by event(pitchAlignmentSource, Surface.MAP)

    /**
     * Defaults to 250.0 between repeats of text along a line.
     */
    private val textLineRepeatSource: TriggerableEventSource<Double> = createEventSource()

    /**
     * Spacing at which text repeats along lines
     */
    var textLineRepeat by event(textLineRepeatSource, 250.0)

    private val textLineUprightSource: TriggerableEventSource<Boolean> = createEventSource()

    /**
     * Draw text upright or rotate
     */
    var textLineUpright by event(textLineUprightSource, true)

    private val textLineCenteredSource: TriggerableEventSource<Boolean> = createEventSource()

    /**
     * Center text paragraph
     */
    var textLineCentered by event(textLineCenteredSource, false)

    /**
     * The five scale properties start from the values passed to the constructor, unlike the other
     * settings, which have fixed defaults here.
     */
    private val circleScaleSource: TriggerableEventSource<CircleScale> = createEventSource()

    /**
     * Scaling options for circles
     */
    var circleScale by event(circleScaleSource, circleScale)

    private val lineScaleSource: TriggerableEventSource<LineScale> = createEventSource()

    /**
     * Scaling options for lines
     */
    var lineScale by event(lineScaleSource, lineScale)

    private val imageScaleSource: TriggerableEventSource<ImageScale> = createEventSource()

    /**
     * Scaling options for images, which are really just markers
     */
    var imageScale by event(imageScaleSource, imageScale)

    private val textScaleSource: TriggerableEventSource<TextScale> = createEventSource()

    /**
     * Scaling options for rendering text
     */
    var textScale by event(textScaleSource, textScale)

    private val polygonScaleSource: TriggerableEventSource<PolygonScale> = createEventSource()

    /**
     * Scaling options for rendering polygons
     */
    var polygonScale by event(polygonScaleSource, polygonScale)

    /**
     * Every change source is completed before the adapter and the base layer are torn down, so
     * subscribers see completion while the layer still holds its adapter; a new event source added
     * to this class needs its own complete call here.
     */
    override fun dispose() {
        imageCollisionPaddingSource.complete()
        imageOverlapEnabledSource.complete()
        textCollisionPaddingSource.complete()
        textOverlapEnabledSource.complete()
        textLineRepeatSource.complete()
        textLineUprightSource.complete()
        textLineCenteredSource.complete()
        orderSource.complete()
        pitchScaleSource.complete()
        pitchAlignmentSource.complete()
        rotationAlignmentSource.complete()
        circleScaleSource.complete()
        lineScaleSource.complete()
        imageScaleSource.complete()
        textScaleSource.complete()
        polygonScaleSource.complete()
        // The adapter is disposed before the field is cleared, and clearing goes through the
        // setter, whose null branch renders nothing.
        adapter?.dispose()
        adapter = null
        super.dispose()
    }

    /**
     * Inspect a point to see if any overlays lie under it
     *
     * @param point the point in screen coordinates to inspect
     * @param callback the callback to receive the results of the inspection
     * @return a Disposable token for canceling the inspection
     */
    fun inspect(point: Point, callback: (List<ShapeOverlay>) -> Unit): Disposable {
        // A point becomes a zero-area bounds whose corners are both the point, so point and region
        // inspection share one adapter path.
        return inspect(Bounds(point.x, point.y, point.x, point.y), callback)
    }

    /**
     * Suspending form of [inspect] for a point; cancelling the coroutine cancels the inspection
     */
    suspend fun awaitInspect(point: Point) = suspendCancellableCoroutine<List<ShapeOverlay>> { cont ->
        val disposable = inspect(point) { cont.resume(it) }
        // Disposing the inspection on cancellation stops the adapter from resuming a continuation
        // that has already been cancelled; the result of an inspection that is already under way
        // is dropped.
        cont.invokeOnCancellation { disposable.dispose() }
    }

    /**
     * Inspect a region of the screen to see if any overlays lie under that region
     *
     * @param bounds the bounds in screen coordinates to inspect
     * @param callback the callback to receive the results of the inspection
     * @return a Disposable token for canceling the inspection
     */
    fun inspect(bounds: Bounds, callback: (List<ShapeOverlay>) -> Unit): Disposable {
        // With no adapter attached, the callback still fires once, synchronously, with an empty
        // list before EmptyDisposable is returned, so callers always receive exactly one result.
        return adapter?.findOverlays(bounds, callback) ?: EmptyDisposable.also {
            callback(emptyList())
        }
    }

    /**
     * The global ordering to use for rendering shapes, defined by their type
     */
    val order: List<ShapeType>
        get() = _order

    /**
     * The current overlays to be rendered
     */
    protected abstract val currentOverlays: Set<ShapeOverlay>

    /**
     * Each of these exposes a source only as an EventSource, so outside code can subscribe but
     * cannot trigger or complete it.
     */
    val arranged: EventSource<List<ShapeType>> get() = orderSource
    val imageOverlapEnabledChanged: EventSource<Boolean> get() = imageOverlapEnabledSource
    val textOverlapEnabledChanged: EventSource<Boolean> get() = textOverlapEnabledSource
    val imageCollisionPaddingChanged: EventSource<Double> get() = imageCollisionPaddingSource
    val textCollisionPaddingChanged: EventSource<Double> get() = textCollisionPaddingSource
    val pitchScaleChanged: EventSource<Boolean> get() = pitchScaleSource
    val rotationAlignmentChanged: EventSource<Surface> get() = rotationAlignmentSource
    val pitchAlignmentChanged: EventSource<Surface> get() = pitchAlignmentSource
    val textLineRepeatChanged: EventSource<Double> get() = textLineRepeatSource
    val textLineUprightChanged: EventSource<Boolean> get() = textLineUprightSource
    val textLineCenteredChanged: EventSource<Boolean> get() = textLineCenteredSource
    val circleScaleChanged: EventSource<CircleScale> get() = circleScaleSource
    val lineScaleChanged: EventSource<LineScale> get() = lineScaleSource
    val imageScaleChanged: EventSource<ImageScale> get() = imageScaleSource
    val textScaleChanged: EventSource<TextScale> get() = textScaleSource
    val polygonScaleChanged: EventSource<PolygonScale> get() = polygonScaleSource
}
