/*
 * Groups one runtime's data times, rejecting times with a different runtime or out of order, and
 * finds the times valid at, or closest to, an instant.
 */
package com.weather.pangea.data

import kotlinx.datetime.Instant

data class TimeSequence(
    val runtime: Instant?,
    val times: List<DataTime>,
) {
    init {
        if (times.isNotEmpty()) {
            require(times.all { it.runtime == runtime }) {
                "The runTimes in times, ${times.map { it.runtime }} do not match runTime, $runtime"
            }
        }

        require(times.isSorted()) {
            "The times, $times, are not sorted"
        }
    }

    /**
     * When two times have the same difference, the one before the query instant wins.
     */
    fun findClosest(time: Instant): DataTime? = findAllValid(time).minWithOrNull(
        compareBy({ it.difference(time) }, { if (it < time) 0 else 1 })
    )

    fun findAllValid(time: Instant): List<DataTime> = times.filter { it.validate(time) }
}

/**
 * Requires each time to be >= the next, so the order is non-increasing; empty and single-element
 * lists pass.
 */
private fun List<DataTime>.isSorted(): Boolean = asSequence().zipWithNext { previous, next -> previous >= next }.all { it }
