package com.weather.pangea.geography

/** An ordered list of [points]; it is closed when the last point equals the first. */
data class GeoLine(val points: List<GeoPoint>) : Geometry {

    /**
     * An empty or single-point line is never closed.
     */
    val isClosed: Boolean
        get() = points.size > 1 && points.first() == points.last()

    override val bounds: GeoBounds by lazy { geoBoundsFromPoints(points, isNormalized = true) }

    /** The same line with its longitudes made continuous across the antimeridian. */
    fun adjustedForAntimeridian(): GeoLine = GeoLine(points.adjustForAntimeridian())
}
