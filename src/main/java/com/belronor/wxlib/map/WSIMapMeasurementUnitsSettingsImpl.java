/*
 * Stores the map's speed and temperature units and per-operation sound codes in SharedPreferences.
 * The defaults come from a "Units" XML element that the inner android.sax parser reads. A value
 * the user has stored always takes precedence over these defaults, and the defaults stay null
 * until the parser has run. Listeners sit in an insertion-ordered set that is locked on itself.
 * Each listener gets both current units when it registers, and the matching callback whenever
 * either unit is set.
 */
package com.belronor.wxlib.map;

import android.content.Context;
import android.content.SharedPreferences;
import android.sax.Element;
import android.sax.TextElementListener;

import com.belronor.wxlib.map.settings.WSIMapSettingsHolder;
import com.belronor.wxlib.map.settings.measurementunits.OnMeasurementUnitsChangedListener;
import com.belronor.wxlib.map.settings.measurementunits.SpeedUnit;
import com.belronor.wxlib.map.settings.measurementunits.TemperatureUnit;
import com.belronor.wxlib.map.settings.measurementunits.WSIMapMeasurementUnitsSettings;
import com.belronor.wxlib.settings.MeasurementUnitsSystem;
import com.belronor.wxlib.utils.mapsdk.utils.ObjUtils;

import java.util.LinkedHashSet;
import java.util.Set;

import org.xml.sax.Attributes;

class WSIMapMeasurementUnitsSettingsImpl extends AbstractWSIMapSettingsImpl implements
        WSIMapMeasurementUnitsSettings {

    private final String mTemperatureUnitKey = "temperature_units";
    private final String mSpeedUnitKey = "wind_speed_units";

    /**
     * LinkedHashSet calls listeners back in registration order and ignores a listener that is
     * already present. Every access is synchronized on the set itself.
     */
    private final Set<OnMeasurementUnitsChangedListener> mOnMeasurementUnitsChangedListeners =
            new LinkedHashSet<>();

    /**
     * Null until the parser sees WindUnit or MeasurementUnits, and passed to getPref as a null
     * default in that case.
     */
    private SpeedUnit mDefaultSpeedUnit;
    private TemperatureUnit mDefaultTemperatureUnit;

    /**
     * Parser for settings in the AbstractWSIMapSettingsImpl hierarchy
     *
     */
    private class WSIMapMeasurementUnitsSettingsParserImpl extends AbstractWSISettingsParser {

        @Override
        protected void initSettingsElement(Element metricsElement) {
            initUnits(metricsElement);
        }

        @Override
        protected String getTargetElementName() {
            return "Units";
        }

        /**
         * Each end callback overwrites the shared defaults, so whichever element closes last wins.
         * For example, TemperatureUnit C followed by MeasurementUnits ENGLISH gives F and MPH.
         */
        private void initUnits(final Element element) {
            element.getChild("TemperatureUnit").setTextElementListener(
                    new TextElementListener() {
                        @Override
                        public void start(Attributes attributes) {
                        }

                        @Override
                        public void end(String body) {
                            mDefaultTemperatureUnit = TemperatureUnit.fromName(body);
                        }
                    });
            element.getChild("WindUnit").setTextElementListener(
                    new TextElementListener() {
                        @Override
                        public void start(Attributes attributes) {
                        }

                        @Override
                        public void end(String body) {
                            mDefaultSpeedUnit = SpeedUnit.fromName(body);
                        }
                    });
            element.getChild("MeasurementUnits").setTextElementListener(
                    new TextElementListener() {
                        @Override
                        public void start(Attributes attributes) {
                        }

                        @Override
                        public void end(String body) {
                            final MeasurementUnitsSystem measurementUnits =
                                    MeasurementUnitsSystem.getMeasurementUnitsFromString(body);
                            // Any system other than ENGLISH, including one that is not recognised,
                            // gives C and KPH.
                            if (MeasurementUnitsSystem.ENGLISH.equals(measurementUnits)) {
                                mDefaultTemperatureUnit = TemperatureUnit.F;
                                mDefaultSpeedUnit = SpeedUnit.MPH;
                            } else {
                                mDefaultTemperatureUnit = TemperatureUnit.C;
                                mDefaultSpeedUnit = SpeedUnit.KPH;
                            }
                        }
                    });
        }
    }

    WSIMapMeasurementUnitsSettingsImpl(Context context, WSIMapSettingsHolder holder,
                                       SharedPreferences prefs) {
        super(context, holder, prefs);
    }

    @Override
    public SpeedUnit getCurrentSpeedUnits() {
        // A stored preference wins; otherwise the parsed default's name is used. fromName then
        // turns the chosen string back into a unit.
        final String defaultName = mDefaultSpeedUnit != null ? mDefaultSpeedUnit.name() : null;
        return SpeedUnit.fromName(
                ObjUtils.getPref(mPrefs, mSpeedUnitKey, defaultName));
    }

    @Override
    public void setCurrentSpeedUnits(SpeedUnit speedUnit) {
        // apply() updates the in-memory preferences at once, so getCurrentSpeedUnits in the loop
        // already reads the new value. speedUnit must not be null, because name() is called on it.
        mPrefs.edit().putString(mSpeedUnitKey, speedUnit.name()).apply();
        synchronized (mOnMeasurementUnitsChangedListeners) {
            for (OnMeasurementUnitsChangedListener listener : mOnMeasurementUnitsChangedListeners) {
                // The unit is read back from preferences rather than taken from the argument, so
                // every listener gets the same resolved value the getter returns.
                listener.onSpeedUnitChanged(getCurrentSpeedUnits());
            }
        }
    }

    @Override
    public TemperatureUnit getCurrentTemperatureUnits() {
        final String defaultName = mDefaultTemperatureUnit != null ? mDefaultTemperatureUnit.name() : null;
        return TemperatureUnit.fromName(
                ObjUtils.getPref(mPrefs, mTemperatureUnitKey, defaultName));
    }

    @Override
    public void setCurrentTemperatureUnits(TemperatureUnit temperatureUnit) {
        mPrefs.edit().putString(mTemperatureUnitKey, temperatureUnit.name()).apply();
        synchronized (mOnMeasurementUnitsChangedListeners) {
            for (OnMeasurementUnitsChangedListener listener : mOnMeasurementUnitsChangedListeners) {
                listener.onTemperatureUnitChanged(getCurrentTemperatureUnits());
            }
        }
    }
    @Override
    public String getSound(String opName) {
        // The lookup goes from the user key to the default key and then to ".announce". For opName
        // "X" it tries "SoundX", then "SoundDefX". The inner default lookup runs on every call.
        return ObjUtils.getPref(mPrefs, "Sound" + opName,
                ObjUtils.getPref(mPrefs, "SoundDef" + opName, ".announce"));
    }

    @Override
    public void setSoundDefault(String opName, String soundCode) {
        // The default key is separate from the user key, so setting a default never overrides a
        // sound the user chose.
        mPrefs.edit().putString("SoundDef" + opName, soundCode).apply();
    }

    @Override
    public void setSoundUser(String opName, String soundCode) {
        mPrefs.edit().putString("Sound" + opName, soundCode).apply();
    }

    @Override
    public void addOnMeasurementUnitsChangedListener(OnMeasurementUnitsChangedListener listener) {
        synchronized (mOnMeasurementUnitsChangedListeners) {
            // add returns false for a listener that is already registered, so only a new listener
            // gets the two initial callbacks with the current units.
            if (mOnMeasurementUnitsChangedListeners.add(listener)) {
                listener.onSpeedUnitChanged(getCurrentSpeedUnits());
                listener.onTemperatureUnitChanged(getCurrentTemperatureUnits());
            }
        }
    }

    @Override
    public void removeOnMeasurementUnitsChangedListener(OnMeasurementUnitsChangedListener listener) {
        synchronized (mOnMeasurementUnitsChangedListeners) {
            mOnMeasurementUnitsChangedListeners.remove(listener);
        }
    }

    @Override
    public WSISettingsParser createParser() {
        // Each call returns a new parser, but every parser writes into this instance's default
        // fields.
        return new WSIMapMeasurementUnitsSettingsParserImpl();
    }
}
