package com.belronor.android.weather.ui.fragment.mapfragments

import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatRadioButton
import androidx.appcompat.widget.SwitchCompat
import androidx.preference.PreferenceManager
import com.belronor.android.ThemedActivity
import com.belronor.android.framework.app.settings.ui.MapCarouselButtonSettingsImpl
import com.belronor.android.framework.app.settings.ui.MapCarouselCustomButtonParser
import com.belronor.android.framework.app.settings.ui.MapCarouselCustomConfigLayerSettings
import com.belronor.android.framework.app.settings.ui.MapCarouselCustomConfigValueSettings
import com.wlex.android.weather.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/**
 * Drives add, update and delete through the sheet. Each step checks both the save callback and the
 * parsed "custom_button_list" preference.
 */
@RunWith(RobolectricTestRunner::class)
class LayerConfigurationBottomSheetTest {
    private val activity = ThemedActivity.start()
    /**
     * One entry per callback, holding its arguments in order: operation, name, button id,
     * settings.
     */
    private val saved = mutableListOf<List<Any?>>()
    /**
     * The first group is pick-one and shows radio buttons. The "(any)" groups show switches.
     */
    private val configs = listOf(
        MapCarouselCustomConfigValueSettings("WeatherConditions", "Weather", "(pick one)", "Opacity", listOf(
            MapCarouselCustomConfigLayerSettings("radar", "map_layer_radar", "legendsrain"),
            MapCarouselCustomConfigLayerSettings("temp", "Temperature", "legendstemp_f"))),
        MapCarouselCustomConfigValueSettings("Overlays", "Overlays", "(any)", "", listOf(
            MapCarouselCustomConfigLayerSettings("lightning", "Lightning", "legendsrain"))),
        MapCarouselCustomConfigValueSettings("Alerts", "Alerts", "(any)", "", listOf(
            MapCarouselCustomConfigLayerSettings("warnings", "Warnings", "legendsrain"))))

    /**
     * Idling the main looper lets the sheet create its view before requireView.
     */
    private fun open(operation: String, buttonId: String, name: String): View {
        val sheet = LayerConfigurationBottomSheet(configs, buttonId, name, operation,
            object : LayerConfigurationBottomSheet.OnCustomMapSaveEvent {
                override fun onCustomMapSaved(operationType: String?, name: String?, buttonId: String?, settings: MapCarouselButtonSettingsImpl?) {
                    saved.add(listOf(operationType, name, buttonId, settings))
                }
            })
        sheet.show(activity.supportFragmentManager, operation)
        ShadowLooper.idleMainLooper()
        return sheet.requireView()
    }

    /**
     * Opens the name dialog, enters the name, saves, then idles so the callback and preference
     * write happen.
     */
    private fun View.saveAs(name: String) {
        findViewById<View>(R.id.save_custom_map_button).performClick()
        findViewById<EditText>(R.id.edt_name).setText(name)
        findViewById<View>(R.id.save_button).performClick()
        ShadowLooper.idleMainLooper()
    }

    /**
     * The !! fails the test when nothing was stored.
     */
    private fun stored(): LinkedHashMap<String, MapCarouselButtonSettingsImpl> =
        MapCarouselCustomButtonParser.parseJsonToMap(
            PreferenceManager.getDefaultSharedPreferences(activity).getString("custom_button_list", null))!!

    private fun confirmLatestDialog() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun addsEditsAndDeletesACustomButton() {
        var view = open("ADD", "", "")
        view.findViewWithTag<SwitchCompat>("lightning").isChecked = true
        view.findViewWithTag<SeekBar>("seekbarTag").progress = 60
        // A blank name is refused with a toast and no callback.
        view.saveAs("   ")
        assertEquals(activity.getString(R.string.map_button_name_required), ShadowToast.getTextOfLatestToast())
        assertTrue(saved.isEmpty())
        // The name dialog is still open, so only save is clicked. The surrounding spaces are
        // trimmed to "Rain".
        view.findViewById<EditText>(R.id.edt_name).setText(" Rain ")
        view.findViewById<View>(R.id.save_button).performClick()

        val id = saved.single()[2] as String
        assertEquals(listOf("ADD", "Rain"), saved[0].take(2))
        assertTrue(id, id.startsWith("custom_"))
        val added = stored().getValue(id)
        // Radar was never picked, yet it is saved: the pick-one group starts on its first layer.
        assertEquals(listOf("radar", "lightning"), added.configuration.map { it.layerId })
        // Opacity is stored as the seek bar's progress, 60 becoming 60.0.
        assertEquals(60.0, added.opacity, 0.0)

        // Editing shows the stored choice and keeps the button's id.
        view = open("UPDATE", id, "Rain")
        assertTrue(view.findViewWithTag<AppCompatRadioButton>("radar").isChecked)
        assertTrue(view.findViewWithTag<SwitchCompat>("lightning").isChecked)
        assertEquals(60, view.findViewWithTag<SeekBar>("seekbarTag").progress)
        view.findViewWithTag<AppCompatRadioButton>("temp").isChecked = true
        view.saveAs("Storm")
        assertEquals(listOf("UPDATE", "Storm", id), saved[1].take(3))
        // Updating replaces the entry under the same id rather than adding one.
        assertEquals(listOf(id), stored().keys.toList())
        assertEquals("Storm", stored().getValue(id).getName(null))
        assertEquals(listOf("temp", "lightning"), stored().getValue(id).configuration.map { it.layerId })

        view = open("UPDATE", id, "Storm")
        view.findViewById<View>(R.id.delete_button).performClick()
        confirmLatestDialog()
        // Delete hands back null settings.
        assertEquals(listOf("DELETE", "Storm", id, null), saved[2])
        assertTrue(stored().isEmpty())
    }

    @Test
    fun refusesANameThatAnotherButtonHas() {
        open("ADD", "", "").saveAs("Rain")
        // The second save with the same name gets no callback and no entry. A dialog explains the
        // refusal.
        open("ADD", "", "").saveAs("Rain")
        assertEquals(1, saved.size)
        assertEquals(1, stored().size)
        val message = (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!
        assertEquals(activity.getString(R.string.map_button_same_name_not_allowed), message.text.toString())
    }
}
