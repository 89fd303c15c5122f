package com.belronor.wxlib.map.settings.measurementunits;

/**
 * The map's measurement units, and the sound codes of its operations.
 */
public interface WSIMapMeasurementUnitsSettings {

    SpeedUnit getCurrentSpeedUnits();

    void setCurrentSpeedUnits(SpeedUnit speedUnit);

    TemperatureUnit getCurrentTemperatureUnits();

    void setCurrentTemperatureUnits(TemperatureUnit temperatureUnit);

    /**
     * The sound code of the operation; setSoundDefault and setSoundUser each store one for an op.
     */
    String getSound(String opName);

    void setSoundDefault(String opName, String soundCode);

    void setSoundUser(String opName, String soundCode);

    void addOnMeasurementUnitsChangedListener(OnMeasurementUnitsChangedListener listener);

    void removeOnMeasurementUnitsChangedListener(OnMeasurementUnitsChangedListener listener);
}
