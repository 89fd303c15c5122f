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
     * @param startTime time of the frame to display, or null to display nothing
     * @param endTime time of the frame to load while a frame change is pending
     * @param isTimeRange true while [endTime] is loaded apart from [startTime]
     * @param interval start time of falling back to last sequence while sync
     * @param interpolationTarget end time of falling back to last sequence while sync
     */
    fun bind(startTime: Instant?, endTime: Instant?, isTimeRange: Boolean, interval: Instant? = null, interpolationTarget: Instant? = null)

    /**
     * Switches layer to a new time sequence.
     * @param sequence time sequence
     */
    fun changeSequence(sequence: TimeSequence?)

    /**
     * Used to get update on loading state.
     */
    val isLoadingChanged: EventSource<Boolean>

    /**
     * Used to prefetch data for a certain time.
     * @param startTime starting point of animation
     * @param endTime end point of animation
     */
    fun prefetch(startTime: Instant?, endTime: Instant? = null)
}
