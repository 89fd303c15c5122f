/*
 * Holds two untyped objects and returns the map or viewport one that matches a Surface.
 */
package com.weather.pangea.mapbox.internal

import com.weather.pangea.map.Surface

@Suppress("CanBeParameter")
class MapboxSurface(internal val map: Any, internal val viewport: Any) {
    internal fun valueFor(surface: Surface): Any {
        return when (surface) {
            Surface.MAP -> map
            Surface.VIEWPORT -> viewport
        }
    }
}
