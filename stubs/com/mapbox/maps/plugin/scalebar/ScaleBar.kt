// Stand-in for the Mapbox Maps SDK (it draws nothing): the scale bar ornament.
package com.mapbox.maps.plugin.scalebar

import android.view.Gravity
import com.mapbox.maps.MapView
import com.mapbox.maps.plugin.OrnamentPlugin
import com.mapbox.maps.plugin.OrnamentSettings

class ScaleBarSettings internal constructor() : OrnamentSettings(Gravity.TOP or Gravity.START, 4f) {
    var isMetricUnits = true
}

class ScaleBarPlugin internal constructor() : OrnamentPlugin<ScaleBarSettings>(ScaleBarSettings()) {
    var isMetricUnits: Boolean
        get() = settings.isMetricUnits
        set(value) { settings.isMetricUnits = value }
}

val MapView.scalebar: ScaleBarPlugin get() = plugin("MAPBOX_SCALEBAR_PLUGIN_ID") { ScaleBarPlugin() }
