package com.weather.pangea.core

/**
 * A map tile at column [x], row [y] and zoom level [z]; each level up halves x and y.
 */
open class Tile(val x: Int, val y: Int, val z: Int, val size: Size = SIZE_256) {

    /**
     * Example: tile (x 5, y 3, z 2) has parent (2, 1, z 1).
     */
    open val parent: Tile? get() = if (z == 0) null else Tile(x ushr 1, y ushr 1, z - 1, size)

    open fun findAncestor(z: Int): Tile {
        require(z >= 0) { "z, $z, is negative" }
        require(z < this.z) { "z, $z, must be less than ${this.z}" }
        // Example: going from z 5 to z 2 gives shift 3, which maps x 13 to 1.
        val shift = this.z - z
        return Tile(x ushr shift, y ushr shift, z, size)
    }

    /** The row counted from the other edge, as the other tile scheme numbers it. */
    fun invertY(): Int = (1 shl z) - 1 - y

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Classes are compared exactly, so a subclass instance never equals a plain Tile.
        if (other == null || javaClass != other.javaClass) return false
        other as Tile
        return x == other.x && y == other.y && z == other.z && size == other.size
    }

    override fun hashCode(): Int = ((x * 31 + y) * 31 + z) * 31 + size.hashCode()

    override fun toString(): String = "Tile(z=$z, x=$x, y=$y, size=$size)"

    companion object {
        val SIZE_256 = Size(256.0, 256.0)
        val SIZE_512 = Size(512.0, 512.0)
    }
}
