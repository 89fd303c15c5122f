/*
 * Provides RealMapboxFactory as the MapboxFactory, which builds Android settings services.
 */
package com.weather.pangea.mapbox.internal

internal object RealMapboxFactory : AndroidMapboxFactory {
    /**
     * Each call returns a new AndroidMapboxSettingsService.
     */
    override fun createMapboxSettingsService(): MapboxSettingsService =
        AndroidMapboxSettingsService()
}

/**
 * Always returns the same RealMapboxFactory object.
 */
internal fun getMapboxFactory(): MapboxFactory = RealMapboxFactory
