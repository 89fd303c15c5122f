package com.weather.pangea.data

import com.weather.pangea.core.Size
import com.weather.pangea.core.Tile
import com.weather.pangea.geography.TileScheme

/**
 * A data descriptor for a tile in a layer. The [data] is defined as an arbitrary object, and its
 * state as a [TileState] value. The [time] represents weather-specific information for where this
 * tile lies within the temporal domain.
 */
class DataTile<T>(
    x: Int,
    y: Int,
    z: Int,
    size: Size = Tile.SIZE_256,
    val time: DataTime? = null,
    val data: T? = null,
    state: TileState = TileState.UNLOADED,
    val scheme: TileScheme = TileScheme.WMTS
) : Tile(x, y, z, size) {
    /**
     * Attached data always forces LOADED, overriding whatever state was passed.
     */
    val state: TileState = if (data != null) TileState.LOADED else state

    /**
     * Each level up halves x and y; e.g. (x=5, y=3, z=2) has parent (2, 1, 1). Data and state are
     * dropped, so the parent starts UNLOADED.
     */
    override val parent: DataTile<T>? get() = when(z) {
        0 -> null // Top-level tile has no parent
        else -> DataTile(x ushr 1, y ushr 1, z - 1, size, time, scheme = scheme)
    }

    /**
     * Shifts by the level difference; e.g. (x=13, y=6, z=4) at z=1 gives (1, 0, 1).
     */
    override fun findAncestor(z: Int): DataTile<T> {
        require(z >= 0) { "z, $z, is negative" }
        require(z < this.z) { "z, $z, must be less than ${this.z}" }
        val shift = this.z - z
        return DataTile(x ushr shift, y ushr shift, this.z - shift, size, time, scheme = scheme)
    }

    /**
     * Once LOADED the tile is returned unchanged, so later state or data changes are ignored.
     */
    fun changeState(newState: TileState, newData: T? = null): DataTile<T> = when(state) {
        TileState.LOADED -> this // State must never be regressed
        else -> DataTile(x, y, z, size, time, newData, newState, scheme)
    }

    @Suppress("unused")
    fun changeData(newData: T): DataTile<T> {
        return DataTile(x, y, z, size, time, newData, TileState.LOADED, scheme)
    }

    /** Creates a new tile with a different scheme, adjusting the y accordingly. */
    fun changeScheme(newScheme: TileScheme): DataTile<T> = when (newScheme) {
        // The y axis flips only when exactly one of the two schemes is TMS.
        scheme -> this
        else -> DataTile(
            x,
            if ((scheme == TileScheme.TMS) xor (newScheme == TileScheme.TMS)) invertY() else y,
            z,
            size,
            time,
            data,
            state,
            newScheme
        )
    }

    /**
     * Data and state are left out, so the same tile in any loading state compares equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false
        if (!super.equals(other)) return false
        other as DataTile<*>
        if (time != other.time) return false
        if (scheme != other.scheme) return false
        return true
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + (time?.hashCode() ?: 0)
        result = 31 * result + scheme.hashCode()
        return result
    }

    override fun toString(): String =
        "DataTile(z=$z, x=$x, y=$y, size=$size, time=$time, data=$data, state=$state, scheme=$scheme)"
}
