package com.belronor.wxlib.map.settings.rasterlayer;

/**
 * A raster layer, known by its id, with its transparency.
 */
public final class Layer {

    private final String mLayerId;
    private final Transparency mTransparency;

    public Layer(String layerId, Transparency transparency) {
        mLayerId = layerId;
        mTransparency = transparency;
    }

    public Transparency getTransparency() {
        return mTransparency;
    }

    @Override
    public boolean equals(Object obj) {
        // Equality and hash use the id only, so layers of one id but different transparency are
        // equal in sets and maps.
        return obj instanceof Layer && mLayerId.equals(((Layer) obj).mLayerId);
    }

    @Override
    public int hashCode() {
        return mLayerId.hashCode();
    }

    @Override
    public String toString() {
        return mLayerId;
    }
}
