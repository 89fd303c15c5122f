package com.belronor.wxlib.map.settings.measurementunits;

/**
 * Wind speed unit.
 */
public enum SpeedUnit {
    MPH, KPH;

    /**
     * The unit of that name, in any case, or null for null or an unknown name.
     */
    public static SpeedUnit fromName(String name) {
        for (SpeedUnit unit : values()) {
            // equalsIgnoreCase is false for null, so a null name falls through to null.
            if (unit.name().equalsIgnoreCase(name)) {
                return unit;
            }
        }
        return null;
    }
}
