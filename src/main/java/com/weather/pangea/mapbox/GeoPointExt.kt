package com.weather.pangea.mapbox

import com.mapbox.geojson.Point
import com.mapbox.maps.CoordinateBounds
import com.weather.pangea.geography.GeoBounds
import com.weather.pangea.geography.GeoPoint

/**
 * Converts this [Point] in a [GeoPoint] instance.
 *
 * @return the created equivalent instance
 */
fun Point.toGeoPoint(): GeoPoint =
    GeoPoint(this.longitude(), this.latitude())

/**
 * Converts this [GeoPoint] in a [Point] instance.
 *
 * @return the created equivalent instance
 */
fun GeoPoint.toPoint(): Point =
    Point.fromLngLat(longitude, latitude)

/**
 * Converts this [GeoBounds] in a [CoordinateBounds] instance.
 *
 * @return the created equivalent instance
 */
fun GeoBounds.toCoordinateBounds(inclusive: Boolean = false): CoordinateBounds =
    CoordinateBounds(southWest.toPoint(), northEast.toPoint(), inclusive)

/**
 * Converts this [CoordinateBounds] in a [GeoBounds] instance.
 *
 * @return the created equivalent instance
 */
fun CoordinateBounds.toGeoBounds(): GeoBounds =
    GeoBounds(
        west = this.southwest.longitude(),
        south = this.southwest.latitude(),
        east = this.northeast.longitude(),
        north = this.northeast.latitude()
    )
