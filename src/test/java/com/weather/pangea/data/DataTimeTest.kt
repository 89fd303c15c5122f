package com.weather.pangea.data

import com.weather.pangea.core.ComparableRange
import com.weather.pangea.time.TimeSpan
import kotlinx.datetime.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class DataTimeTest {
    /**
     * Fixed-date UTC instants, for example at(11, 30) is 11:30.
     */
    private fun at(hour: Int, minute: Int = 0) = Instant.parse("2024-05-01T%02d:%02d:00Z".format(hour, minute))
    private val hour = TimeSpan(hours = 1)
    /**
     * The first span is how long a time stays valid after itself, and the second is how long
     * before.
     */
    private val forwardHour = Validity(hour, TimeSpan.ZERO)

    private fun sequence(runtime: Int, vararg hours: Int) =
        TimeSequence(at(runtime), hours.map { DataTimeInstant(at(it), forwardHour, at(runtime)) })

    @Test
    fun dataTimesAreValidWithinTheirValidity() {
        // For 12:00 with one hour after and 30 minutes before, the range is 11:30 to 13:00 with
        // both ends included.
        val instant = DataTimeInstant(at(12), Validity(hour, TimeSpan(minutes = 30)))
        assertEquals(ComparableRange(at(11, 30), at(13)), instant.validRange)
        assertTrue(instant.validate(at(13)))
        assertFalse(instant.validate(at(13, 1)))
        assertTrue(instant < at(13))

        val range = DataTimeRange(ComparableRange(at(12), at(13)), Validity.EXACT)
        // A range compares equal to any instant inside it, and the difference is the distance to
        // the nearest end.
        assertTrue(range.compareTo(at(12, 30)) == 0)
        assertTrue(range > at(11))
        assertEquals(TimeSpan.ZERO, range.difference(at(12, 30)))
        assertEquals(TimeSpan(minutes = 30), range.difference(at(13, 30)))
    }

    @Test
    fun sequenceFindsValidAndClosestTimes() {
        val times = sequence(9, 12, 11, 10)
        // Times are newest first. At 11:00, both 11:00 and 10:00 are valid because 10:00 is valid
        // up to and including 11:00.
        assertEquals(listOf(at(11), at(10)), times.findAllValid(at(11)).map { (it as DataTimeInstant).instant })
        assertEquals(at(11), (times.findClosest(at(11, 20)) as DataTimeInstant).instant)
        // Only valid times are candidates, so 9:00 gets null though 10:00 is an hour away.
        assertNull(times.findClosest(at(9)))
        // Two times equally close: the earlier one wins.
        val both = TimeSequence(null, listOf(DataTimeInstant(at(12), Validity.INFINITE), DataTimeInstant(at(11), Validity.INFINITE)))
        assertEquals(at(11), (both.findClosest(at(11, 30)) as DataTimeInstant).instant)
    }

    @Test(expected = IllegalArgumentException::class)
    fun sequenceRejectsUnsortedTimes() {
        // Times must be ordered newest first.
        sequence(9, 10, 11)
    }

    @Test(expected = IllegalArgumentException::class)
    fun sequenceRejectsTimesOfAnotherRuntime() {
        // Every time must carry the sequence's runtime.
        TimeSequence(at(8), sequence(9, 10).times)
    }

    @Test
    fun slidingTemporalFollowsTheNewestRunAndFilters() {
        val latest = Validity(TimeSpan.INFINITE, TimeSpan.ZERO)
        val earliest = Validity(TimeSpan.ZERO, TimeSpan(hours = 2))
        val temporal = SimpleSlidingTemporal(true, forwardHour, earliest, latest)
        // Returns true only when the sequences change, so repeating the same list returns false.
        assertTrue(temporal.updateSequences(listOf(sequence(9, 12, 11, 10), sequence(6, 9))))
        assertFalse(temporal.updateSequences(listOf(sequence(9, 12, 11, 10), sequence(6, 9))))
        // A sliding temporal follows the newest runtime.
        assertEquals(at(9), temporal.currentSequence?.runtime)
        // The newest time is stretched forward, the oldest backward, and a lone time both ways.
        val times = temporal.currentSequence!!.times
        assertEquals(latest, times.first().validity)
        assertEquals(forwardHour, times[1].validity)
        assertEquals(earliest, times.last().validity)
        assertEquals(Validity(TimeSpan.INFINITE, TimeSpan(hours = 2)), temporal.sequences[1].times.single().validity)

        // After filtering, the new oldest time, 11:00, takes over the earliest validity.
        assertTrue(temporal.updateFilter { times -> times.filter { it > at(10) } })
        assertEquals(listOf(at(12), at(11)), temporal.currentSequence!!.times.map { (it as DataTimeInstant).instant })
        assertEquals(earliest, temporal.currentSequence!!.times.last().validity)
        assertFalse(temporal.updateFilter { times -> times.filter { it > at(10) } })

        assertTrue(temporal.updateSequences(listOf(sequence(10, 13), sequence(9, 12, 11, 10))))
        assertEquals(at(10), temporal.currentSequence?.runtime)
        // Completing clears both the sequences and the current one.
        temporal.complete()
        assertEquals(emptyList<TimeSequence>(), temporal.sequences)
        assertNull(temporal.currentSequence)
    }

    @Test
    fun fixedTemporalKeepsTheChosenRun() {
        val temporal = SimpleSlidingTemporal(false, forwardHour, null, null)
        temporal.updateSequences(listOf(sequence(9, 12), sequence(6, 9)))
        assertEquals(at(9), temporal.currentSequence?.runtime)
        // When not sliding, the chosen runtime is kept across updates and matched by runtime
        // rather than by equal times.
        temporal.currentSequence = temporal.sequences[1]
        assertTrue(temporal.updateSequences(listOf(sequence(10, 13), sequence(9, 12), sequence(6, 9, 8))))
        assertEquals(sequence(6, 9, 8), temporal.currentSequence)
        // If the chosen runtime disappears, the newest one is used.
        temporal.updateSequences(listOf(sequence(10, 13)))
        assertEquals(at(10), temporal.currentSequence?.runtime)
    }
}
