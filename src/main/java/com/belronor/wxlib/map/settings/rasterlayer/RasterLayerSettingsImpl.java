/*
 * Holds one raster layer's display settings as an immutable value: the layer, its time and data
 * display modes, and the layer's transparency read once at construction. equals and hashCode both
 * cover all four fields, so two instances built from equal inputs compare equal and can serve as
 * map keys.
 */
package com.belronor.wxlib.map.settings.rasterlayer;

/**
 * {@link RasterLayerSettings} default implementation.
 */
class RasterLayerSettingsImpl implements RasterLayerSettings {

    private final Layer mLayer;
    private final LayerDataDisplayMode mLayerDataDisplayMode;
    private final LayerTimeDisplayMode mLayerDataTimeDirection;
    /**
     * Transparency copied from the layer when this object is built, or -1 when the layer is null;
     * as a stored int it does not follow later changes to the layer.
     */
    private final int mTransparencyValue;

    RasterLayerSettingsImpl(final Layer layer,
                            final LayerTimeDisplayMode layerDataTimeDirection,
                            final LayerDataDisplayMode layerDataDisplayMode) {

        mLayer = layer;
        mTransparencyValue = layer == null ? -1 : layer.getTransparency().getTransparencyValue();
        mLayerDataTimeDirection = layerDataTimeDirection;
        mLayerDataDisplayMode = layerDataDisplayMode;
    }


    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Uses the usual 31-multiplier combination with null fields counted as 0; for example,
        // all-null fields with transparency -1 give 31*31*31*31 - 1 = 923520.
        result = prime * result + ((mLayer == null) ? 0 : mLayer.hashCode());
        result = prime * result + ((mLayerDataDisplayMode == null) ? 0 : mLayerDataDisplayMode.hashCode());
        result = prime * result + ((mLayerDataTimeDirection == null) ? 0 : mLayerDataTimeDirection.hashCode());
        result = prime * result + mTransparencyValue;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;

        // Comparing exact classes means an instance of a subclass never equals one of this class.
        if (obj == null || getClass() != obj.getClass())
            return false;

        RasterLayerSettingsImpl other = (RasterLayerSettingsImpl) obj;

        if (mLayer == null) {
            if (other.mLayer != null)
                return false;
        } else if (!mLayer.equals(other.mLayer))
            return false;

        // Both modes are compared by reference with !=, not with equals.
        if (mLayerDataDisplayMode != other.mLayerDataDisplayMode)
            return false;

        if (mLayerDataTimeDirection != other.mLayerDataTimeDirection)
            return false;

        return !(mTransparencyValue != other.mTransparencyValue);
    }

    @Override
    public String toString() {
        return RasterLayerSettingsImpl.class.getSimpleName() +
                " mLayer=" + mLayer +
                ", mLayerDataTimeDirection=" + mLayerDataTimeDirection +
                ", mLayerDataDisplayMode=" + mLayerDataDisplayMode;
    }

}
