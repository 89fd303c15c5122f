package com.weather.mapsdk.utils

import com.weather.pangea.geography.GeoPoint

/**
 * A latitude/longitude box given by its north-east and south-west corners; a box whose west edge
 * is east of its east edge crosses the antimeridian.
 */
class WLatLngBounds(val northeast: WLatLng, val southwest: WLatLng) {

    constructor(northeast: GeoPoint, southwest: GeoPoint) : this(WLatLng(northeast), WLatLng(southwest))

    /**
     * The corners are averaged, so a box from 170 to -170 gets center longitude 0, not 180.
     */
    val center: WLatLng
        get() = WLatLng(
            (northeast.latitude + southwest.latitude) / 2,
            (northeast.longitude + southwest.longitude) / 2
        )

    fun contains(point: WLatLng): Boolean {
        val longitudeInside = if (southwest.longitude <= northeast.longitude) {
            point.longitude in southwest.longitude..northeast.longitude
        } else {
            // For a crossing box from 170 to -170, both 175 and -175 are inside.
            point.longitude >= southwest.longitude || point.longitude <= northeast.longitude
        }
        return point.latitude in southwest.latitude..northeast.latitude && longitudeInside
    }

    /**
     * Grows the smallest box that holds every included point.
     */
    class Builder {
        /**
         * The edges start inverted so the first included point sets all four.
         */
        private var north = Double.NEGATIVE_INFINITY
        private var south = Double.POSITIVE_INFINITY
        private var east = Double.NEGATIVE_INFINITY
        private var west = Double.POSITIVE_INFINITY

        fun include(point: GeoPoint) = apply {
            north = maxOf(north, point.latitude)
            south = minOf(south, point.latitude)
            east = maxOf(east, point.longitude)
            west = minOf(west, point.longitude)
        }

        /**
         * West is always the smallest longitude seen, so a built box never crosses the
         * antimeridian.
         */
        fun build() = WLatLngBounds(WLatLng(north, east), WLatLng(south, west))
    }

    companion object {
        fun builder() = Builder()
    }
}
