package com.belronor.android.weather.ui.fragment.mapfragments;

import com.weather.mapsdk.container.AnimatorInfo;

/** Receives each animation state that RasterLayerAnimDataCollectorClass collects. */
public interface OnRasterLayerFlowCallBack {
    /**
     * The state's source type tells which animator event produced it.
     */
    void valueCollected(AnimatorInfo animatorInfo);
}
