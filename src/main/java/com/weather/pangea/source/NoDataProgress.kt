/*
 * Progress for a fetch that needed no tiles. Every count is zero, disposing does nothing, and
 * result never changes.
 */
package com.weather.pangea.source

import com.weather.pangea.core.Disposable
import com.weather.pangea.core.EmptyDisposable
import com.weather.pangea.data.DataTime
import com.weather.pangea.time.currentTime

import kotlinx.datetime.Instant

internal class NoDataProgress<T>(
    override val token: Any,
    override val result: T,
    private val dataTime: DataTime?,
) : FetchProgress<T>, Disposable by EmptyDisposable {
    private val fetchTime: Instant = currentTime
    /**
     * All counts are constant zeros, so completed always equals requested.
     */
    override val cached: Int get() = 0
    override val completed: Int get() = 0
    override val requested: Int get() = 0
    override val pending: Int get() = 0
    override val failed: Int get() = 0
}
