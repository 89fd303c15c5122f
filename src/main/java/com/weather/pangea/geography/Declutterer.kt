package com.weather.pangea.geography

import com.weather.pangea.core.Bounds

/**
 * Thins out items that would be drawn on top of each other: each item takes the screen area of
 * its bounds at a zoom level, grown by half of [spacing] pixels on every side, and an item is
 * dropped when its area overlaps one of an item kept before it.
 *
 * @property spacing the least distance in pixels between the bounds of two kept items
 */
class Declutterer(val spacing: Double) {
    /**
     * Returns the items to keep, in the given order, which is their priority: the first item is
     * always kept.
     *
     * @param zoom the zoom level whose pixels [spacing] counts
     * @param boundsOf the bounds of an item
     */
    fun <T> declutter(items: List<T>, zoom: Double, boundsOf: (T) -> GeoBounds): List<T> {
        // Each item is grown by half the spacing, so two neighbours' margins add up to the full
        // spacing: a spacing of 10 gives 5 pixels per side.
        val margin = spacing / 2
        val taken = mutableListOf<Bounds>()
        return items.filter { item ->
            val bounds = boundsOf(item)
            val northWest = MercatorProjection.convertToPixel(GeoPoint(bounds.west, bounds.north), zoom)
            val southEast = MercatorProjection.convertToPixel(GeoPoint(bounds.east, bounds.south), zoom)
            val area = Bounds(northWest.x - margin, southEast.y + margin, southEast.x + margin, northWest.y - margin)
            // An item's area is recorded only when it is kept, so a dropped item never blocks a
            // later one. Every item is tested against every kept area.
            taken.none { it.intersects(area) }.also { if (it) taken += area }
        }
    }
}
