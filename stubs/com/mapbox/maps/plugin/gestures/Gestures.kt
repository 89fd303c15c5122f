// Stand-in for the Mapbox Maps SDK (it draws nothing): the gesture settings, kept only.
package com.mapbox.maps.plugin.gestures

import com.mapbox.maps.MapView

class GesturesPlugin internal constructor() {
    var scrollEnabled = true
    var pinchToZoomEnabled = true
    var doubleTapToZoomInEnabled = true
    var doubleTouchToZoomOutEnabled = true
    var quickZoomEnabled = true
    var pitchEnabled = true
    var rotateEnabled = true
}

val MapView.gestures: GesturesPlugin get() = plugin("MAPBOX_GESTURES_PLUGIN_ID") { GesturesPlugin() }
