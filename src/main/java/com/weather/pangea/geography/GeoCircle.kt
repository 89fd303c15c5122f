package com.weather.pangea.geography

/** A circle of [radius] on the Earth's surface around [origin]. */
data class GeoCircle(val origin: GeoPoint, val radius: Distance) : Geometry {

    /**
     * Computed once per instance, on first use.
     */
    override val bounds: GeoBounds by lazy { toGeoPolygon().bounds }

    /** A closed polygon through [SEGMENTS] points of the circle, starting due north. */
    fun toGeoPolygon(): GeoPolygon {
        // The bearings step by 360 / 64 = 5.625 degrees, clockwise from 0.
        val points = (0 until SEGMENTS).map { origin.calculateDestination(it * 360.0 / SEGMENTS, radius) }
        // The first point is repeated at the end, so the ring is closed with 65 points.
        return GeoPolygon(listOf(GeoLine(points + points.first())))
    }

    private companion object {
        const val SEGMENTS = 64
    }
}
