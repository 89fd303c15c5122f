package com.belronor.wxlib.map.settings.measurementunits;

/**
 * Temperature unit.
 */
public enum TemperatureUnit {
    F, C;

    /**
     * The unit of that name, in any case, or null for null or an unknown name.
     */
    public static TemperatureUnit fromName(String name) {
        for (TemperatureUnit unit : values()) {
            // Matches "c" as C; a null name never matches and yields null.
            if (unit.name().equalsIgnoreCase(name)) {
                return unit;
            }
        }
        return null;
    }
}
