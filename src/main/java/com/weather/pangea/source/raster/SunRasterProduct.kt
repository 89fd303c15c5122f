package com.weather.pangea.source.raster

import androidx.annotation.AnyThread
import com.weather.pangea.data.DataTimeInstant
import com.weather.pangea.data.TimeSequence
import com.weather.pangea.data.Validity
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/**
 * DTO decoded from a sunraster endpoint
 *
 * Time series for a product.
  property [maxZoom] Maximum zoom level available for this product.
  property [bb] Bounding box of the data.
  property [series] list of one or many "SunRasterTime".
 */
@AnyThread
@Serializable
internal class SunRasterProduct(
    internal val maxZoom: Int,
    internal val bb: SunRasterGeoBounds,
    internal val series: List<SunRasterTime>
) {
    /**
     * Calculates the TimeSequences of the series for a Validity, ordered by descending time.
     * Times without forecast times are grouped into a single sequence without a reference time.
     */
    internal fun calculateTimeSequences(validity: Validity): List<TimeSequence> {
        val independentRefs = mutableListOf<DataTimeInstant>()
        var timeSequences = mutableListOf<TimeSequence>()
        series.onEach {
            when (it.fts) {
                null -> {
                    // Each entry without forecast times gives one time with no reference, so they
                    // all share one sequence.
                    independentRefs.add(DataTimeInstant(Instant.fromEpochSeconds(it.ts), validity))
                }
                else -> {
                    val ref = Instant.fromEpochSeconds(it.ts)
                    // Forecast times are sorted newest first within each run, whatever order the
                    // source gives them in.
                    val dataTimes = it.fts
                        .map { ts -> DataTimeInstant(Instant.fromEpochSeconds(ts), validity, ref) }
                        .sortedDescending().toMutableList()
                    timeSequences.add(
                        TimeSequence(
                            ref,
                            dataTimes
                        )
                    )
                }
            }
        }
        // Entries without forecast times are used only when no entry has them; if both kinds
        // occur, the independent times are dropped.
        if (timeSequences.isEmpty()) {
            timeSequences = mutableListOf(
                TimeSequence(
                    null,
                    independentRefs.sortedDescending().toMutableList()
                )
            )
        } else if (timeSequences.size > 1) {
            // The order of the sequences follows the order of their reference times, so the newest
            // forecast run comes first.
            timeSequences.sortByDescending { it.runtime }
        }
        return timeSequences
    }

    companion object
}
