/*
 * An axis-aligned rectangle whose edges may come in either order, because containment and
 * intersection test ranges normalized with minOf and maxOf. Equality compares the edges with
 * Double.compareTo.
 */
package com.weather.pangea.core

class Bounds(val left: Double, val bottom: Double, val right: Double, val top: Double) {

    private val horizontalRange = DoubleRange(minOf(left, right), maxOf(left, right))
    private val verticalRange = DoubleRange(minOf(top, bottom), maxOf(top, bottom))

    fun contains(point: Point): Boolean = point.x in horizontalRange && point.y in verticalRange

    fun splitIntoQuads(): List<Bounds> {
        val centerX = (left + right) / 2.0
        val centerY = (bottom + top) / 2.0
        // With left < right and bottom < top the order is bottom-left, bottom-right, top-left,
        // top-right; e.g. Bounds(0,0,4,2) gives (0,0,2,1), (2,0,4,1), (0,1,2,2), (2,1,4,2).
        return listOf(
            Bounds(left, bottom, centerX, centerY),
            Bounds(centerX, bottom, right, centerY),
            Bounds(left, centerY, centerX, top),
            Bounds(centerX, centerY, right, top)
        )
    }

    fun intersects(otherBounds: Bounds): Boolean =
        horizontalRange.intersects(otherBounds.horizontalRange) &&
                verticalRange.intersects(otherBounds.verticalRange)

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Bounds) return false
        // Using compareTo instead of == makes NaN equal to NaN and 0.0 unequal to -0.0, which
        // agrees with the Double.hashCode values used below.
        return left.compareTo(other.left) == 0 &&
                bottom.compareTo(other.bottom) == 0 &&
                right.compareTo(other.right) == 0 &&
                top.compareTo(other.top) == 0
    }

    override fun hashCode(): Int =
        ((left.hashCode() * 31 + bottom.hashCode()) * 31 + right.hashCode()) * 31 + top.hashCode()

    override fun toString(): String = "Bounds(left=$left, bottom=$bottom, right=$right, top=$top)"
}
