package com.weather.pangea.core

/** A screen-space position. */
data class Point(val x: Double, val y: Double)

/** A screen-space size. */
data class Size(val width: Double, val height: Double) {
    /**
     * Size(256, 256) equals Size(256.0, 256.0).
     */
    constructor(width: Int, height: Int) : this(width.toDouble(), height.toDouble())
}

data class Padding(val left: Double, val top: Double, val right: Double, val bottom: Double) {
    companion object {
        val NONE = Padding(0.0, 0.0, 0.0, 0.0)
    }
}

/** A closed range of comparable values with value equality. */
data class ComparableRange<T : Comparable<T>>(override val start: T, override val endInclusive: T) : ClosedRange<T> {
    /**
     * Prints like a Kotlin range, e.g. 1..5.
     */
    override fun toString(): String = "$start..$endInclusive"
}

enum class Round { UP, DOWN, NEAREST }
