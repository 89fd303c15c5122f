package com.weather.pangea.layer

import com.weather.pangea.core.Activatable
import com.weather.pangea.core.EventSource
import com.weather.pangea.data.TimeSequence
import kotlinx.datetime.Instant

/**
 * Manages data sources for a single layer.
 */
internal interface LayerDataBinder : Activatable {

    /**
     * Used to update time boundaries of a given layer's data (frames).
     *
     * @param start start time of frames to update
     * @param end end time of frames to update
     * @param force force update time value
     * @param extraStart start time of falling back to last sequence while sync
     * @param extraEnd end time of falling back to last sequence while sync
     */
    fun bind(start: Instant, end: Instant, force: Boolean, extraStart: Instant? = null, extraEnd: Instant? = null)

    /**
     * Switches layer to a new time sequence.
     * @param sequence time sequence
     */
    fun changeSequence(sequence: TimeSequence)

    /**
     * Used to get update on loading state.
     */
    val isLoadingChanged: EventSource

    /**
     * Used to prefetch data for a certain time.
     * @param start starting point of animation
     * @param end end point of animation
     */
    fun prefetch(start: Instant, end: Instant? = null)
}
