package com.weather.pangea.data

private val defaultFilter: (List<DataTime>) -> List<DataTime> = { it }

/**
 * Keeps a source's time sequences (newest runtime first), with the times that [filter] picks, the
 * newest time of each stretched by [latestValidity] and the oldest by [earliestValidity]. With
 * [slidingSequence] the current sequence follows the newest runtime; otherwise it stays on the
 * runtime in use while that runtime is offered.
 */
class SimpleSlidingTemporal(
    private val slidingSequence: Boolean,
    override var validity: Validity,
    private val earliestValidity: Validity?,
    private val latestValidity: Validity?,
) : Temporal {
    private var unfilteredSequences: List<TimeSequence> = emptyList()
    private var timeFilter: (List<DataTime>) -> List<DataTime> = defaultFilter

    override var sequences: List<TimeSequence> = emptyList()
        private set

    override var currentSequence: TimeSequence? = null

    var filter: (List<DataTime>) -> List<DataTime>
        get() = timeFilter
        @JvmName("changeFilter") set(value) {
            updateFilter(value)
        }

    override fun setFilter(value: (List<DataTime>) -> List<DataTime>) {
        updateFilter(value)
    }

    /** Returns true when the sequences or the current sequence changed. */
    fun updateFilter(value: (List<DataTime>) -> List<DataTime>): Boolean {
        timeFilter = value
        return refresh()
    }

    /** Returns true when the sequences or the current sequence changed. */
    fun updateSequences(list: List<TimeSequence>): Boolean {
        unfilteredSequences = list
        return refresh()
    }

    /** Drops the sequences: a completed source offers no times. */
    fun complete() {
        updateSequences(emptyList())
    }

    private fun refresh(): Boolean {
        val filtered = filterDataTimes(
            unfilteredSequences,
            timeFilter,
            backward = earliestValidity,
            forward = latestValidity
        )
        val current = when {
            slidingSequence -> filtered.firstOrNull()
            else -> filtered.find { it.runtime == currentSequence?.runtime } ?: filtered.firstOrNull()
        }
        val changed = filtered != sequences || current != currentSequence
        sequences = filtered
        currentSequence = current
        return changed
    }
}

internal fun filterDataTimes(
    list: List<TimeSequence>,
    filter: (List<DataTime>) -> List<DataTime>,
    backward: Validity?,
    forward: Validity?,
): List<TimeSequence> =
    list.map {
        val sequence = filter(it.times)

        it.copy(
            times = sequence.mapIndexed { index, time ->
                when {
                    // A lone time is both first and last, so it takes the wider of the two
                    // validities on each side.
                    sequence.size == 1 -> merge(backward, forward)?.let { copy(time, it) } ?: time
                    // Times are sorted newest first, so index 0 is the latest and only needs to
                    // stretch forward.
                    index == 0 && forward != null -> copy(time, forward)
                    // The last entry is the oldest, so it stretches backward.
                    index == sequence.lastIndex && backward != null -> copy(time, backward)
                    else -> time
                }
            }
        )
    }

private fun merge(first: Validity?, second: Validity?): Validity? = when {
    // A null side leaves the other one unchanged; two nulls yield null and the time keeps its own
    // validity.
    first == null -> second
    second == null -> first
    else -> Validity(maxOf(first.forward, second.forward), maxOf(first.backward, second.backward))
}

private fun copy(time: DataTime, validity: Validity) = when (time) {
    is DataTimeInstant -> when {
        // An unchanged validity returns the same instance instead of allocating a copy.
        time.validity == validity -> time
        else -> DataTimeInstant(time.instant, validity, time.runtime, time.iteration)
    }

    is DataTimeRange -> when {
        time.validity == validity -> time
        else -> DataTimeRange(time.range, validity, time.runtime, time.iteration)
    }
}
