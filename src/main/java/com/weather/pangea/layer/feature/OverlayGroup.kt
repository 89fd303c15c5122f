package com.weather.pangea.layer.feature

import com.weather.pangea.core.Disposable
import com.weather.pangea.core.merge
import com.weather.pangea.overlay.Overlay

/**
 * The overlays styled from one feature or cluster, with the subscription that hands each change
 * of them to [onChanged].
 */
internal class OverlayGroup(val overlays: List<Overlay>, onChanged: (Overlay) -> Unit) {
    /**
     * One subscription covers all the overlays, so disposing it ends the change callbacks of the
     * whole group.
     */
    val updateDisposable: Disposable = merge(*overlays.map { it.changed }.toTypedArray()).subscribe(onChanged)
}
