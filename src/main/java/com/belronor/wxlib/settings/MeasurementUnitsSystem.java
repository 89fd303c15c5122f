package com.belronor.wxlib.settings;

/**
 * System of measurement units.
 */
public enum MeasurementUnitsSystem {
    ENGLISH, METRIC;

    /**
     * The system of that name, in any case, or null for null or an unknown name.
     */
    public static MeasurementUnitsSystem getMeasurementUnitsFromString(String name) {
        for (MeasurementUnitsSystem system : values()) {
            // So "english" and "ENGLISH" both give ENGLISH; callers must handle the null return.
            if (system.name().equalsIgnoreCase(name)) {
                return system;
            }
        }
        return null;
    }
}
