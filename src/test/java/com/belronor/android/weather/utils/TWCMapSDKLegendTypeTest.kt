package com.belronor.android.weather.utils

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TWCMapSDKLegendTypeTest {
    @Test
    fun legendNamePerUnitSystem() {
        assertEquals("legendstemp_f", TWCMapSDKLegendType.TEMP.resourceNameForUnit(true))
        assertEquals("legendstemp_c", TWCMapSDKLegendType.TEMP.resourceNameForUnit(false))
        assertEquals("legendswindspeed_mph", TWCMapSDKLegendType.WIND.resourceNameForUnit(true))
        assertEquals("legendssnow_cm", TWCMapSDKLegendType.SNOW.resourceNameForUnit(false))
        // Radar has one legend for both unit systems.
        assertEquals("legendsrainsnow", TWCMapSDKLegendType.RADAR.resourceNameForUnit(true))
        assertEquals("legendsrainsnow", TWCMapSDKLegendType.RADAR.resourceNameForUnit(false))

        // Each name is a drawable that the legend view can load by name.
        val context = RuntimeEnvironment.getApplication()
        // NONE is left out of the check.
        for (type in TWCMapSDKLegendType.values().filter { it != TWCMapSDKLegendType.NONE }) {
            for (imperial in listOf(true, false)) {
                val name = type.resourceNameForUnit(imperial)
                // getIdentifier returns 0 when no drawable has that name. The name is the failure
                // message.
                assertNotEquals(name, 0, context.resources.getIdentifier(name, "drawable", context.packageName))
            }
        }
    }
}
