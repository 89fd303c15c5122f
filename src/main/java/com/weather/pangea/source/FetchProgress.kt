package com.weather.pangea.source

import com.weather.pangea.core.Disposable

/**
 * Provides fetch result progress information.
 */
public interface FetchProgress<out T>: Disposable {
    /** Value used to identify this fetch request. */
    public val token: Any?

    /** The state of this fetch's progress: pending or completed. */
    public val isPending: Boolean get() = pending != 0

    /** Number of requests started as part of this fetch. */
    public val requested: Int

    /** Number of requests that have not yet completed. */
    public val pending: Int

    /** Number of requests that have completed. */
    public val completed: Int

    /** Number of requests that have failed. */
    public val failed: Int

    /** Number of requests that succeeded because the result was already in the cache. */
    public val cached: Int

    /** The last fetch result. */
    public val result: T
}
