package com.weather.pangea.geography

/**
 * An ordered list of [lines].
 *
 * Each polygon's line is expected to be closed (i.e. 'last' point equal ('first'))
 *
 * Polygons are comprised of a set of outer rings and zero or more inner rings containing holes.
 */
data class GeoPolygon(
    val lines: List<GeoLine>
) : Geometry {

    init {
        // The first line provides the polygon's bounds, so at least one line is required.
        if (lines.isEmpty()) throw IllegalArgumentException(
            "GeoPolygon requires at least on GeoLine"
        )
        lines.forEach {
            // A closed ring needs at least three distinct corners plus the repeated first point.
            if (it.points.size < 4) {
                throw IllegalArgumentException(
                    "GeoPolygon must be made for lines with at least 4 point, $lines"
                )
            }
        }
        this.lines.forEach {
            if (!it.isClosed) {
                throw IllegalArgumentException(
                    "GeoPolygon must be made from closed GeoLines.  $lines"
                )
            }
        }
    }

    /**
     * Bounds come only from the first (outer) line, since inner rings lie within it.
     */
    override val bounds by lazy {
        lines.first().bounds
    }

    /**
     * Returns an instance of a geographically equivalent polygon instance, with its longitudes
     * adjusted according to Antimeridian adjustment rules.
     *
     * Furthermore, each of the polygon's lines will be adjusted independently as to comprise
     * a closed polygon (the first point is repeated to the last point).
     */
    fun adjustedForAntimeridian(): GeoPolygon =
        GeoPolygon(
            lines.map { line ->
                val adjustedPoints = line.points.dropLast(1).adjustForAntimeridian()
                // The closing point was dropped before adjusting so it could not be shifted
                // differently from the first, and it is restored here from the adjusted first
                // point.
                GeoLine(adjustedPoints + adjustedPoints.first())
            }
        )

    private companion object
}
