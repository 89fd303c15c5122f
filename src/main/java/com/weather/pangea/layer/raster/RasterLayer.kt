package com.weather.pangea.layer.raster

import com.weather.pangea.core.ActivatableReference
import com.weather.pangea.core.ComparableRange
import com.weather.pangea.core.Disposable
import com.weather.pangea.core.DoubleRange
import com.weather.pangea.core.EmptyDisposable
import com.weather.pangea.core.EventSource
import com.weather.pangea.core.PangeaLogConfig
import com.weather.pangea.core.PropertyDelegates
import com.weather.pangea.core.Severity
import com.weather.pangea.core.TriggerableEventSource
import com.weather.pangea.core.createEventSource
import com.weather.pangea.core.event
import com.weather.pangea.core.nextId
import com.weather.pangea.data.Temporal
import com.weather.pangea.geography.Distance
import com.weather.pangea.layer.EmptyLayerDataBinder
import com.weather.pangea.layer.Layer
import com.weather.pangea.layer.LayerDataBinder
import com.weather.pangea.layer.LayerSlot
import com.weather.pangea.layer.PullAdapter
import com.weather.pangea.layer.PushAdapter
import com.weather.pangea.layer.PushDataBinder
import com.weather.pangea.layer.TiledPullDataBinder
import com.weather.pangea.layer.currentSequence
import com.weather.pangea.layer.logText
import com.weather.pangea.source.raster.RasterSource
import com.weather.pangea.visual.Interpolation
import kotlinx.datetime.Instant

/**
 * A layer to display raster data.
 *
 * @property id the layer id
 * @property source the source to use for generating the content of the layer
 * @property opacity value from 0.0 to 1.0 representing transparency.
 * Default is 1.0 which is fully opaque.
 * @property zoomRange the range of zoom to activate.
 * Default is : [Layer.DEFAULT_ZOOM_RANGE]
 * @property timeRange the range of times to activate in.
 * Default is [Layer.DEFAULT_TIME_RANGE]
 * @property slidingEnabled whether the time range slides with the animator
 * Default is true.
 * @property animate whether it follows the frames of the animator
 * Default is true.
 * @property fadeIn the range of zoom over which the layer fades in.
 * If null, then it shows from the start of [zoomRange].
 * Default is null.
 * @property fadeOut the range of zoom over which the layer fades out.
 * If null, then it shows up to the end of [zoomRange].
 * Default is null.
 * @property slot the slot this layer will use for display
 * Default is [LayerSlot.TOP]
 * @property interpolation the method of interpolation to apply between raster values
 * Default is [Interpolation.LINEAR].
 * @property blendingEnabled true to blend this raster source with others in the same layer slot
 * Default is true.
 * @property brightness value from 0.0 to 1.0 determining the percentage of brightness
 * Default is [DEFAULT_BRIGHTNESS].
 * @property contrast value in the range -1.0 to 1.0 determining the percentage of contrast.
 * Default is 0.0.
 * @property hue value from 0.0 to 360.0 determining the rotation of the color hue
 * Default is 0.0.
 * @property saturation value from -1.0 to 1.0 determining the percentage of saturation
 * Default is 0.0.
 * @property elevation describes the difference between the effective height
 * of the raster and the streets.
 * Default is [DEFAULT_ELEVATION]
 */
class RasterLayer internal constructor(
    val source: RasterSource,
    blendingEnabled: Boolean = true,
    id: String = nextId("raster-layer"),
    opacity: Double = 1.0,
    zoomRange: DoubleRange = Layer.DEFAULT_ZOOM_RANGE,
    timeRange: ComparableRange<Instant> = Layer.DEFAULT_TIME_RANGE,
    slidingEnabled: Boolean = true,
    animate: Boolean = true,
    fadeIn: DoubleRange? = null,
    fadeOut: DoubleRange? = null,
    slot: LayerSlot = LayerSlot.TOP,
    brightness: DoubleRange = DEFAULT_BRIGHTNESS,
    contrast: Double = 0.0,
    elevation: Distance = DEFAULT_ELEVATION,
    hue: Double = 0.0,
    interpolation: Interpolation = Interpolation.LINEAR,
    saturation: Double = 0.0
) : Layer(
    id = id,
    opacity = opacity,
    zoomRange = zoomRange,
    timeRange = timeRange,
    slidingEnabled = slidingEnabled,
    isAnimate = animate,
    fadeIn = fadeIn,
    fadeOut = fadeOut,
    slot = slot
) {

    /**
     * Creates a layer for [source] with default settings.
     */
    constructor(source: RasterSource) : this(source, animate = true)

    private var sourceDisposable: Disposable = EmptyDisposable

    private val blendingEnabledSource: TriggerableEventSource<Boolean> = createEventSource()
    val blendingEnabledChanged: EventSource<Boolean> get() = blendingEnabledSource
    var blendingEnabled by blendingEnabledSource.event(blendingEnabled)

    /**
     * A value from 0.0 to 1.0 determining the percentage of brightness
     */
    private val brightnessSource: TriggerableEventSource<DoubleRange> = createEventSource()
    val brightnessChanged: EventSource<DoubleRange> get() = brightnessSource
    var brightness by brightnessSource.event(brightness) {
        // Both ends must lie in 0.0 to 1.0, for example 0.2..0.8; a reversed range such as
        // 0.8..0.2 is rejected by the check below.
        require(it.start >= 0.0 && it.endInclusive <= 1.0) { "Invalid brightness, $it, values must be in the range of 0 to 1" }
        require(it.start <= it.endInclusive) { "Range, $it, must be an increasing range" }
    }

    /**
     * A value in the range -1.0 to 1.0 determining the percentage of contrast.
     */
    private val contrastSource: TriggerableEventSource<Double> = createEventSource()
    val contrastChanged: EventSource<Double> get() = contrastSource
    var contrast by contrastSource.event(contrast) {
        // Both ends are inclusive, so -1.0 and 1.0 are accepted.
        require(-1.0 <= it && it <= 1.0) { "Invalid contrast, $it, values must be in the range of -1.0 to 1.0" }
    }

    private val elevationSource: TriggerableEventSource<Distance> = createEventSource()
    val elevationChanged: EventSource<Distance> get() = elevationSource
    var elevation by elevationSource.event(elevation)

    /**
     * A value from 0.0 to 360.0 determining the rotation of the color hue
     */
    private val hueSource: TriggerableEventSource<Double> = createEventSource()
    val hueChanged: EventSource<Double> get() = hueSource
    /**
     * Unlike contrast and saturation, no range check is made here, so values outside 0.0 to 360.0
     * are accepted as given.
     */
    var hue by hueSource.event(hue)

    /**
     * The method of interpolation to apply between raster values
     */
    private val interpolationSource: TriggerableEventSource<Interpolation> = createEventSource()
    val interpolationChanged: EventSource<Interpolation> get() = interpolationSource
    var interpolation by interpolationSource.event(interpolation)

    /**
     * A value from -1.0 to 1.0 determining the percentage of saturation
     */
    private val saturationSource: TriggerableEventSource<Double> = createEventSource()
    val saturationChanged: EventSource<Double> get() = saturationSource
    var saturation by saturationSource.event(saturation) {
        require(-1.0 <= it && it <= 1.0) { "Invalid saturation, $it, values must be in the range of -1.0 to 1.0" }
    }

    private var dataBinder: LayerDataBinder = EmptyLayerDataBinder()
    /**
     * Starts deactivated and follows the layer's own activate and deactivate calls, so the binder
     * is only active while the layer is.
     */
    private val adapterReference = ActivatableReference().apply {
        deactivate()
        setReference(dataBinder)
    }

    /**
     * A LayerAdapter implemented to provide raster data to the layer
     */
    override var adapter: RasterAdapter? by PropertyDelegates.onChanged(null) { adapter ->
        val binder: LayerDataBinder = when (adapter) {
            is PullAdapter -> TiledPullDataBinder(adapter, source)
            is PushAdapter -> PushDataBinder(adapter)
            else -> EmptyLayerDataBinder()
        }
        // The new binder is picked up here before it is handed the current sequence, so source
        // changes that arrive after this point reach the binder that is now active.
        dataBinder = binder
        binder.changeSequence(source.currentSequence)
        setLoadingState(false)
        // Loading is reset before the new binder is referenced, so a loading flag left by the
        // previous binder is not kept; the subscription below then reports the new binder's own
        // loading changes.
        adapterReference.setReference(binder)
        binder.isLoadingChanged.subscribe { setLoadingState(it) }
        // A non-null fault marks the layer as failed and a null fault clears it, so the adapter
        // reports recovery by passing null.
        adapter?.attachFailureListener { fault ->
            if (fault != null) {
                markFailure(fault)
            } else {
                clearFailure()
            }
        }
        // Rebinds right away so the new binder loads data for the current display time without
        // waiting for the next change.
        update()
    }

    /**
     * Holds only the single source this layer was built with.
     */
    private val sources = listOf(source)

    init {
        // Each source change hands the binder the new sequence before update runs, so binding uses
        // the times of that sequence.
        sourceDisposable = source.changed.subscribe {
            logDebug {
                if (source is Temporal) {
                    val timesLogEntry = source.currentSequence?.times.orEmpty().joinToString {
                        "${it.logText} valid from ${it.validRange.start} to ${it.validRange.endInclusive}"
                    }
                    "$id: Source at runtime: ${source.currentSequence?.runtime} has times for $timesLogEntry"
                } else {
                    "$id: Non temporal source updated"
                }
            }
            // The sequence may be null, for instance for a source that is not temporal; the binder
            // receives it as it is.
            dataBinder.changeSequence(source.currentSequence)
            update()
        }
    }

    override fun doUpdate() {
        super.doUpdate()

        // Nothing is bound until the source is ready; a later source change calls update again and
        // binding happens then.
        if (!source.isReady) {
            logDebug { "Cannot process because source is not ready" }
            return
        }

        // These are read into locals only for the log message; binding below reads the properties
        // again.
        val displayTime = displayTime
        val loadTime = preloadTime
        val isPreloading = isPreloading

        logVerbose {
            if (isPreloading) {
                "$id: Updating to display $displayTime and loading $loadTime"
            } else {
                "$id: Updating to display $displayTime "
            }
        }

        dataBinder.bind(this.displayTime, preloadTime, this.isPreloading)
    }

    override fun prefetch() {
        // Prefetching is skipped while the source is not ready, in the same way as in doUpdate.
        if (source.isReady) {
            dataBinder.prefetch(prefetchTime)
        }
    }

    override fun activate() {
        // The layer is activated first and the adapter reference after it; deactivate runs the
        // same steps in reverse order.
        super.activate()
        adapterReference.activate()
    }

    override fun deactivate() {
        adapterReference.deactivate()
        super.deactivate()
    }

    override fun dispose() {
        // Unsubscribes from the source first so a late change cannot rebind while the layer is
        // being torn down. Disposing the reference disposes the binder, and with it the adapter.
        sourceDisposable.dispose()
        adapterReference.dispose()
        // Setting the adapter to null runs the change handler, which installs an empty binder, so
        // later calls reach a binder with no adapter.
        adapter = null
        // Completing each event source ends its stream for subscribers once the layer is disposed.
        blendingEnabledSource.complete()
        brightnessSource.complete()
        contrastSource.complete()
        elevationSource.complete()
        hueSource.complete()
        interpolationSource.complete()
        saturationSource.complete()
        super.dispose()
    }

    companion object {
        val DEFAULT_BRIGHTNESS = DoubleRange(0.0, 1.0)
        val DEFAULT_ELEVATION = Distance(0.0)
    }

    private inline fun logDebug(message: () -> String) = writeLog(Severity.Debug, message)

    private inline fun logVerbose(message: () -> String) = writeLog(Severity.Verbose, message)

    // Builds the message only when the configured minimum severity allows it.
    private inline fun writeLog(severity: Severity, message: () -> String) {
        val config = PangeaLogConfig
        // The message lambda runs only when the severity passes, so costly log text is never built
        // when it would be dropped.
        if (config.minSeverity <= severity) {
            val text = message()
            val tag = "${config.tag}: RasterLayer"
            for (writer in config.logWriterList) {
                writer.log(severity, text, tag, null)
            }
        }
    }
}
