/*
 * Maps a requested zoom to the nearest key zoom level at or below it. Key levels come from the
 * policy override, else the sorted policy from changePolicy, else every level of the range
 * override, and are then clipped to that range; the effective range spans the first to last key
 * level.
 */
package com.weather.pangea.source

internal class PyramidPolicy(
    private val policyOverride: List<Int>? = null,
    private val zoomRangeOverride: IntRange? = null
) {
    private var policy: List<Int>? = null
    private var keyZoomLevels: List<Int> = calculateKeyZoomLevels()

    /**
     * Declared after keyZoomLevels because it reads them during construction.
     */
    internal var zoomRange = calculateEffectiveZoomRange()
        private set

    internal fun changePolicy(newPolicy: List<Int>): Boolean {
        policy = newPolicy.sorted()
        return updateEffective()
    }

    private fun updateEffective(): Boolean {
        val oldKeyZoomLevels = keyZoomLevels
        val oldEffectiveZoomRange = zoomRange
        keyZoomLevels = calculateKeyZoomLevels()
        zoomRange = calculateEffectiveZoomRange()
        // True when the key levels or the range changed.
        return oldKeyZoomLevels != keyZoomLevels || oldEffectiveZoomRange != zoomRange
    }

    private fun calculateKeyZoomLevels(): List<Int> {
        val possibleKeyZoomLevels = policyOverride ?: policy ?: zoomRangeOverride?.toList() ?: listOf()
        return if (zoomRangeOverride != null) possibleKeyZoomLevels.filter { it in zoomRangeOverride } else possibleKeyZoomLevels
    }

    private fun calculateEffectiveZoomRange(): IntRange =
        if (keyZoomLevels.isEmpty()) EMPTY_ZOOM_RANGE else keyZoomLevels.first()..keyZoomLevels.last()

    /**
     * With key levels 2, 5, 8: zoom 6 gives 5, zoom 9 gives 8, zoom 1 gives null.
     */
    internal fun calculateEffectiveZoomLevel(zoom: Int): Int? =
        if (zoom < zoomRange.first || zoomRange == EMPTY_ZOOM_RANGE)
            null
        else
            keyZoomLevels.findLast { it <= zoom }

    private companion object {
        private val EMPTY_ZOOM_RANGE = -1..-1
    }
}
