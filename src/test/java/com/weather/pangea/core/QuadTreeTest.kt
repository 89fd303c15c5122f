package com.weather.pangea.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class QuadTreeTest {

    @Test
    fun retrieveFindsExactlyThePointsInsideTheSearchArea() {
        val tree = QuadTree(Bounds(0.0, 0.0, 100.0, 100.0))
        // 37 and 53 cycle every 100, so indices 100 to 199 repeat the positions of 0 to 99, and
        // both copies must be found.
        val points = List(200) { Point((it * 37 % 100).toDouble(), (it * 53 % 100).toDouble()) }
        points.forEachIndexed { index, point -> tree.add(point, index) }
        // A point beyond the tree's bounds is accepted but never returned, even by a search that
        // covers it.
        tree.add(Point(150.0, 5.0), "outside")
        val search = Bounds(10.0, 20.0, 40.0, 60.0)
        assertEquals(points.indices.filter { search.contains(points[it]) }.toSet(), tree.retrieve(search).toSet())
        assertEquals(emptyList<Any>(), tree.retrieve(Bounds(101.0, 0.0, 300.0, 300.0)))
    }

    @Test
    fun boundsIntersectOnlyWhenBothAxesOverlap() {
        val bounds = Bounds(0.0, 0.0, 10.0, 10.0)
        assertTrue(bounds.intersects(Bounds(5.0, 5.0, 15.0, 15.0)))
        // Touching edges count as intersecting.
        assertTrue(bounds.intersects(Bounds(10.0, 10.0, 20.0, 20.0)))
        // Corners given in reverse order still intersect.
        assertTrue(bounds.intersects(Bounds(15.0, 15.0, -5.0, -5.0)))
        assertFalse(bounds.intersects(Bounds(11.0, 0.0, 20.0, 10.0)))
        assertFalse(bounds.intersects(Bounds(0.0, 11.0, 10.0, 20.0)))
    }
}
