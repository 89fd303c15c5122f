/*
 * Bridges a LocationLayer to the Mapbox location component: it turns the layer's styling into a
 * puck configuration, keeps the bearing source in sync and republishes the indicator's position
 * and bearing as events. Subscriptions set up in init rebuild the puck whenever styling,
 * visibility, slot or zoom-based fade changes. Each position update stores the location and may
 * launch a coroutine that waits for the indicator layer before re-arranging the node in
 * layerGroup. dispose cancels coroutines and subscriptions, then turns the component off.
 */
package com.weather.pangea.mapbox.location

import com.mapbox.maps.Style
import com.weather.pangea.core.CompositeDisposable
import com.weather.pangea.core.EventSource
import com.weather.pangea.core.Maybe
import com.weather.pangea.core.PropertyDelegates
import com.weather.pangea.core.createEventSource
import com.weather.pangea.core.eventSourceOf
import com.weather.pangea.core.merge
import com.weather.pangea.core.mergeWith
import com.weather.pangea.core.optionalEvent
import com.weather.pangea.core.startWith
import com.weather.pangea.geography.GeoPoint
import com.weather.pangea.layer.location.LocationAdapter
import com.weather.pangea.layer.location.LocationLayer
import com.weather.pangea.mapbox.LayerGroup
import com.weather.pangea.mapbox.LayerNode
import com.weather.pangea.mapbox.LocationLayerNode
import com.weather.pangea.mapbox.MapboxAdapter
import com.weather.pangea.mapbox.MapboxViewport
import com.weather.pangea.mapbox.internal.PuckConfiguration
import com.weather.pangea.mapbox.internal.PuckImage
import com.weather.pangea.mapbox.internal.PUCK_BEARING_COURSE
import com.weather.pangea.mapbox.internal.PUCK_BEARING_HEADING
import com.weather.pangea.mapbox.internal.calculateFadeOpacity
import com.weather.pangea.mapbox.internal.configurePuck
import com.weather.pangea.mapbox.internal.disable
import com.weather.pangea.mapbox.internal.disableBearing
import com.weather.pangea.mapbox.internal.enable
import com.weather.pangea.mapbox.internal.enableBearing
import com.weather.pangea.mapbox.internal.layerIds
import com.weather.pangea.mapbox.internal.setBearingSource
import com.weather.pangea.mapbox.internal.subscribeIndicatorBearingChanges
import com.weather.pangea.mapbox.internal.subscribeIndicatorPositionChanges
import com.weather.pangea.visual.ImageStyle
import com.weather.pangea.visual.TRANSPARENT
import com.weather.pangea.visual.a
import com.weather.pangea.visual.colorOfInt
import com.weather.pangea.visual.copy
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class MapboxLocationAdapter(
  val map: MapboxViewport,
  val layer: LocationLayer
): LocationAdapter, MapboxAdapter {

  /**
   * Polling job from fixPuckLocation; while it is active, no second job is started.
   */
  private var fixingLocationJob: Job? = null

  /**
   * Read by the polling loop and arrangeLayer; a null style ends the loop and yields no layer ids.
   */
  override var mapboxStyle: Style? = null
  private val layerGroup = LayerGroup()
  override val layerNode: LayerNode
    get() = layerGroup

  /**
   * Changing visibility or slot rebuilds the puck; when not visible, configurePuck passes a null
   * configuration.
   */
  override var isVisible: Boolean by PropertyDelegates.onChanged(false) { configurePuck() }

  override var layerSlot: String? by PropertyDelegates.onChanged(null) { configurePuck() }

  private val locationSource = createEventSource<Maybe<GeoPoint>>()
  /**
   * Assigning location fires on locationSource; locationEvents replays the current value first,
   * wrapped in Maybe even when null.
   */
  private var location by optionalEvent(locationSource, null)
  override val locationEvents: EventSource<Maybe<GeoPoint>>
    get() = locationSource.startWith(Maybe(location))

  private val bearingEventSource = createEventSource<Maybe<Double>>()
  private var bearing by optionalEvent(bearingEventSource, null)
  override val bearingEvents: EventSource<Maybe<Double>>
    get() = bearingEventSource.startWith(Maybe(bearing))


  private val disposables = CompositeDisposable()
  private val scope = MainScope()

  /**
   * Set on the first arrangeLayer call, so the node addition is attempted or scheduled only once.
   */
  private var layerArranged = false
  private var locationNode: LocationLayerNode? = null

  init {
    // Enabled before configurePuck so the first configuration applies to an active component.
    map.location.enable()
    map.location.enableBearing()

    configurePuck()
    configureBearingSource()

    // Each of these changes rebuilds the puck using the fade opacity for the current zoom.
    disposables += merge(
      layer.puckImageChanged,
      layer.puckEnabledChanged,
      layer.puckShadowEnabledChanged,
      layer.bearingImageChanged,
      layer.bearingEnabledChanged,
      layer.accuracyRingChanged,
      layer.accuracyEnabledChanged,
      layer.effectiveOpacityChanged,
      layer.pulseColorChanged
    ).subscribe {
      configurePuck()
    }
    // Fade opacity stream: while fadeIn or fadeOut is set, each zoom event is mapped to an
    // opacity, starting from the current zoom; otherwise a constant 1.0 is emitted.
    disposables += layer.fadeInChanged.mergeWith(
      layer.fadeOutChanged
    ).map {
      layer.fadeIn != null || layer.fadeOut != null
    }.startWith(
      layer.fadeIn != null || layer.fadeOut != null
    ).flatMap { hasFade ->
      if (hasFade) {
        map.zoomed
          .map { calculateFadeOpacity(it.zoomLevel, layer.fadeIn, layer.fadeOut) }
          .startWith(calculateFadeOpacity(map.zoomLevel, layer.fadeIn, layer.fadeOut))
      } else {
        eventSourceOf(1.0)
      }
    }.uniqueUntilChanged()
        .subscribe(::configurePuck)

    disposables += layer.bearingSourceChanged.subscribe {
      configureBearingSource()
    }

    // Each indicator position update stores the location and may re-arrange the node.
    disposables += map.location.subscribeIndicatorPositionChanges { puckLocation ->
      location = puckLocation
      fixPuckLocation()
    }
    disposables += map.location.subscribeIndicatorBearingChanges { puckBearing ->
      bearing = puckBearing
    }
  }

  /**
   * Cancels polling when the location is cleared; otherwise it starts at most one polling job, and
   * only once the node exists and reports needsToMove.
   */
  private fun fixPuckLocation() {
    if (location == null) {
      fixingLocationJob?.cancel()
      fixingLocationJob = null
      return
    }
    val locationNode = locationNode ?: return

    if (!locationNode.needsToMove) {
      return
    }

    if (fixingLocationJob?.isActive == true) {
      return
    }

    // Poll until the Mapbox indicator layer is in the style, then re-arrange the location node.
    fixingLocationJob = scope.launch {
      // Ends when the style is cleared or after one arrangement, checking every 10 ms.
      while (mapboxStyle != null) {
        val layerIds = mapboxStyle?.layerIds.orEmpty()
        if (layerIds.contains("mapbox-location-indicator-layer")) {
          layerGroup.arrangeChild(0, 0)
          break
        } else {
          delay(10)
        }
      }
    }
  }

  /**
   * Callers without an argument get the opacity for the current zoom; the fade stream passes its
   * own value.
   */
  private fun configurePuck(
    fadeOpacity: Double = calculateFadeOpacity(map.zoomLevel, layer.fadeIn, layer.fadeOut)
  ) {
    val puckConfiguration = if (isVisible) {
      val pulseColor = layer.pulseColor

      // Ring colors scale their alpha by part opacity, layer opacity and fade; for example 0.5 *
      // 0.8 * 1.0 multiplies alpha by 0.4, and a missing fill or stroke is transparent.
      val (fillColor, strokeColor) = layer.accuracyRing?.let {
          (it.fill?.let { fill ->
            fill.color.multiplyAlpha(fill.opacity * layer.effectiveOpacity * fadeOpacity)
          } ?: TRANSPARENT) to
              (it.stroke?.let { stroke ->
                stroke.color.multiplyAlpha(stroke.opacity * layer.effectiveOpacity * fadeOpacity)
              } ?: TRANSPARENT)
        } ?: DEFAULT_RING_COLOR to DEFAULT_RING_COLOR

      PuckConfiguration(
        opacity = layer.effectiveOpacity * fadeOpacity,
        ringFillColor = fillColor,
        ringStrokeColor = strokeColor,
        showAccuracyRing = layer.accuracyEnabled,
        pulseColor = pulseColor ?: TRANSPARENT,
        shouldPulse = pulseColor != null,
        topImage = createPuckImage(layer.bearingEnabled, layer.bearingImage),
        bottomImage = PuckImage(
          image = null,
          isAutoGenerated = layer.puckEnabled && layer.puckImage == null && layer.puckShadowEnabled
        ),
        centralImage = createPuckImage(layer.puckEnabled, layer.puckImage),
        slot = layerSlot
      )
    } else {
      null
    }
    map.location.configurePuck(puckConfiguration)
    arrangeLayer()
  }

  /**
   * Adds the node now if the indicator layer is already in the style, otherwise once after a 1 ms
   * delay.
   */
  private fun arrangeLayer() {
    if (layerArranged) {
      return
    }
    layerArranged = true

    val layerIds = mapboxStyle?.layerIds.orEmpty()
    if (layerIds.contains("mapbox-location-indicator-layer")) {
      addLayerNode()
    } else {
      // The indicator layer isn't in the style yet; add the node on a later pass.
      scope.launch {
        delay(1)
        // Runs whether or not the layer has appeared by then.
        addLayerNode()
      }
    }
  }

  private fun addLayerNode() {
    // Guarded so repeated calls add the node to layerGroup at most once.
    if (locationNode == null) {
      val node = LocationLayerNode(map.location)
      layerGroup.addChild(node)
      locationNode = node
    }
  }

  private fun createPuckImage(enabled: Boolean, imageStyle: ImageStyle?): PuckImage = when {
    !enabled ->
      PuckImage(null, isAutoGenerated = false)
    else -> {
      val image = imageStyle?.let { map.images[it.source] }
      PuckImage(
        image = image?.bitmap,
        isAutoGenerated = imageStyle == null
      )
    }
  }

  private fun configureBearingSource() {
    val locationComponent = map.location
    // The when covers both BearingSource values, so every source maps to a puck constant.
    locationComponent.setBearingSource(
      when (layer.bearingSource) {
        LocationLayer.BearingSource.HEADING -> PUCK_BEARING_HEADING
        LocationLayer.BearingSource.COURSE -> PUCK_BEARING_COURSE
      }
    )
  }

  private fun Int.multiplyAlpha(factor: Double): Int = copy(alpha = a * factor)

  /**
   * The scope is cancelled first so pending jobs cannot add or move nodes after the component is
   * disabled.
   */
  override fun dispose() {
    scope.cancel()
    disposables.dispose()
    map.location.disable()
    map.location.configurePuck(null)
    map.location.disableBearing()
  }

  override val isDisposed: Boolean
    get() = disposables.isDisposed

  private companion object {
    private val DEFAULT_RING_COLOR = colorOfInt(0x4D89CFF0)
  }
}
