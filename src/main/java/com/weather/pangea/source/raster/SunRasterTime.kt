/*
 * Serializable time record: one ts value with an optional array of fts values.
 */
package com.weather.pangea.source.raster

import androidx.annotation.AnyThread
import kotlinx.serialization.Serializable

@AnyThread
@Serializable
internal class SunRasterTime(
    internal val ts: Long,
    internal val fts: LongArray? = null
)
