package com.belronor.android.weather.ui.fragment.mapfragments

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View.MeasureSpec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MaxMobileSeekBarTest {
    /**
     * The bar must be measured and laid out first, so width and height are non-zero for the
     * bitmap.
     */
    private fun MaxMobileSeekBar.pixel(x: Int, y: Int): Int {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        draw(Canvas(bitmap))
        return bitmap.getPixel(x, y)
    }

    @Test
    fun nowMarkerStandsAtThePercentGiven() {
        val bar = MaxMobileSeekBar(RuntimeEnvironment.getApplication())
        bar.setPadding(20, 0, 20, 0)
        bar.measure(MeasureSpec.makeMeasureSpec(420, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(120, MeasureSpec.EXACTLY))
        bar.layout(0, 0, 420, 120)
        bar.setNowTimeText("Now")
        bar.setDividerPosition(50f)
        // Half of the 380 px between the paddings, 25 px above the track's centre line.
        assertEquals(0xFF132E82.toInt(), bar.pixel(210, 35))
        // 20 px to the right of the marker is not marker colour.
        assertNotEquals(0xFF132E82.toInt(), bar.pixel(230, 35))

        // At 0 % the marker moves to the left padding, x = 20, leaving x = 210 clear.
        bar.setDividerPosition(0f)
        assertNotEquals(0xFF132E82.toInt(), bar.pixel(210, 35))
    }
}
