// Stand-in for the Mapbox Maps SDK (it draws nothing): the location component's settings.
package com.mapbox.maps.plugin.locationcomponent.generated

import com.mapbox.maps.plugin.LocationPuck2D

class LocationComponentSettings private constructor() {
    class Builder internal constructor() {
        var showAccuracyRing = false
        var accuracyRingColor = 0x4D89CFF0
        var accuracyRingBorderColor = 0x4D89CFF0
        var pulsingEnabled = false
        var pulsingColor = 0xFF4A90E2.toInt()
        var slot: String? = null
        internal var puck = LocationPuck2D()

        fun setLocationPuck(locationPuck: LocationPuck2D) = apply { puck = locationPuck }
    }
}
