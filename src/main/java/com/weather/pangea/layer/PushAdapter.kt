package com.weather.pangea.layer

/**
 * Adapting interface for push layers.
 */
interface PushAdapter : LayerAdapter
