package com.weather.pangea.mapbox.internal

/** Makes the engine objects the map library draws with. */
internal interface MapboxFactory {
    fun createMapboxSettingsService(): MapboxSettingsService
    fun createCircleLayer(layerId: String, sourceId: String): CircleLayer
    fun createFillLayer(layerId: String, sourceId: String): FillLayer
    fun createFillExtrusionLayer(layerId: String, sourceId: String): FillExtrusionLayer
    fun createLineLayer(layerId: String, sourceId: String): LineLayer
    fun createSymbolLayer(layerId: String, sourceId: String): SymbolLayer
    fun createRasterLayer(layerId: String, sourceId: String): RasterLayer
}

/**
 * Read through a getter on each access. This property and androidMapboxFactory both return
 * RealMapboxFactory, so one object is seen through two interfaces.
 */
internal val mapboxFactory: MapboxFactory get() = RealMapboxFactory

internal val androidMapboxFactory: AndroidMapboxFactory get() = RealMapboxFactory
