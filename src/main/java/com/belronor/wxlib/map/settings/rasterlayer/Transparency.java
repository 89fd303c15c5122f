package com.belronor.wxlib.map.settings.rasterlayer;

/**
 * A layer's transparency, in percent.
 */
public final class Transparency {

    private final int mTransparencyValue;

    public Transparency(int transparencyValue) {
        // Stored as given, so callers keep it within 0 to 100 percent.
        mTransparencyValue = transparencyValue;
    }

    public int getTransparencyValue() {
        return mTransparencyValue;
    }
}
