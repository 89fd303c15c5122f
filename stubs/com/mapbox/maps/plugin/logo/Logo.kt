// Stand-in for the Mapbox Maps SDK (it draws nothing): the logo ornament.
package com.mapbox.maps.plugin.logo

import android.view.Gravity
import com.mapbox.maps.MapView
import com.mapbox.maps.plugin.OrnamentPlugin
import com.mapbox.maps.plugin.OrnamentSettings

class LogoPlugin internal constructor() : OrnamentPlugin<OrnamentSettings>(OrnamentSettings(Gravity.BOTTOM or Gravity.START, 4f))

val MapView.logo: LogoPlugin get() = plugin("MAPBOX_LOGO_PLUGIN_ID") { LogoPlugin() }
