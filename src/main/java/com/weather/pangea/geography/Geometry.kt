package com.weather.pangea.geography

/**
 * A geographic shape: a point, a line, a polygon, a circle, one of the multi geometries, or bounds.
 */
interface Geometry {
    /**
     * Feature decluttering reserves the screen area of these bounds.
     */
    val bounds: GeoBounds
}
