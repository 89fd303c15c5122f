package com.belronor.wxlib.map.settings.measurementunits;

/**
 * Told when a measurement unit changes, and once with both units when registered.
 */
public interface OnMeasurementUnitsChangedListener {

    /**
     * Each unit has its own call, so a change of one leaves the other untouched.
     */
    void onSpeedUnitChanged(SpeedUnit speedUnit);

    void onTemperatureUnitChanged(TemperatureUnit temperatureUnit);
}
