/*
 * Holds a map viewport's shared camera, layer, source and image state, and leaves rendering and
 * camera motion to subclasses through abstract hooks. Public move, fit, center and zoom calls
 * become a clamped CameraState in convertViewOptions, and moveView routes that state to
 * jumpCamera, flyCamera or moveCamera. Subclasses report results back through setRegionTo,
 * setMovingState and the basemap setters, which fire the matching event sources. Layers live in a
 * Stack and are mirrored into three per-slot lists that follow the stack order, and the init block
 * wires stack and cache events so that added items are tracked and removed ones disposed. Loading
 * state delays the animator while animated layers load, and activate, deactivate and dispose pass
 * down to layers, sources and any animator this class created.
 */
package com.weather.pangea.map

import com.weather.pangea.core.Activatable
import com.weather.pangea.core.ActivatableReference
import com.weather.pangea.core.Cache
import com.weather.pangea.core.CompositeDisposable
import com.weather.pangea.core.DoubleRange
import com.weather.pangea.visual.Image
import com.weather.pangea.visual.add
import com.weather.pangea.core.EventSource
import com.weather.pangea.core.Padding
import com.weather.pangea.core.Point
import com.weather.pangea.core.Size
import com.weather.pangea.core.Stack
import com.weather.pangea.core.Tile
import com.weather.pangea.core.StackArrangedEvent
import com.weather.pangea.core.StackEntry
import com.weather.pangea.core.becameFalse
import com.weather.pangea.core.becameTrue
import com.weather.pangea.core.createEventSource
import com.weather.pangea.core.event
import com.weather.pangea.core.Maybe
import com.weather.pangea.core.optionalEvent
import com.weather.pangea.core.plusAssign
import com.weather.pangea.core.internal.Logger
import com.weather.pangea.data.createTransparentBitmap
import com.weather.pangea.geography.GeoBounds
import com.weather.pangea.geography.GeoPoint
import com.weather.pangea.geography.MercatorProjection
import com.weather.pangea.geography.TileScheme
import com.weather.pangea.layer.Layer
import com.weather.pangea.layer.LayerSlot
import com.weather.pangea.layer.location.LocationLayer
import com.weather.pangea.source.Source
import com.weather.pangea.time.TimeSpan
import java.util.Locale
import kotlin.ranges.IntRange

/**
 * Base class for a map viewport: camera state, layers, sources and images.
 */
abstract class MapViewport(
    initialRegion: MapRegion,
    options: MapViewportOptions,
    density: Double
) : Activatable {

    /**
     * @property zoomRange Returns the minimum and maximum allowed zoom levels
     * @property pitchRange Returns min / max pitch
     */
    abstract val zoomRange: DoubleRange
    abstract val pitchRange: DoubleRange
    abstract val size: Size
    abstract val touch: MapTouch
    abstract val behaviors: MapBehaviors

    /**
     * Called by moveView only for animated moves whose AnimationOptions are not flying; the
     * callback receives the subclass's Boolean result.
     */
    protected abstract fun moveCamera(
        state: CameraState,
        options: AnimationOptions,
        callback: (Boolean) -> Unit
    )
    /**
     * Called by moveView when animation is enabled and flying is set.
     */
    protected abstract fun flyCamera(
        state: CameraState,
        options: AnimationOptions,
        callback: (Boolean) -> Unit
    )
    /**
     * Called by moveView only for non-animated moves whose target differs from the current region
     * in at least one of center, zoom, bearing or pitch.
     */
    protected abstract fun jumpCamera(state: CameraState, callback: (Boolean) -> Unit)

    /**
     * Target camera built by convertViewOptions; any zoom or pitch that the caller supplies has
     * already been clamped into zoomRange and pitchRange.
     */
    data class CameraState(
        val geoCenter: GeoPoint,
        val zoomLevel: Double,
        val bearing: Double,
        val pitch: Double
    )

    /**
     * Holds the animator only when this class created it, so activate, deactivate and dispose
     * reach an internally built animator but leave one passed in through options alone.
     */
    private val animatorReference = ActivatableReference()
    private val activeSource = createEventSource<Boolean>()
    private val loadingTimeoutSource = createEventSource<TimeSpan>()
    private val regionChangedSource = createEventSource<MapRegion>()
    private val loadingSource = createEventSource<Boolean>()
    private val movingSource = createEventSource<Boolean>()
    /**
     * These three helpers receive moved and moveEnded while the object is still being built, so
     * regionChangedSource and movingSource must be declared above them; otherwise those getters
     * would read fields that are not yet initialized.
     */
    private val zoomRegionChanges: RegionPropertyChangeEvents<Double> =
        RegionPropertyChangeEvents(initialRegion, moved, moveEnded) { it.zoomLevel }
    private val rotateRegionChanges: RegionPropertyChangeEvents<Double> =
        RegionPropertyChangeEvents(initialRegion, moved, moveEnded) { it.bearing }
    private val tiltChangeEvents: RegionPropertyChangeEvents<Double> =
        RegionPropertyChangeEvents(initialRegion, moved, moveEnded) { it.pitch }
    private val basemapChangingSource = createEventSource<Boolean>()
    private val localeSource = createEventSource<Maybe<Locale>>()
    private val worldViewSource = createEventSource<Maybe<WorldView>>()

    /**
     * Tile edge in pixels scaled by screen density, used by every Mercator conversion here; for
     * example a density of 2.0 gives 256 * 2.0 = 512, and 2.625 gives 672 after toInt truncation.
     */
    private val tileDimensionSize = (TILE_SIZE * density).toInt()

    /**
     * Starts out true, so a newly built viewport counts as active until deactivate is called.
     */
    var isActive by event(activeSource, true)
        private set

    /**
     * An animator supplied in options is used as is; otherwise one is built from the options and
     * also stored in animatorReference.
     */
    val animator = options.animator ?: options.createAnimator().also { animatorReference.reference = it }
    var loadingTimeout by event(loadingTimeoutSource, options.loadingTimeout)
        private set
    /**
     * @property region Accesses geographic center, zoom level, bearing and tilt of the map
     */
    var region by event(regionChangedSource, initialRegion)
        private set

    var isLoading by event(loadingSource, false)
        private set
    var isMoving by event(movingSource, false)
        private set

//==============================================================================================================
//  Source and layer storage
//==============================================================================================================

    /**
     * @see Cache
     */
    val images = Cache<String, Image>()
    val layers = Stack<Layer>()
    private val bottomLayers = mutableListOf<Layer>()
    private val middleLayers = mutableListOf<Layer>()
    private val topLayers = mutableListOf<Layer>()
    val sources = Cache<String, Source>()

//==============================================================================================================
//  Functions for external use
//==============================================================================================================

    fun move(view: ViewOptions) = move(view, AnimationOptions()) {}
    fun move(view: ViewOptions, animation: AnimationOptions) = move(view, animation) {}
    fun move(
        view: ViewOptions,
        animation: AnimationOptions,
        callback: (Boolean) -> Unit
    ) = moveView(convertViewOptions(view), animation, callback)

    val bounds get() = region.bounds
    /**
     * Returns geographic coordinates that represent the center of the viewport
     */
    val geoCenter get() = region.geoCenter
    val zoomLevel get() = region.zoomLevel
    val zoomed: EventSource<MapRegion>
        get() = zoomRegionChanges.changed
    val bearing get() = region.bearing
    val pitch get() = region.pitch
    val moved: EventSource<MapRegion>
        get() = regionChangedSource
    val moveEnded: EventSource<Unit>
        get() = becameFalse(movingSource)
    val loaded: EventSource<Unit>
        get() = becameFalse(loadingSource)

    /**
     * @property basemap Current basemap, as set through [setBasemapTo]
     */
    var basemap: Any = Any()
        /**
         * Holds a placeholder object until a subclass calls setBasemapTo.
         */
        private set
    var isBasemapChanging by event(basemapChangingSource, false)
        private set
    val basemapChanging: EventSource<Unit> = becameTrue(basemapChangingSource)
    val basemapChanged: EventSource<Unit> = becameFalse(basemapChangingSource)

    var locale by optionalEvent(localeSource, options.locale)
        private set
    val localeChanged: EventSource<Maybe<Locale>>
        get() = localeSource
    var worldView by optionalEvent(worldViewSource, options.worldView)
        private set
    val worldViewChanged: EventSource<Maybe<WorldView>>
        get() = worldViewSource

    abstract fun convertToGeo(point: Point): GeoPoint

//==============================================================================================================
//  Functions used internally
//==============================================================================================================

    protected open fun initializeLayerForMap(layer: Layer) = layer.addToMap(this)

    /**
     * For subclasses to call once the viewport can take layers: it registers the sources and
     * layers from options and, only when no external animator was given, slides the animator built
     * here.
     */
    protected fun processOptions(options: MapViewportOptions) {
        // Behaviors are read but not applied yet
        options.behaviors
        addSourcesAndLayers(options)
        if (options.animator == null) {
            slideAnimator(options, options.automation)
        }
    }

    /**
     * Slides only when an exported instant is set and the animator allows sliding; the start time
     * comes from animatorOptions and may be null.
     */
    private fun slideAnimator(options: MapViewportOptions, automation: AutomationOptions?) {
        val startTime = options.animatorOptions?.startTime
        val exported = options.exported
        if (exported != null && animator.slidingEnabled) {
            animator.slideBy(startTime, exported)
        }
    }

//==============================================================================================================
//  Functions that can be overridden
//==============================================================================================================

    protected open fun calculateZoomForBounds(bounds: GeoBounds, size: Size) =
        MercatorProjection.convertToZoom(bounds, size, tileDimensionSize)

    /**
     * Zooms so that bounds fill the area left inside padding and resets bearing and pitch to 0.
     */
    open fun fit(
        bounds: GeoBounds,
        padding: Padding = Padding.NONE,
        options: AnimationOptions = AnimationOptions.NOT_ANIMATING,
        callback: (Boolean) -> Unit = {}
    ) {
        val width = size.width - padding.left - padding.right
        val height = size.height - padding.top - padding.bottom
        // Clamping keeps the zoom calculation from receiving a negative size when the padding
        // exceeds the view.
        val zoom = calculateZoomForBounds(bounds, Size(width.coerceAtLeast(0.0), height.coerceAtLeast(0.0)))
        // Focus is the middle of the padded area measured from its own top-left corner, and the
        // offset below moves it into view coordinates. With a 1080x1920 view, left padding 200,
        // right 0 and top/bottom 100, the width is 880, the focus is (440, 860) and the origin
        // becomes (640, 960), so the bounds center lands 100 px right of the view center.
        val focus = Point(
            width / IMAGE_RATIO,
            height / IMAGE_RATIO
        )
        move(ViewOptions(
            geoCenter = bounds.center,
            zoomLevel = zoom,
            bearing = 0.0,
            pitch = 0.0,
            origin = focus,
            offset = Point(padding.left, padding.top)
        ), options, callback)
    }

    fun center(center: GeoPoint) = center(center, AnimationOptions.NOT_ANIMATING, {})
    fun center(center: GeoPoint, options: AnimationOptions) = center(center, options, {})
    fun center(center: GeoPoint, options: AnimationOptions, callback: (Boolean) -> Unit) = move(
        ViewOptions(geoCenter = center),
        options,
        callback
    )
    fun zoom(zoomLevel: Double) = zoom(zoomLevel, AnimationOptions.NOT_ANIMATING, {})
    fun zoom(zoomLevel: Double, options: AnimationOptions) = zoom(zoomLevel, options, {})
    fun zoom(zoomLevel: Double, options: AnimationOptions, callback: (Boolean) -> Unit) = move(
        ViewOptions(zoomLevel = zoomLevel),
        options,
        callback
    )

    /**
     * When neither an origin nor an offset is given, the omitted fields keep their current values
     * and only the supplied zoom and pitch are clamped. Otherwise geoCenter is placed at the
     * origin instead of at the view center.
     */
    protected open fun convertViewOptions(view: ViewOptions): CameraState {
        if (view.offset != null || view.origin != null) {
            val center = Point(
                size.width / IMAGE_RATIO,
                size.height / IMAGE_RATIO
            )
            var origin = view.origin ?: center
            view.offset?.let { origin = Point(origin.x + it.x, origin.y + it.y) }
            // The camera center must sit this far from the target point in pixels. For a 1080x1920
            // view with origin (640, 960), the center is (540, 960) and the offset is (-100, 0).
            val originOffset = Point(center.x - origin.x, center.y - origin.y)
            // Zoom is clamped before projecting because the pixel offset is only meaningful at the
            // zoom the camera will actually use.
            val zoom = (view.zoomLevel ?: zoomLevel).coerceIn(zoomRange)
            // The target goes to world pixels, is shifted by originOffset and is projected back at
            // the same zoom and tile size. The result puts geoCenter under the origin point, since
            // the origin's distance from the screen center equals the target's distance from the
            // camera center.
            val offsetCenterPoint = MercatorProjection.convertToPixel(view.geoCenter ?: geoCenter, zoom, tileDimensionSize)
            return CameraState(
                MercatorProjection.convertToGeo(
                    Point(
                        offsetCenterPoint.x + originOffset.x,
                        offsetCenterPoint.y + originOffset.y
                    ),
                    zoom,
                    tileDimensionSize
                ),
                zoom,
                view.bearing ?: bearing,
                view.pitch?.coerceIn(pitchRange) ?: pitch
            )
        } else {
            return CameraState(
                view.geoCenter ?: geoCenter,
                view.zoomLevel?.coerceIn(zoomRange) ?: zoomLevel,
                view.bearing ?: bearing,
                view.pitch?.coerceIn(pitchRange) ?: pitch
            )
        }
    }

    /**
     * Dispatches on animation settings. A non-animated move that matches the current region
     * exactly succeeds at once without calling the camera, so no movement events come from the
     * subclass.
     */
    private fun moveView(
            state: CameraState,
            animation: AnimationOptions,
            callback: (Boolean) -> Unit
    ) {
        when {
            animation.enabled.not() -> {
                if (geoCenter == state.geoCenter &&
                        zoomLevel == state.zoomLevel &&
                        bearing == state.bearing &&
                        pitch == state.pitch) {
                    callback(true)
                } else {
                    jumpCamera(state, callback)
                }
            }
            animation.flying -> flyCamera(state, animation, callback)
            else -> moveCamera(state, animation, callback)
        }
    }

    /**
     * Subclass hook for switching the basemap; the result is expected to come back through
     * setBasemapTo and setBasemapChangingState.
     */
    abstract fun changeBasemap(basemap: Any?, callback: () -> Unit)
    /**
     * Empty hooks for subclasses. The overloads without a slot receive the index in the whole
     * stack, and those with a slot receive the index within that slot's list.
     */
    protected open fun addLayer(layer: Layer, index: Int) {}
    protected open fun addLayer(layer: Layer, index: Int, slot: LayerSlot) {}
    protected open fun moveLayer(layer: Layer, fromSlot: LayerSlot, fromIndex: Int, toSlot: LayerSlot, toIndex: Int) {}
    protected open fun removeLayer(layer: Layer, index: Int) {}
    protected open fun removeLayer(layer: Layer, index: Int, slot: LayerSlot) {}

    private fun applyAutomation(options: MapViewportOptions) {
        options.automation
    }

    abstract fun calculateTiles(
        region: MapRegion,
        zoomRange: IntRange,
        tileSize: Size,
        tileScheme: TileScheme,
        factory: (x: Int, y: Int, zoom: Int, tileSize: Size) -> Tile
    ): List<Tile>

    protected fun applyAutomationAfterLoad(value: AutomationOptions?) {
    }

    /**
     * Adding to the cache and the stack fires their added events, so the subscriptions made in
     * init do the per-item setup.
     */
    private fun addSourcesAndLayers(options: MapViewportOptions) {
        sources.add(options.sources)
        options.layers.forEach { layers += it }
    }

    /**
     * Brings a newly added layer or source into line with the viewport's current activity state.
     */
    private fun setActive(activatable: Activatable, active: Boolean) {
        if (active) {
            activatable.activate()
        } else {
            activatable.deactivate()
        }
    }

    /**
     * Runs for each batch the layer stack reports as added, and wires up loading, slot changes,
     * activity and placement for every entry.
     */
    private fun onAdd(entries: List<StackEntry<Layer>>) {
        Logger.debug("MapViewport") {
            "Layers ${entries.map { it.id }} added to $this for a total of ${layers.size} layers"
        }
        entries.forEach {
            val layer = it.item
            // Counts LocationLayers across the whole stack and throws when it holds more than one.
            if (layer is LocationLayer && layers.items.values.count { it is LocationLayer } > 1) {
                throw IllegalStateException("A map may only have a single LocationLayer")
            }
            // Each time a layer finishes loading, isLoading is recomputed across all sources and
            // layers. The animator resumes only when the loading timeout is non-negative and no
            // animated layer is still loading, which pairs with the delay applied on frame changes
            // in init.
            layer.loaded.subscribeAndAutoDispose(disposables) {
                isLoading = sourcesAndLayersLoading
                if (loadingTimeout.isNegative().not()) {
                    if (!layers.items.values.isAnimationLoading) {
                        animator.resume()
                    }
                }
            }
            // Subscriptions tie into disposables, so they end when the viewport is disposed.
            layer.loading.subscribeAndAutoDispose(disposables) { isLoading = true }
            // The event only reports future transitions, so a layer that is already loading is
            // counted here.
            if (layer.isLoading) {
                isLoading = true
            }
            layer.slotChanged.subscribeAndAutoDispose(disposables) { changeLayerSlot(layer) }
            setActive(layer, isActive)
            initializeLayerForMap(layer)
            // The subclass is told twice: once with the stack index and once with the position the
            // layer takes in its slot list.
            addLayer(layer, it.index)
            addLayer(layer, insertLayerIntoSlot(layer), layer.slot)
        }
    }

    // Re-sorts every layer into its slot after the stack order changed
    private fun onArrange(event: StackArrangedEvent) =
            layers.items.values.forEach { changeLayerSlot(it) }

    /**
     * The previous slot is found by searching the three lists rather than by reading layer.slot,
     * because slotChanged means layer.slot already holds the new value. The layer is then
     * reinserted at the position given by its stack order, and the subclass gets both positions.
     */
    private fun changeLayerSlot(layer: Layer) {
        val previousSlot = slotForLayer(layer)
        val previousIndex = removeLayerFromSlot(layer, previousSlot)
        val currentIndex = insertLayerIntoSlot(layer)
        moveLayer(layer, previousSlot, previousIndex, layer.slot, currentIndex)
    }

    /**
     * Checks bottom, middle and top in that order and throws for a layer that is in none of them.
     */
    private fun slotForLayer(layer: Layer): LayerSlot = when {
        bottomLayers.contains(layer) -> LayerSlot.BOTTOM
        middleLayers.contains(layer) -> LayerSlot.MIDDLE
        topLayers.contains(layer) -> LayerSlot.TOP
        else -> throw IllegalArgumentException("${layer.id} is not any the viewport")
    }

    /**
     * Returns the index the layer had before removal, which is the index reported to the subclass.
     */
    private fun removeLayerFromSlot(layer: Layer, slot: LayerSlot): Int {
        val layerList = layersForSlot(slot)
        val index = layerList.indexOf(layer)
        layerList.removeAt(index)
        return index
    }

    /**
     * The slot list index equals the layer's rank among stack entries with the same slot, so each
     * slot list follows the stack order.
     */
    private fun insertLayerIntoSlot(layer: Layer): Int {
        val layerList = layersForSlot(layer.slot)
        val index = layers.slottedIndexOf(layer)
        layerList.add(index, layer)
        return index
    }

    private fun layersForSlot(slot: LayerSlot): MutableList<Layer> = when (slot) {
        LayerSlot.BOTTOM -> bottomLayers
        LayerSlot.MIDDLE -> middleLayers
        LayerSlot.TOP -> topLayers
    }

    /**
     * isLoading is recomputed once for the batch before the layers are detached; each layer is
     * removed from its slot list, reported to the subclass with both indices and then disposed.
     */
    private fun onRemove(entries: List<StackEntry<Layer>>) {
        Logger.debug("MapViewport") {
            "Layers ${entries.map { it.id }} removed from $this reducing the total to ${layers.size} layers"
        }
        isLoading = sourcesAndLayersLoading
        entries.forEach {
            val layer = it.item
            val layerSlotIndex = removeLayerFromSlot(layer, layer.slot)
            removeLayer(layer, it.index)
            removeLayer(layer, layerSlotIndex, layer.slot)
            layer.dispose()
        }
    }

    /**
     * These protected setters let subclasses change properties whose setters are private, which
     * fires the backing event sources.
     */
    protected fun setMovingState(value: Boolean) {
        isMoving = value
    }

    protected fun setRegionTo(value: MapRegion) {
        region = value
    }

    protected fun setBasemapTo(value: Any) {
        basemap = value
    }

    protected fun setBasemapChangingState(value: Boolean) {
        isBasemapChanging = value
    }

//==============================================================================================================
//  Built-in specializations
//==============================================================================================================

    private val sourcesAndLayersLoading get() = sources.entries.any { !it.value.isReady } || layers.items.values.any { it.isLoading }

//==============================================================================================================
//  Activatable
//==============================================================================================================

    override fun activate() {
        // The guard makes repeated activate calls do nothing, since the viewport starts out
        // active.
        if (!isActive) {
            Logger.debug("MapViewport") { "$this activated" }
            isActive = true
            layers.items.values.forEach { layer -> layer.activate() }
            sources.entries.forEach { entry -> entry.value.activate() }
            animatorReference.activate()
        }
    }

    /**
     * Unlike activate, this has no guard, so every call passes deactivate down to all layers,
     * sources and the owned animator.
     */
    override fun deactivate() {
        Logger.debug("MapViewport") { "$this deactivated" }
        isActive = false
        layers.items.values.forEach { layer -> layer.deactivate() }
        sources.entries.forEach { entry -> entry.value.deactivate() }
        animatorReference.deactivate()
    }

    final override var isDisposed = false
        private set
    private val disposables = CompositeDisposable()
    /**
     * Marks the viewport inactive and disposed, disposes owned collections, helpers and
     * subscriptions, and then completes the event sources so that subscribers get no further
     * values.
     */
    override fun dispose() {
        Logger.debug("MapViewport") { "$this disposed" }
        isActive = false
        isDisposed = true
        layers.dispose()
        sources.dispose()
        images.dispose()
        behaviors.dispose()
        touch.dispose()
        animatorReference.dispose()
        disposables.dispose()
        loadingSource.complete()
        movingSource.complete()
        regionChangedSource.complete()
        zoomRegionChanges.complete()
        tiltChangeEvents.complete()
        rotateRegionChanges.complete()
        localeSource.complete()
        worldViewSource.complete()
    }

    companion object {
        /**
         * One 1x1 transparent bitmap is created once and shared by every viewport.
         */
        private val EMPTY_IMAGE = createTransparentBitmap(1, 1)
    }

    /**
     * This block runs after all property initializers above it, so disposables, layers, sources
     * and the animator already exist when it subscribes.
     */
    init {

            // The bitmap is registered only when creating it returned a non-null value.
            EMPTY_IMAGE?.let { bitmap -> images.add("__empty", bitmap) }

        Logger.debug("MapViewport") { "$this created" }
        applyAutomation(options)
        disposables += layers.added.subscribe(::onAdd)
        disposables += layers.removed.subscribe(::onRemove)
        disposables += layers.arranged.subscribe(::onArrange)
        // Entries whose previous value is a different object are handled, which covers new keys,
        // where previous is null, and replacements; re-adding the same instance is skipped. A
        // replaced source is disposed and the new one matches the viewport's activity state.
        disposables += sources.added.subscribe { addedStacked ->
            addedStacked.filter { it.previous !== it.value }.forEach { added ->
                Logger.debug("MapViewport") { "Source ${added.value} was replaced in $this" }
                added.previous?.dispose()
                setActive(added.value, isActive)
            }
            Logger.debug("MapViewport") { "Sources ${addedStacked.map { it.key }} added to $this for a total of ${sources.size} sources" }
            // Every added entry gets a ready subscription that recomputes isLoading, and one that
            // is not yet ready sets isLoading right away.
            addedStacked.forEach { addedSource ->
                addedSource.value.ready.subscribeAndAutoDispose(disposables) { isLoading = sourcesAndLayersLoading }
                if (!addedSource.value.isReady) {
                    isLoading = true
                }
            }
        }
        disposables += sources.removed.subscribe { removedStacked ->
            Logger.debug("MapViewport") { "Sources ${removedStacked.map { it.key }} removed from $this reducing the total to ${sources.size} sources" }
            isLoading = sourcesAndLayersLoading
            removedStacked.forEach { removed ->
                removed.value.dispose()
            }
        }
        // On each frame change every layer is notified first. Then, when the timeout is
        // non-negative and an animated layer is still loading, the animator is delayed by
        // loadingTimeout and later resumed by a layer's loaded handler in onAdd.
        disposables += animator.frameChanging.subscribe { frameChange ->
            layers.items.values.forEach { layer -> layer.onFrameChanging(this, frameChange) }
            if (!loadingTimeout.isNegative() &&
                    layers.items.values.isAnimationLoading) {
                animator.delay(loadingTimeout)
            }
        }
    }
}

/**
 * Divisor that turns a width or height into its midpoint.
 */
private val IMAGE_RATIO = 2.0
/**
 * Base tile edge in pixels before density scaling.
 */
private val TILE_SIZE = 256

/**
 * Finds the index of [layer] among the ids in this stack's order whose layers share its slot.
 */
internal fun Stack<Layer>.slottedIndexOf(layer: Layer): Int {
    // Keeps the stack order ids whose items share the layer's slot and returns the layer's
    // position among them. For order [a BOTTOM, b TOP, c BOTTOM], c gives 1; an id that is not
    // present gives -1.
    return order.filter { (this[it] as? Layer)?.slot == layer.slot }.indexOf(layer.id)
}

/**
 * Determines if the animation frame is loading or not.
 */
internal val Iterable<Layer>.isAnimationLoading get() = any { it.isAnimate && (it.isLoading) }
