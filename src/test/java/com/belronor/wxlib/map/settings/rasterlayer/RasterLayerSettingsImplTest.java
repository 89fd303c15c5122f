package com.belronor.wxlib.map.settings.rasterlayer;

import static com.belronor.wxlib.map.settings.rasterlayer.LayerDataDisplayMode.ANIMATED;
import static com.belronor.wxlib.map.settings.rasterlayer.LayerDataDisplayMode.STATIC;
import static com.belronor.wxlib.map.settings.rasterlayer.LayerTimeDisplayMode.FUTURE;
import static com.belronor.wxlib.map.settings.rasterlayer.LayerTimeDisplayMode.PAST;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

/**
 * Plain JUnit, as no Android classes are touched.
 */
public class RasterLayerSettingsImplTest {

    private static RasterLayerSettingsImpl settings(String layerId, int transparency,
                                                    LayerTimeDisplayMode time,
                                                    LayerDataDisplayMode data) {
        return new RasterLayerSettingsImpl(new Layer(layerId, new Transparency(transparency)), time, data);
    }

    @Test
    public void settingsAreEqualWhenLayerModesAndTransparencyAre() {
        final RasterLayerSettingsImpl radar = settings("radar", 40, PAST, ANIMATED);
        assertEquals(radar, settings("radar", 40, PAST, ANIMATED));
        assertEquals(radar.hashCode(), settings("radar", 40, PAST, ANIMATED).hashCode());
        assertNotEquals(radar, settings("satellite", 40, PAST, ANIMATED));
        assertNotEquals(radar, settings("radar", 60, PAST, ANIMATED));
        assertNotEquals(radar, settings("radar", 40, FUTURE, ANIMATED));
        assertNotEquals(radar, settings("radar", 40, PAST, STATIC));
    }

    @Test
    public void settingsWithoutLayerEqualOnlyEachOther() {
        // A null layer compares without failing. Two layerless settings are equal.
        final RasterLayerSettingsImpl none = new RasterLayerSettingsImpl(null, PAST, STATIC);
        assertEquals(none, new RasterLayerSettingsImpl(null, PAST, STATIC));
        assertEquals(none.hashCode(), new RasterLayerSettingsImpl(null, PAST, STATIC).hashCode());
        // Checked in both directions so equals stays symmetric between a null and a non-null
        // layer.
        assertNotEquals(none, settings("radar", -1, PAST, STATIC));
        assertNotEquals(settings("radar", -1, PAST, STATIC), none);
    }
}
