package com.weather.pangea.map

import com.weather.pangea.core.DoubleRange
import com.weather.pangea.core.PropertyDelegates
import com.weather.pangea.geography.GeoBounds
import com.weather.pangea.geography.GeoPoint
import com.weather.pangea.layer.Layer
import com.weather.pangea.source.Source
import com.weather.pangea.time.Animator
import com.weather.pangea.time.AnimatorOptions
import com.weather.pangea.time.TimeSpan
import java.util.Locale
import kotlin.coroutines.CoroutineContext
import kotlinx.datetime.Instant

/**
 * Configuration options for a [MapViewport].
 */
class MapViewportOptions {

    val automation: AutomationOptions? get() = null

    val behaviors: MapBehaviorsOptions? get() = null

    /**
     * The amount of time allowed for the layers of an animation frame to load.
     */
    var loadingTimeout: TimeSpan = TimeSpan(seconds = 5L)
        private set

    /**
     * The "zoom level" of the center of the map.
     */
    var zoomLevel = 3.0
        private set

    /**
     * Lower and upper bounds for zooming.
     */
    var zoomRange: DoubleRange by PropertyDelegates.precondition(DoubleRange(0.0, 25.0)) {
        // Only ordering is checked here; normalize() clamps the values to 0..25.
        require(!it.isEmpty()) { "$it must have start <= endInclusive" }
    }

    /**
     * The amount of time that the Viewport should be idle before firing an idle event.
     * Must be finite and non negative.
     */
    var mapMoveIdleTimeout: TimeSpan by PropertyDelegates.precondition(TimeSpan(milliseconds = 64L)) {
        // Zero is allowed, so the idle event may fire with no delay.
        if (it.isNegative() || !it.isFinite()) {
            throw IllegalArgumentException("mapMoveIdleTimeout must be a finite non negative duration.")
        }
    }

    /**
     * Lower and upper bounds for pitch.
     */
    var pitchRange: DoubleRange by PropertyDelegates.precondition(DoubleRange(0.0, 85.0)) {
        require(!it.isEmpty()) { "$it must have start <= endInclusive" }
    }

    /**
     * The initial center of the viewport.
     */
    var geoCenter = GeoPoint(0.0, 0.0)
        private set

    /**
     * The pitch (head tilting up and down) of the viewport.
     */
    var pitch = 0.0
        private set

    /**
     * The bearing (compass direction) of the viewport.
     */
    var bearing = 0.0
        private set

    /**
     * The maximum bounds of the viewport.
     */
    var maximumBounds: GeoBounds? = null
        private set

    /**
     * The map projection used by the viewport.
     */
    var projection = MapProjection.MERCATOR
        private set

    /**
     * What basemap to use in this viewport.
     */
    var basemap: Any? = null
        private set

    /**
     * The world view for regionalized/bordered assets.
     */
    var worldView: WorldView? = null
        private set

    /**
     * What locale to use for asset localization.
     */
    var locale: Locale? = null
        private set

    /**
     * Used to specify which [CoroutineContext] should be used by the animating job.
     */
    var coroutineContext: CoroutineContext? = null
        private set

    /**
     * Any additional options for Exported/Snapshot mode
     */
    var exported: Instant? = null
        private set

    /**
     * Provides a collection of [Sources][Source] to this viewport.
     */
    var sources: Map<String, Source> = emptyMap()
        private set

    /**
     * Provides a collection of [Layers][Layer] to this viewport.
     */
    var layers: List<Layer> = emptyList()
        private set

    /**
     * This is the only option with a public setter; every other one can be changed only inside
     * this class.
     */
    var animator: Animator? = null

    var animatorOptions: AnimatorOptions? = null
        private set

    /**
     * Clamps the zoom and pitch ranges to their supported limits and keeps the zoom level and pitch
     * inside them.
     */
    fun normalize() {
        // Clamping each end by itself can collapse the range; for example 30..40 becomes 25..25.
        val zoomStart = zoomRange.start.coerceIn(0.0, 25.0)
        val zoomEnd = zoomRange.endInclusive.coerceIn(0.0, 25.0)
        zoomRange = DoubleRange(zoomStart, zoomEnd)
        // The zoom level is clamped to the new range, so zoomLevel 3.0 with range 5..10 becomes
        // 5.0.
        zoomLevel = zoomLevel.coerceIn(zoomStart, zoomEnd)
        val pitchStart = pitchRange.start.coerceIn(0.0, 85.0)
        val pitchEnd = pitchRange.endInclusive.coerceIn(0.0, 85.0)
        pitchRange = DoubleRange(pitchStart, pitchEnd)
        // Pitch is handled like zoom: pitch 90 with range 0..85 becomes 85.
        pitch = pitch.coerceIn(pitchStart, pitchEnd)
    }

    /**
     * Creates an [Animator] from [animatorOptions], passing on [coroutineContext] when the options have none.
     */
    internal fun createAnimator(): Animator {
        // When animatorOptions is set, that object is changed in place, so the context stays on it
        // for later calls.
        val options = animatorOptions ?: AnimatorOptions()
        val context = coroutineContext
        // A context set on the animator options takes priority over the viewport-wide one.
        if (context != null && options.coroutineContext == null) {
            options.coroutineContext = context
        }
        return Animator(options)
    }
}
