package com.weather.pangea.data

/** Where a [DataTile] stands in loading. */
enum class TileState {
    UNLOADED,
    LOADING,
    LOADED,
    /**
     * A load that did not succeed, kept apart from a tile never loaded.
     */
    FAILED
}
