// Stand-in for the Mapbox Maps SDK (it draws nothing): the compass ornament.
package com.mapbox.maps.plugin.compass

import android.view.Gravity
import com.mapbox.maps.MapView
import com.mapbox.maps.plugin.OrnamentPlugin
import com.mapbox.maps.plugin.OrnamentSettings

class CompassSettings internal constructor() : OrnamentSettings(Gravity.TOP or Gravity.END, 4f) {
    var fadeWhenFacingNorth = true
}

class CompassPlugin internal constructor() : OrnamentPlugin<CompassSettings>(CompassSettings())

val MapView.compass: CompassPlugin get() = plugin("MAPBOX_COMPASS_PLUGIN_ID") { CompassPlugin() }
