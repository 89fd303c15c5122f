// Stand-in for the Mapbox Maps SDK (it draws nothing): the attribution ornament.
package com.mapbox.maps.plugin.attribution

import android.view.Gravity
import com.mapbox.maps.MapView
import com.mapbox.maps.plugin.OrnamentPlugin
import com.mapbox.maps.plugin.OrnamentSettings

class AttributionPlugin internal constructor() : OrnamentPlugin<OrnamentSettings>(OrnamentSettings(Gravity.BOTTOM or Gravity.START, 4f))

val MapView.attribution: AttributionPlugin get() = plugin("MAPBOX_ATTRIBUTION_PLUGIN_ID") { AttributionPlugin() }
