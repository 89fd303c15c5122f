package com.weather.pangea.source.raster

import androidx.annotation.AnyThread
import kotlinx.serialization.Serializable

/**
 * DTO decoded from a sunraster endpoint
 *
 * Map where each key identifies a product and its value is its [SunRasterProduct] information.
 */
@AnyThread
@Serializable
internal class SunRasterSeries(
    internal val seriesInfo: Map<String, SunRasterProduct>
) {
    /**
     * The empty companion object gives a receiver for extension functions declared elsewhere.
     */
    companion object
}
