package com.weather.mapsdk.layers

import com.weather.mapsdk.models.radar.LocalRadarData

/**
 * The sites of a local radar layer; each site added is handed to [onChanged] with state true.
 */
internal class ObservableRadarList(
    private val onChanged: (radar: LocalRadarData, state: Boolean) -> Unit
) : ArrayList<LocalRadarData>() {

    /**
     * Only add(element) notifies, after the site is in the list; addAll, add(index, element) and
     * set do not.
     */
    override fun add(element: LocalRadarData): Boolean =
        super.add(element).also { onChanged(element, true) }
}
