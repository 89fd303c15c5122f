package com.belronor.wxlib.map.settings.rasterlayer;

/**
 * Which way in time a raster layer's data goes from now.
 */
public enum LayerTimeDisplayMode {
    PAST, FUTURE
}
