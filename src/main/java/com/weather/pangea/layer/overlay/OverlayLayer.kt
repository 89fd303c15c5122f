/*
 * Feeds the overlays of one OverlaySource into the layer's adapter and keeps the adapter in step
 * with the source, the map zoom and the layer's visibility. Subscriptions made at construction
 * forward each overlay's changes and removals, and re-render the whole set when the source
 * changes. attach adds zoom and visibility subscriptions on top of those. Per-overlay updates are
 * batched so at most one processUpdates job is queued on the layer's scope at a time.
 */
package com.weather.pangea.layer.overlay

import com.weather.pangea.core.ComparableRange
import com.weather.pangea.core.CompositeDisposable
import com.weather.pangea.core.DoubleRange
import com.weather.pangea.core.flatMapWithRemove
import com.weather.pangea.core.flatten
import com.weather.pangea.core.mergeWith
import com.weather.pangea.core.nextId
import com.weather.pangea.core.toEventSource
import com.weather.pangea.layer.Layer
import com.weather.pangea.layer.LayerSlot
import com.weather.pangea.map.MapViewport
import com.weather.pangea.overlay.Overlay
import com.weather.pangea.source.overlay.OverlaySource
import com.weather.pangea.time.FrameChangingEvent
import com.weather.pangea.visual.CircleScale
import com.weather.pangea.visual.ImageScale
import com.weather.pangea.visual.LineScale
import com.weather.pangea.visual.PolygonScale
import com.weather.pangea.visual.TextScale

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.datetime.Instant

/** An overlay layer which renders overlays from an [OverlaySource]. */
public class OverlayLayer(
  public val source: OverlaySource,
  id: String = nextId("overlay-layer"),
  coroutineContext: CoroutineContext = Dispatchers.Main,
  opacity: Double = 1.0,
  zoomRange: DoubleRange = Layer.DEFAULT_ZOOM_RANGE,
  timeRange: ComparableRange<Instant> = Layer.DEFAULT_TIME_RANGE,
  slidingEnabled: Boolean = true,
  fadeIn: DoubleRange? = null,
  fadeOut: DoubleRange? = null,
  slot: LayerSlot = LayerSlot.TOP,
  circleScale: CircleScale = CircleScale.DEFAULT,
  lineScale: LineScale = LineScale.DEFAULT,
  imageScale: ImageScale = ImageScale.DEFAULT,
  textScale: TextScale = TextScale.DEFAULT,
  polygonScale: PolygonScale = PolygonScale.DEFAULT,
) : ShapeLayer(
  id,
  opacity,
  zoomRange,
  timeRange,
  slidingEnabled,
  false,
  fadeIn,
  fadeOut,
  slot,
  circleScale,
  lineScale,
  imageScale,
  textScale,
  polygonScale
) {

  public constructor(source: OverlaySource) : this(source, nextId("overlay-layer"))

  public constructor(source: OverlaySource, id: String) : this(source, id, Dispatchers.Main)

  private val sources: List<OverlaySource> = listOf(source)

  /**
   * A hidden layer reports no overlays, and a visible one reports the source's set directly.
   */
  override val currentOverlays: Set<Overlay>
    get() = if (isVisible) source.overlays else emptySet()

  /**
   * The SupervisorJob keeps one failed launched job from cancelling the scope for later updates.
   */
  private val scope = CoroutineScope(SupervisorJob() + coroutineContext)

  private var overlayUpdatesPending: Boolean = false

  /**
   * Schedules a single processing of pending adapter updates on the layer's scope,
   * unless one is already pending.
   */
  private fun notifyUpdate() {
    // For example, three overlay changes arriving before the launched job runs set the flag once
    // and lead to a single processUpdates call.
    if (!overlayUpdatesPending) {
      overlayUpdatesPending = true
      scope.launch {
        adapter?.processUpdates()
        overlayUpdatesPending = false
      }
    }
  }

  private val cacheDisposables = CompositeDisposable()

  init {
    // The same removed stream both ends per-overlay change tracking and drives adapter removal.
    val removed = source.removed.flatten()

    // Overlays already in the source are merged with later additions. Each overlay's changed
    // events are followed until that overlay is removed, and every emission updates the adapter
    // and then schedules a batched update.
    cacheDisposables += source.added.flatten()
      .mergeWith(
        source.overlays.toEventSource()
      )
      .flatMapWithRemove(removed) { it.changed }
      .subscribe { overlay ->
        adapter?.updateOverlay(overlay)
        notifyUpdate()
      }

    cacheDisposables += removed
      .subscribe {
        adapter?.removeOverlay(it)
      }

    // The full set is re-rendered only while visible. A hidden layer is rendered later by the
    // visibility subscription.
    cacheDisposables += source.changed.subscribe {
      if (isVisible) {
        adapter?.renderOverlays(source.overlays)
      }
    }
  }

  private var viewportDisposables = CompositeDisposable()

  private var lastZoom: Int = -1

  override fun attach(map: MapViewport) {
    super.attach(map)

    viewportDisposables += map.zoomed.subscribe {
      val zoom = it.zoomLevel.toInt()
      // Only the integer zoom counts: a move from 5.2 to 5.8 makes no call, while a move from 5.8
      // to 6.1 makes one.
      if (zoom != lastZoom) {
        lastZoom = zoom
        adapter?.processZoomChange()
      }
    }

    // The current level is seeded after subscribing, so a zoom event within the same integer level
    // does not trigger processZoomChange.
    lastZoom = map.zoomLevel.toInt()

    if (isVisible) {
      adapter?.renderOverlays(source.overlays)
    }

    viewportDisposables += isVisibleChanged.subscribe {
      // Becoming hidden renders an empty set, which clears what the adapter shows.
      adapter?.renderOverlays(if (it) source.overlays else emptySet())
    }
  }

  override fun dispose() {
    cacheDisposables.dispose()
    viewportDisposables.dispose()
    super.dispose()
  }

  /**
   * The empty body means frame changes cause no work in this layer.
   */
  override fun onFrameChanging(map: MapViewport, event: FrameChangingEvent) {}

}
