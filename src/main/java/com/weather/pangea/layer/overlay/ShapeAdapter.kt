package com.weather.pangea.layer.overlay

import com.weather.pangea.core.Bounds
import com.weather.pangea.core.Disposable
import com.weather.pangea.layer.LayerAdapter
import com.weather.pangea.overlay.Overlay

/** An overlay drawn by a [ShapeLayer]. */
typealias ShapeOverlay = Overlay

/**
 * The engine side of a [ShapeLayer]: draws its overlays and finds those under a screen area.
 */
interface ShapeAdapter : LayerAdapter {
    val layer: ShapeLayer

    /** Draws [overlays] in place of those drawn before. */
    fun renderOverlays(overlays: Set<Overlay>)

    /** Takes in a change of [overlay]; changes show once [processUpdates] runs. */
    fun updateOverlay(overlay: Overlay)

    /**
     * Stops drawing the overlay.
     */
    fun removeOverlay(overlay: Overlay)

    /**
     * Applies the changes taken in by updateOverlay since the last call.
     */
    fun processUpdates()

    /** Redraws what depends on the whole zoom level, such as scaled shapes. */
    fun processZoomChange()

    /**
     * Hands [callback] the overlays drawn within [bounds], in screen pixels; disposing the result
     * cancels the search.
     */
    fun findOverlays(bounds: Bounds, callback: (List<ShapeOverlay>) -> Unit): Disposable
}
