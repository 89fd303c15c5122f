package com.belronor.wxlib.map.settings.rasterlayer;

/**
 * Read-only settings of a raster layer: the layer, its time and data display modes, and its
 * transparency.
 */
public interface RasterLayerSettings {
}
