package com.weather.pangea.layer.raster

import com.weather.pangea.layer.LayerAdapter

/** The engine side of a [RasterLayer]. */
interface RasterAdapter : LayerAdapter {
    /**
     * Hands [listener] each failure of the adapter's requests as a token, and null once they
     * succeed again.
     */
    fun attachFailureListener(listener: (Any?) -> Unit)
}
