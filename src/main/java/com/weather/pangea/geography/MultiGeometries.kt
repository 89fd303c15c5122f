package com.weather.pangea.geography

/** Several points taken as one geometry. */
data class MultiGeoPoint(val points: List<GeoPoint>) : Geometry {
    /**
     * Computed once per instance, on first use.
     */
    override val bounds: GeoBounds by lazy { geoBoundsFromPoints(points, isNormalized = true) }
}

/** Several lines taken as one geometry. */
data class MultiGeoLine(val lines: List<GeoLine>) : Geometry {
    override val bounds: GeoBounds by lazy {
        // The points of all the lines are pooled into one box.
        geoBoundsFromPoints(lines.flatMap { it.points }, isNormalized = true)
    }

    fun adjustedForAntimeridian(): MultiGeoLine = MultiGeoLine(lines.map { it.adjustedForAntimeridian() })
}

/** Several polygons taken as one geometry; the bounds come from their outer lines. */
data class MultiGeoPolygon(val polygons: List<GeoPolygon>) : Geometry {
    override val bounds: GeoBounds by lazy {
        // Only each polygon's first line counts. A polygon with no lines makes first() throw
        // NoSuchElementException.
        geoBoundsFromPoints(polygons.flatMap { it.lines.first().points }, isNormalized = true)
    }

    fun adjustedForAntimeridian(): MultiGeoPolygon =
        MultiGeoPolygon(polygons.map { it.adjustedForAntimeridian() })
}
