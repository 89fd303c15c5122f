package com.belronor.wxlib.map;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.sax.RootElement;

import com.belronor.wxlib.map.settings.WSIMapSettingsHolder;
import com.belronor.wxlib.map.settings.measurementunits.OnMeasurementUnitsChangedListener;
import com.belronor.wxlib.map.settings.measurementunits.SpeedUnit;
import com.belronor.wxlib.map.settings.measurementunits.TemperatureUnit;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

@RunWith(RobolectricTestRunner.class)
public class WSIMapMeasurementUnitsSettingsImplTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The preference file the store writes its chosen units to.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("map", Context.MODE_PRIVATE);
    private final List<String> calls = new ArrayList<>();
    private final OnMeasurementUnitsChangedListener listener = new OnMeasurementUnitsChangedListener() {
        @Override
        public void onSpeedUnitChanged(SpeedUnit speedUnit) {
            calls.add(String.valueOf(speedUnit));
        }

        @Override
        public void onTemperatureUnitChanged(TemperatureUnit temperatureUnit) {
            calls.add(String.valueOf(temperatureUnit));
        }
    };

    /** A store joined to a holder that has read the given settings XML. */
    private WSIMapMeasurementUnitsSettingsImpl store(String units) throws Exception {
        // The store is built on the holder before the holder sets up its elements and parses, so
        // the parsed Units reach it.
        final WSIMapSettingsHolder holder = new WSIMapSettingsHolder();
        final WSIMapMeasurementUnitsSettingsImpl settings =
                new WSIMapMeasurementUnitsSettingsImpl(app, holder, prefs);
        final RootElement root = new RootElement("Settings");
        holder.initSettingsElements(root);
        final SAXParserFactory factory = SAXParserFactory.newInstance();
        // android.sax matches elements by local name, which SAX reports only when namespace-aware.
        factory.setNamespaceAware(true);
        final XMLReader reader = factory.newSAXParser().getXMLReader();
        reader.setContentHandler(root.getContentHandler());
        reader.parse(new InputSource(new StringReader("<Settings><Units>" + units + "</Units></Settings>")));
        return settings;
    }

    @Test
    public void unitsStoreKeepsChoicesAndTellsListeners() throws Exception {
        final WSIMapMeasurementUnitsSettingsImpl settings =
                store("<MeasurementUnits>ENGLISH</MeasurementUnits>");
        // Adding reports the current units at once: MPH and F for ENGLISH. Adding the same
        // listener again gives no further calls.
        settings.addOnMeasurementUnitsChangedListener(listener);
        settings.addOnMeasurementUnitsChangedListener(listener);
        settings.setCurrentSpeedUnits(SpeedUnit.KPH);
        settings.removeOnMeasurementUnitsChangedListener(listener);
        // The listener was removed, so C is not reported, though it is kept.
        settings.setCurrentTemperatureUnits(TemperatureUnit.C);

        assertEquals(Arrays.asList("MPH", "F", "KPH"), calls);
        // The speed is stored by its enum name.
        assertEquals("KPH", prefs.getString("wind_speed_units", null));
        assertEquals(TemperatureUnit.C, settings.getCurrentTemperatureUnits());
    }

    @Test
    public void defaultsFollowTheLastUnitsElement() throws Exception {
        WSIMapMeasurementUnitsSettingsImpl settings = store(
                "<TemperatureUnit>F</TemperatureUnit><MeasurementUnits>nautical</MeasurementUnits>");
        assertEquals(TemperatureUnit.C, settings.getCurrentTemperatureUnits());
        assertEquals(SpeedUnit.KPH, settings.getCurrentSpeedUnits());

        // ENGLISH gives F, and the later WindUnit sets KPH.
        settings = store("<MeasurementUnits>ENGLISH</MeasurementUnits><WindUnit>KPH</WindUnit>");
        assertEquals(TemperatureUnit.F, settings.getCurrentTemperatureUnits());
        assertEquals(SpeedUnit.KPH, settings.getCurrentSpeedUnits());
    }

    @Test
    public void userSoundWinsOverDefaultSound() throws Exception {
        final WSIMapMeasurementUnitsSettingsImpl settings = store("");
        // Without any set sound, ".announce" is returned. A default replaces it, and a user sound
        // wins over the default.
        assertEquals(".announce", settings.getSound("Zoom"));
        settings.setSoundDefault("Zoom", ".beep");
        assertEquals(".beep", settings.getSound("Zoom"));
        settings.setSoundUser("Zoom", ".silent");
        assertEquals(".silent", settings.getSound("Zoom"));
    }
}
