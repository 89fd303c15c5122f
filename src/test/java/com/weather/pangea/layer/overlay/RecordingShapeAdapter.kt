package com.weather.pangea.layer.overlay

import com.weather.pangea.core.Bounds
import com.weather.pangea.core.Disposable
import com.weather.pangea.core.EmptyDisposable
import com.weather.pangea.overlay.Overlay

/** Records what a shape layer hands its engine side; finds every rendered overlay. */
class RecordingShapeAdapter(override val layer: ShapeLayer) : ShapeAdapter {
    var rendered = setOf<Overlay>()
    val calls = mutableListOf<String>()
    override var isDisposed = false

    override fun renderOverlays(overlays: Set<Overlay>) { rendered = overlays.toSet() }
    override fun updateOverlay(overlay: Overlay) { calls += "update ${overlay.id}" }
    override fun removeOverlay(overlay: Overlay) { calls += "remove ${overlay.id}" }
    override fun processUpdates() { calls += "process" }
    override fun processZoomChange() { calls += "zoom" }
    override fun findOverlays(bounds: Bounds, callback: (List<ShapeOverlay>) -> Unit): Disposable {
        calls += "find $bounds"
        callback(rendered.toList())
        return EmptyDisposable
    }
    override fun dispose() { isDisposed = true }
}
