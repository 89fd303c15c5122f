package com.weather.pangea.map

import com.weather.pangea.core.Disposable
import com.weather.pangea.core.EventSource

/**
 * The touches on a map: raw pointer events (down, up, move, cancel) and the gestures made of them
 * (tap, press, long press).
 */
interface MapTouch : Disposable {
    /** The pointers currently on the map. */
    val touches: List<Touch>
    val tap: EventSource<Touch>
    val press: EventSource<Touch>
    val longPress: EventSource<Touch>
    /**
     * Raw pointer events. touchId tells the pointers apart across down, move and up.
     */
    val down: EventSource<Touch>
    val up: EventSource<Touch>
    val move: EventSource<Touch>
    val cancel: EventSource<Touch>
}
