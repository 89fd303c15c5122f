/*
 * Provides one blend function per type, each taking a start value, an end value and a progress
 * fraction and returning the value in between. Scalar kinds call the core lerp directly. Composite
 * kinds lerp each component on its own and rebuild the object, so every field moves separately
 * rather than the value being treated as a whole. Only the Double blender is public.
 */
package com.weather.pangea.visual

import com.weather.pangea.core.Point
import com.weather.pangea.core.Size
import com.weather.pangea.core.lerp
import com.weather.pangea.geography.Distance
import com.weather.pangea.geography.GeoBounds
import com.weather.pangea.geography.GeoCircle
import com.weather.pangea.geography.GeoPoint
import com.weather.pangea.geography.toMeters

val interpolateDouble: (Double, Double, Double) -> Double = { from, to, progress ->
    lerp(from, to, progress)
}
/**
 * Widens to Double for lerp and narrows the result back to Float.
 */
private val interpolateFloat: (Float, Float, Double) -> Float = { from, to, progress ->
    lerp(from.toDouble(), to.toDouble(), progress).toFloat()
}
private val interpolateInt: (Int, Int, Double) -> Int = { from, to, progress ->
    lerp(from, to, progress)
}
/**
 * Blends through Double and truncates with toLong, so very large longs lose precision and
 * fractional results drop toward zero.
 */
private val interpolateLong: (Long, Long, Double) -> Long = { from, to, progress ->
    lerp(from.toDouble(), to.toDouble(), progress).toLong()
}
private val interpolatePoint: (Point, Point, Double) -> Point = { from, to, progress ->
    Point(
        x = lerp(from.x, to.x, progress),
        y = lerp(from.y, to.y, progress)
    )
}
private val interpolateSize: (Size, Size, Double) -> Size = { from, to, progress ->
    Size(
        width = lerp(from.width, to.width, progress),
        height = lerp(from.height, to.height, progress)
    )
}
/**
 * Blends the channels one at a time as ints and blends alpha as a fraction, without
 * premultiplying; colorOfRgba then rounds alpha back to one of 256 steps.
 */
private val interpolateColor: (Color, Color, Double) -> Color = { from, to, progress ->
    colorOfRgba(
        red = lerp(getR(from), getR(to), progress),
        green = lerp(getG(from), getG(to), progress),
        blue = lerp(getB(from), getB(to), progress),
        alpha = lerp(getA(from), getA(to), progress)
    )
}
private val interpolateGeoBounds: (GeoBounds, GeoBounds, Double) -> GeoBounds = { from, to, progress ->
    GeoBounds(
        west = lerp(from.west, to.west, progress),
        south = lerp(from.south, to.south, progress),
        east = lerp(from.east, to.east, progress),
        north = lerp(from.north, to.north, progress)
    )
}
/**
 * The origin blends the same way as interpolateGeoPoint, and the radius blends in meters and is
 * converted back with toMeters.
 */
private val interpolateGeoCircle: (GeoCircle, GeoCircle, Double) -> GeoCircle = { from, to, progress ->
    GeoCircle(
        origin = GeoPoint(
            longitude = lerp(from.origin.longitude, to.origin.longitude, progress),
            latitude = lerp(from.origin.latitude, to.origin.latitude, progress)
        ),
        radius = lerp(from.radius.meters, to.radius.meters, progress).toMeters()
    )
}
/**
 * Blends longitude and latitude as plain numbers, independently of each other.
 */
private val interpolateGeoPoint: (GeoPoint, GeoPoint, Double) -> GeoPoint = { from, to, progress ->
    GeoPoint(
        longitude = lerp(from.longitude, to.longitude, progress),
        latitude = lerp(from.latitude, to.latitude, progress)
    )
}
private val interpolateDistance: (Distance, Distance, Double) -> Distance = { from, to, progress ->
    lerp(from.meters, to.meters, progress).toMeters()
}
