package com.weather.pangea.source

import com.weather.pangea.data.DataTile
import com.weather.pangea.data.TileState

/**
 * Gathers the tiles a fetch shows: [add] for a cache hit, [addPlaceholder] for a miss (with the
 * nearest cached ancestor, if any) and [addFetched] when its load ends; [build] lists them.
 */
internal interface TileResultBuilder<T> {
    fun add(tile: DataTile<T>)
    fun addPlaceholder(requested: DataTile<T>, placeholder: DataTile<T>?)
    fun addFetched(requested: DataTile<T>, loaded: DataTile<T>)
    fun build(): List<DataTile<T>>
}

/** A preload only warms the cache, so it shows nothing. */
internal class PreloadTileResultBuilder<T> : TileResultBuilder<T> {
    override fun add(tile: DataTile<T>) = Unit
    override fun addPlaceholder(requested: DataTile<T>, placeholder: DataTile<T>?) = Unit
    override fun addFetched(requested: DataTile<T>, loaded: DataTile<T>) = Unit
    override fun build(): List<DataTile<T>> = emptyList()
}

/**
 * One slot per requested tile, in request order, showing the cached or loaded tile; a tile still
 * loading, or failed, shows nothing.
 */
internal open class NonBlendingTileResultBuilder<T>(size: Int) : TileResultBuilder<T> {
    /**
     * Insertion order keeps the request order. Keys are the requested tiles, values what each one
     * shows.
     */
    protected val slots = LinkedHashMap<DataTile<T>, DataTile<T>?>(size)

    override fun add(tile: DataTile<T>) {
        // On a cache hit, the requested tile is its own slot value.
        slots[tile] = tile
    }

    override fun addPlaceholder(requested: DataTile<T>, placeholder: DataTile<T>?) {
        // A load that ended before its miss was recorded keeps its tile.
        slots.putIfAbsent(requested, null)
    }

    override fun addFetched(requested: DataTile<T>, loaded: DataTile<T>) {
        // A failed load leaves any placeholder in place. A successful load always replaces it.
        if (loaded.state == TileState.LOADED) slots[requested] = loaded else slots.putIfAbsent(requested, null)
    }

    /**
     * Empty slots are dropped, and a tile shown by several slots is listed once. For example, four
     * requests where two share ancestor A, one loaded B and one still waits with no placeholder
     * give [A, B].
     */
    override fun build(): List<DataTile<T>> = slots.values.filterNotNull().distinct()
}

/**
 * As [NonBlendingTileResultBuilder], but a tile still loading, or failed, shows its cached
 * ancestor, listed once however many tiles share it.
 */
internal class BlendingTileResultBuilder<T>(size: Int) : NonBlendingTileResultBuilder<T>(size) {
    override fun addPlaceholder(requested: DataTile<T>, placeholder: DataTile<T>?) {
        // putIfAbsent also fills a slot that holds null. A failed load recorded before its miss
        // therefore still shows the placeholder.
        slots.putIfAbsent(requested, placeholder)
    }
}
