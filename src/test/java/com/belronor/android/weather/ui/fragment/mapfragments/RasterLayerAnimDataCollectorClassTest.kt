package com.belronor.android.weather.ui.fragment.mapfragments

import com.weather.mapsdk.container.AnimatorInfo
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class RasterLayerAnimDataCollectorClassTest {
    @Test
    fun handsEachAnimationStateToTheCallbackUntilStopped() {
        val radar = MutableStateFlow<AnimatorInfo?>(null)
        val satellite = MutableStateFlow<AnimatorInfo?>(AnimatorInfo(frameNumber = 1, frameCount = 3))
        val seen = mutableListOf<Pair<Int, Int>>()
        val collector = RasterLayerAnimDataCollectorClass()
        // Records each state as frame number to frame count.
        val callback = OnRasterLayerFlowCallBack { seen.add(it.frameNumber to it.frameCount) }

        collector.startCollecting(radar, callback)
        // Collection delivers on the main looper, so each value appears only after idling.
        ShadowLooper.idleMainLooper()
        radar.value = AnimatorInfo(frameNumber = 2, frameCount = 12)
        ShadowLooper.idleMainLooper()
        // The null start state is skipped.
        assertEquals(listOf(2 to 12), seen)

        // The map screen stops the collector before it follows another layer's flow.
        collector.stopCollecting()
        collector.startCollecting(satellite, callback)
        // A StateFlow gives its current value on start, so 1 to 3 arrives without a change.
        ShadowLooper.idleMainLooper()
        // The old radar flow is no longer followed after the switch.
        radar.value = AnimatorInfo(frameNumber = 3, frameCount = 12)
        ShadowLooper.idleMainLooper()
        assertEquals(listOf(2 to 12, 1 to 3), seen)

        collector.stopCollecting()
        // After stopping, changes are no longer delivered.
        satellite.value = AnimatorInfo(frameNumber = 2, frameCount = 3)
        ShadowLooper.idleMainLooper()
        assertEquals(2, seen.size)
    }
}
