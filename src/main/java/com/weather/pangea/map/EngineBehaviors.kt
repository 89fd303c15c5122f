package com.weather.pangea.map

/** The gesture switches of a map engine, driven by [SimpleMapBehaviors]. */
interface EngineBehaviors {
    /**
     * Each setter switches one gesture; true allows it.
     */
    fun setEngineDraggingEnabled(enabled: Boolean)
    fun setEngineZoomingEnabled(enabled: Boolean)
    fun setEngineTiltingEnabled(enabled: Boolean)
    fun setEngineRotatingEnabled(enabled: Boolean)
}
