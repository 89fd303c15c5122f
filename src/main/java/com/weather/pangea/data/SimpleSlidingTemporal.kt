package com.weather.pangea.data

private val defaultFilter: (List<DataTime>) -> List<DataTime> = { it }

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
