package com.belronor.wxlib.map.settings.rasterlayer;

/**
 * How a raster layer shows its data: one frame, or the frames in turn.
 */
public enum LayerDataDisplayMode {
    STATIC, ANIMATED
}
