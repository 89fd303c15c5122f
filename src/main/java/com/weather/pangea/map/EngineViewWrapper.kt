package com.weather.pangea.map

import android.os.Bundle
import android.view.View

/** The view of a map engine, with the host lifecycle callbacks that [MapView] hands on to it. */
interface EngineViewWrapper {
    val view: View
    /**
     * A null bundle means there is no saved state to restore.
     */
    fun onCreate(savedInstanceState: Bundle?)
    fun onStart()
    fun onResume()
    fun onPause()
    fun onStop()
    fun onDestroy()
}
