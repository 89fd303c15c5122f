/*
 * Lets the user build, rename or delete a custom map button by choosing layers from a list of
 * layer groups. onCreateView loads every saved button from default SharedPreferences into
 * customButtons and builds one ConstraintLayout of sections inside the scroll view: a weather
 * radio group with an opacity seek bar, overlay switches and alert switches. If buttonId is
 * already stored, it re-checks that button's layers. Every choice view is tagged with its layer
 * id, so setSelectedValues and fetchSelectedLayers both find views by tag. Saving takes two
 * clicks: the first collects the selection and shows the name form, and the second re-reads
 * preferences, checks the name, writes the whole map back and notifies the listener. Deleting
 * follows the same reload, write and notify path.
 */
package com.belronor.android.weather.ui.fragment.mapfragments

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.text.LineBreaker
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.text.style.TypefaceSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.Toast

import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatRadioButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintLayout.LayoutParams
import androidx.constraintlayout.widget.ConstraintSet
import androidx.constraintlayout.widget.ConstraintSet.BOTTOM
import androidx.constraintlayout.widget.ConstraintSet.END
import androidx.constraintlayout.widget.ConstraintSet.PARENT_ID
import androidx.constraintlayout.widget.ConstraintSet.START
import androidx.constraintlayout.widget.ConstraintSet.TOP
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.preference.PreferenceManager

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.wlex.android.weather.R
import com.belronor.android.framework.app.settings.ui.MapCarouselButtonConfigurationSettingsImpl
import com.belronor.android.framework.app.settings.ui.MapCarouselButtonSettingsImpl
import com.belronor.android.framework.app.settings.ui.MapCarouselCustomButtonParser
import com.belronor.android.framework.app.settings.ui.MapCarouselCustomConfigValueSettings

/**
 * The constructor arguments drive the whole sheet. customConfigs is walked in the same order by
 * createUi, to build views, and by fetchSelectedLayers, to read them back. buttonId is the
 * preferences map key of the button being edited. operationType is compared against "ADD" and
 * "UPDATE", which choose the default radio, the name prefill, the delete button's visibility and
 * whether a new id is generated.
 */
class LayerConfigurationBottomSheet(
    private val customConfigs: List<MapCarouselCustomConfigValueSettings?>,
    private val buttonId: String,
    private val buttonName: String,
    private val operationType: String,
    private val listener: OnCustomMapSaveEvent
) : BottomSheetDialogFragment() {
    /**
     * These strings are matched exactly against config.getType() in createUi; a config of any
     * other type gets no section built for it.
     */
    private val E_WEATHER_CONDITIONS_CUSTOM_CONFIG = "WeatherConditions"
    private val E_OVERLAYS_CUSTOM_CONFIG = "Overlays"
    private val E_ALERTS_CUSTOM_CONFIG = "Alerts"
    /**
     * Tag of the single opacity seek bar built by the weather section. It is found again by tag
     * when restoring a saved button and when saving.
     */
    private val SEEKBAR_TAG = "seekbarTag"
    /**
     * Fixed ids let a later section anchor to the separator of an earlier one. The overlay title
     * sits below WEATHER_SEPARATOR_ID, which is made by the weather section. The alert title sits below
     * OVERLAY_SEPARATOR_ID, which is made by the overlay section. So the configs must come in the order
     * weather, overlays, alerts for those anchors to exist.
     */
    private val WEATHER_SEPARATOR_ID = 10001
    private val OVERLAY_SEPARATOR_ID = 10002
    /**
     * The fields below are lateinit and are set in a fixed order. The button fields and
     * customButtons are set in onCreateView. listOfCustomButtonConfigs is set only by
     * fetchSelectedLayers, run by the first save click. editText is set in that click's else
     * branch, so the second save button only works once the name form has been shown.
     */
    lateinit var backButton: AppCompatTextView
    lateinit var deleteButton: AppCompatTextView
    lateinit var saveButton: AppCompatButton
    lateinit var editText: AppCompatEditText
    lateinit var saveCustomMapButton: AppCompatButton
    lateinit var listOfCustomButtonConfigs: ArrayList<MapCarouselButtonConfigurationSettingsImpl?>
    /**
     * Snapshot of stored buttons taken when the view is built and used only to restore the
     * selection; the save and delete handlers reload preferences instead of reading this field.
     */
    lateinit var customButtons: LinkedHashMap<String, MapCarouselButtonSettingsImpl?>

    /** For the system's recreation alone, which closes the sheet (see onCreate). */
    constructor() : this(emptyList(), "", "", "", object : OnCustomMapSaveEvent {
        // Does nothing, so any save or delete done by a sheet made with this constructor is
        // reported to no one.
        override fun onCustomMapSaved(operationType: String?, name: String?, buttonId: String?, settings: MapCarouselButtonSettingsImpl?) {}
    })

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Recreated by the system (a rotation, a process restore) through the no-argument
        // constructor, without its data: the sheet closes.
        if (savedInstanceState != null) dismiss()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Must run before setSelectedValues, which reads this map, and createUi must run first
        // too, because restoring finds views by the tags that createUi sets.
        customButtons = loadFromSharedPreferences()
        val view = createUi(customConfigs, inflater, container)
        // For a button not yet stored, the sheet keeps its built-in defaults: in ADD mode the
        // radar radio is checked and the opacity bar starts at 100.
        if (customButtons.containsKey(buttonId)) {
            setSelectedValues(view)
        }
        return view
    }

    /**
     * Takes each stored layer config of this button, finds the view tagged with its layer id and
     * checks it if it is a switch or a radio button; any other match, or none, is ignored.
     * Checking a radio inside the RadioGroup unchecks the group's previous choice, such as the
     * ADD-mode radar default.
     */
    private fun setSelectedValues(view: View) {
        val selectedData = customButtons[buttonId]

        if (selectedData != null) {
            for (b in selectedData.getConfiguration()) {
                val layerView = view.findViewWithTag<View?>(b!!.getLayerId())
                if(layerView is SwitchCompat) {
                    layerView.setChecked(true)
                } else if(layerView is AppCompatRadioButton){
                    layerView.setChecked(true)
                }
            }

            // Stored opacity is a Double and is truncated here, so 55.0 becomes progress 55.
            // setProgress also fires the bar's change listener, so the percent label reads "55%".
            view.findViewWithTag<SeekBar>(SEEKBAR_TAG).setProgress(selectedData.getOpacity().toInt())
        }
    }

    /**
     * Writes the whole map as one JSON string under "custom_button_list", replacing what was
     * there, so callers must pass every button they want kept. apply() commits to memory at once
     * and to disk in the background.
     */
    fun saveToSharedPreferences(map: LinkedHashMap<String, MapCarouselButtonSettingsImpl?>) {
        val sharedPreferences: SharedPreferences? =
            PreferenceManager.getDefaultSharedPreferences(requireContext())
        val editor = sharedPreferences!!.edit()
        val json: String = MapCarouselCustomButtonParser.convertMapToJson(map)
        editor.putString("custom_button_list", json)
        editor.apply()
    }

    /**
     * Returns the parsed map when the key exists and a new empty map otherwise. Each call reads
     * preferences again, so edits made elsewhere since the sheet opened are seen. Needs an
     * attached context because of requireContext().
     */
    fun loadFromSharedPreferences(): LinkedHashMap<String, MapCarouselButtonSettingsImpl?> {
        val sharedPreferences: SharedPreferences? =
            PreferenceManager.getDefaultSharedPreferences(requireContext())
        val json: String? = sharedPreferences!!.getString("custom_button_list", null)
        if (json != null) {
            return MapCarouselCustomButtonParser.parseJsonToMap(json)!!
        }
        return LinkedHashMap<String, MapCarouselButtonSettingsImpl?>()
    }

    /**
     * True only if a different button already uses exactly this name. The button being edited is
     * skipped by comparing ids with the constructor's buttonId, so updating "Storm" and keeping
     * the name "Storm" passes. Giving it the name of another stored button fails. The match is
     * case sensitive; the caller trims the name first.
     */
    fun containsSameName(
        map: LinkedHashMap<String, MapCarouselButtonSettingsImpl?>,
        nameToCheck: String
    ): Boolean {
        return map.values.any { buttonSettings: MapCarouselButtonSettingsImpl? ->
            buttonSettings!!.getName(null) == nameToCheck && buttonSettings.getButtonId() != buttonId
        }
    }

    /**
     * Inflates the sheet, adds the generated layer sections and wires the close, save, name-save,
     * back and delete buttons. All the section builders add to one shared pillLayout and return
     * it, so the loop only threads that one instance through.
     */
    private fun createUi(
        mapCarousel: List<MapCarouselCustomConfigValueSettings?>,
        inflater: LayoutInflater,
        container: ViewGroup?
    ): View {
        val view =
            inflater.inflate(
                R.layout.custom_map_bottom_sheet,
                container,
                false
            )
        val scrollView = view.findViewById<NestedScrollView>(R.id.scrollview)
        var pillLayout = ConstraintLayout(requireContext())
        val pillLayoutParams = ConstraintLayout.LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT
        )

        // The same padding dimension is used as the left and right margins so the sections are
        // inset from the scroll view's sides.
        pillLayoutParams.setMargins(
            pillLayout.getResources().getDimensionPixelSize(R.dimen.map_custom_pill_padding), 0,
            pillLayout.getResources().getDimensionPixelSize(R.dimen.map_custom_pill_padding), 0
        )
        pillLayout.setLayoutParams(pillLayoutParams)

        // Sections are built in list order. The overlay and alert titles anchor to separators made
        // by the earlier sections, and the weather builder's ConstraintSet clones the children
        // that exist at that moment.
        for (config in mapCarousel) {
            val type = config!!.getType()
            if (type == E_WEATHER_CONDITIONS_CUSTOM_CONFIG) {
                pillLayout = createWeatherConditionUI(requireContext(), pillLayout, config)!!
            } else if (type == E_OVERLAYS_CUSTOM_CONFIG) {
                pillLayout = createOverlayUI(pillLayout, config)!!
            } else if (type == E_ALERTS_CUSTOM_CONFIG) {
                pillLayout = createAlertUI(pillLayout, config)!!
            }
        }
        // NestedScrollView holds a single direct child, so the sections go in as one layout added
        // once after the loop.
        scrollView.addView(pillLayout)

        val closeImageView = view.findViewById<AppCompatImageView>(R.id.close)
        // Closes the sheet without writing anything.
        closeImageView.setOnClickListener { v: View? -> this.dismiss() }

        saveCustomMapButton = view.findViewById<AppCompatButton>(R.id.save_custom_map_button)

        // First save step: collects the checked layers and either rejects the selection or swaps
        // the layer panel for the name form.
        saveCustomMapButton.setOnClickListener { v: View? ->
            fetchSelectedLayers(view)

            //If there is no layer selected
            if (listOfCustomButtonConfigs.isEmpty() || (listOfCustomButtonConfigs.size == 1 &&
                        listOfCustomButtonConfigs[0]!!.getName()
                            .equals("map_layer_none"))
            ) {
                @StringRes val resId: Int = R.string.map_button_select_at_least_one_layer
                showMessageDialog(requireContext(), getString(resId))
            } else {
                // The layer panel is hidden, not removed, so its checked states survive a later
                // back click.
                view.findViewById<RelativeLayout>(R.id.main_layout).visibility = View.GONE
                view.findViewById<ConstraintLayout>(R.id.save_name_layout).visibility =
                    View.VISIBLE

                editText = view.findViewById<AppCompatEditText>(R.id.edt_name)
                // In UPDATE mode the current name is prefilled. Placing the selection at the text
                // length puts the cursor after it, and the keyboard is requested for the field.
                if (operationType.equals("UPDATE")) {
                    editText.setText(buttonName)
                }
                editText.requestFocus()
                editText.setSelection(editText.text.toString().length)
                val imm =
                    requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
            }
        }

        saveButton = view.findViewById<AppCompatButton>(R.id.save_button)

        // Second save step. A null text does nothing, and a blank or whitespace-only name shows a
        // toast and keeps the form open.
        saveButton.setOnClickListener { v: View? ->
            val s = editText.getText()
            if (s != null) {
                if (s.trim().length == 0) {
                    Toast.makeText(
                        requireContext(),
                        getString(R.string.map_button_name_required),
                        Toast.LENGTH_SHORT
                    ).show()
                } else {
                    // Preferences are reloaded here, into a local map that shadows the field, so
                    // the write below is based on the latest stored buttons.
                    val customButtons = loadFromSharedPreferences()

                    // The name is trimmed before both the duplicate check and storage, so "  Storm
                    // " is saved as "Storm".
                    val buttonName = editText.getText().toString().trim()
                    if (containsSameName(customButtons, buttonName)) {
                        @StringRes val resId: Int = R.string.map_button_same_name_not_allowed
                        showMessageDialog(requireContext(), getString(resId))
                    } else {
                        // Opacity is read from the bar at save time, 0 to 100, and stored as a
                        // Double. The layers are the ones collected by the last first-step click.
                        val seekbar = view.findViewWithTag<SeekBar>(SEEKBAR_TAG)
                        val button = MapCarouselButtonSettingsImpl()
                        button.setOpacity(seekbar.progress.toDouble())
                        button.setType("custom")
                        button.setConfiguration(listOfCustomButtonConfigs)

                        // The local var shadows the constructor's buttonId. ADD makes a new key
                        // from "custom_" plus the current epoch milliseconds, which is appended at
                        // the end of the LinkedHashMap. UPDATE keeps the key, so put replaces the
                        // old entry and keeps its position in the order.
                        var buttonId = buttonId
                        if (operationType.equals("ADD")) {
                            buttonId =
                                "custom_" + System.currentTimeMillis().toString()
                        }
                        button.setButtonId(buttonId)
                        button.setName(buttonName)

                        customButtons.put(buttonId, button)
                        saveToSharedPreferences(customButtons)

                        // The listener gets the operationType as given ("ADD" or "UPDATE"), the
                        // trimmed name, the final id and the stored settings object. It is called
                        // only after the preferences write has been queued.
                        listener.onCustomMapSaved(operationType, buttonName, buttonId, button)
                        this.dismiss()
                    }
                }
            }
        }

        backButton = view.findViewById<AppCompatTextView>(R.id.back_button)

        // Returns from the name form to the layer panel and hides the keyboard using the clicked
        // view's window token; the name text stays in the field.
        backButton.setOnClickListener { v: View ->
            view.findViewById<RelativeLayout>(R.id.main_layout).visibility = View.VISIBLE
            view.findViewById<ConstraintLayout>(R.id.save_name_layout).visibility = View.GONE
            val imm =
                requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(v.windowToken, 0)
        }

        deleteButton = view.findViewById<AppCompatTextView>(R.id.delete_button)
        // Delete is offered only when editing an existing button.
        if (operationType.equals("UPDATE")) {
            deleteButton.visibility = View.VISIBLE
        } else {
            deleteButton.visibility = View.GONE
        }

        // With an empty buttonId the click does nothing. Otherwise, once the user confirms, the
        // stored map is reloaded, the key is removed (nothing changes if it is absent), the map is
        // written back and the listener gets "DELETE" with null settings.
        deleteButton.setOnClickListener { v: View? ->
            if (buttonId.length != 0) {
                showDeleteConfirmationDialog(
                    requireContext(),
                    buttonName
                ) {
                    val customButtons = loadFromSharedPreferences()

                    customButtons.remove(buttonId)
                    saveToSharedPreferences(customButtons)

                    listener.onCustomMapSaved("DELETE", buttonName, buttonId, null)
                    this.dismiss()
                }
            }
        }

        return view
    }

    /**
     * Rebuilds listOfCustomButtonConfigs from scratch by walking customConfigs and their layer
     * lists in the same order createUi used, finding each layer's view by tag. In the weather
     * group the first checked radio is added and break stops scanning that group's remaining
     * layers, so it adds at most one entry. In every other group each checked switch is added.
     * Example: weather radar checked and overlays [a, b] with only b on gives [radar, b].
     */
    private fun fetchSelectedLayers(view: View) {
        var switchView: SwitchCompat
        var radioButton: AppCompatRadioButton
        listOfCustomButtonConfigs = ArrayList<MapCarouselButtonConfigurationSettingsImpl?>()
        for (config in customConfigs) {
            val type = config!!.getType()
            for (layer in config.getLayerList()) {
                val button = MapCarouselButtonConfigurationSettingsImpl()
                if (type.equals(E_WEATHER_CONDITIONS_CUSTOM_CONFIG)) {
                    radioButton = view.findViewWithTag<AppCompatRadioButton>(layer.getLayerId())
                    if (radioButton.isChecked) {
                        button.setName(layer.getName())
                        button.setLayerId(layer.getLayerId())
                        listOfCustomButtonConfigs.add(button)
                        break
                    }
                } else {
                    switchView = view.findViewWithTag<SwitchCompat>(layer.getLayerId())
                    if (switchView.isChecked) {
                        button.setName(layer.getName())
                        button.setLayerId(layer.getLayerId())
                        listOfCustomButtonConfigs.add(button)
                    }
                }
            }
        }
    }

    /**
     * The message is the confirm text, a space, the button name and "?". The positive button runs
     * onDelete, which dismisses the fragment, and then dismisses the alert; the negative button
     * only dismisses the alert.
     */
    private fun showDeleteConfirmationDialog(
        context: Context,
        customButtonName: String?,
        onDelete: Function0<Unit>
    ) {
        val builder = AlertDialog.Builder(context)
        builder.setTitle(getString(R.string.map_button_delete_title))
        builder.setMessage(getString(R.string.map_button_delete_confirm_message) + " " + customButtonName + "?")
        builder.setPositiveButton(
            getString(
                R.string.map_button_delete_button
            )
        ) { dialog: DialogInterface?, which: Int ->
            onDelete()
            dialog!!.dismiss()
        }
        builder.setNegativeButton(
            getString(
                R.string.map_button_cancel_button
            )
        ) { dialog: DialogInterface?, which: Int -> dialog!!.dismiss() }
        val dialog = builder.create()
        dialog.show()
    }

    /**
     * A plain message with a single OK action, placed in the negative slot, that only closes the
     * dialog.
     */
    private fun showMessageDialog(context: Context, message: String) {
        val builder = AlertDialog.Builder(context)
        builder.setMessage(message)
        builder.setNegativeButton(
            getString(
                R.string.map_button_ok_button
            )
        ) { dialog: DialogInterface, which: Int -> dialog.dismiss() }
        val dialog = builder.create()
        dialog.show()
    }

    /**
     * Adds the alert title, anchored below OVERLAY_SEPARATOR_ID, followed by one row per layer. Each row
     * has a switch tagged with the layer id, an icon and a title.
     */
    private fun createAlertUI(
        pillLayout: ConstraintLayout,
        config: MapCarouselCustomConfigValueSettings
    ): ConstraintLayout {
        // The title is the group name plus a space in the 16sp semibold title colour, followed by
        // the info text in the 14sp regular info colour. Each span covers the range from the start
        // index saved before the append to the length after it. Example: a six-letter group name
        // gives 0..7 for the title and 7..end for the info.
        val titleName = config.getGroupName(requireContext()) + " "
        val nameInfo = config.getGroupNameInfo(requireContext())
        val content = SpannableStringBuilder()
        val titleName_first_start = content.length
        content.append(titleName)
        val titleNameColor = ContextCompat.getColor(getContext()!!, R.color.custom_pill_content_text_color)
        content.setSpan(ForegroundColorSpan(titleNameColor), titleName_first_start, content.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        val titleNameSize = spToPx(getContext()!!,16f)
        content.setSpan(AbsoluteSizeSpan(titleNameSize), titleName_first_start, content.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        val semibold = getFont(getContext()!!, R.string.font_figtree_semi_bold)
        content.setSpan(TypefaceSpan(semibold), titleName_first_start, content.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        val nameInfo_first_start = content.length
        content.append(nameInfo)
        val nameInfoColor = ContextCompat.getColor(getContext()!!, R.color.custom_pill_content_info_text_color)
        content.setSpan(ForegroundColorSpan(nameInfoColor), nameInfo_first_start, content.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        val nameInfoSize = spToPx(getContext()!!,14f)
        content.setSpan(AbsoluteSizeSpan(nameInfoSize), nameInfo_first_start, content.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        val regular = getFont(getContext()!!, R.string.font_figtree_regular)
        content.setSpan(TypefaceSpan(regular), nameInfo_first_start, content.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        val name = AppCompatTextView(requireContext())
        name.setId(View.generateViewId())
        name.setText(content)
        name.setMaxLines(2)
        name.setBreakStrategy(LineBreaker.BREAK_STRATEGY_SIMPLE)
        val nameParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        // Anchors to the overlay section's separator by its fixed id, so this section sits below
        // overlays only if that separator was added to pillLayout.
        nameParams.topToBottom = OVERLAY_SEPARATOR_ID
        nameParams.startToStart = LayoutParams.PARENT_ID
        nameParams.setMargins(0, dp(16, requireContext()), 0, 0)
        pillLayout.addView(name, nameParams)

        // A vertical list holding the rows, placed 12dp under the title and indented 10dp.
        val alertContainer = LinearLayoutCompat(requireContext())
        alertContainer.setId(View.generateViewId())
        alertContainer.setOrientation(LinearLayoutCompat.VERTICAL)
        alertContainer.setPadding(dp(10, requireContext()), 0, 0, 0)

        val containerParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        containerParams.topToBottom = name.getId()
        containerParams.startToStart = LayoutParams.PARENT_ID
        containerParams.endToEnd = LayoutParams.PARENT_ID
        containerParams.setMargins(0, dp(12, requireContext()), 0, 0)
        pillLayout.addView(alertContainer, containerParams)

        // One horizontal row per layer: the switch, tagged with the layer id for later lookups,
        // then the icon, then a weighted title that takes the remaining width.
        for (layer in config.getLayerList()) {
            val alertLayout = LinearLayoutCompat(requireContext())
            alertLayout.setId(View.generateViewId())
            alertLayout.setLayoutParams(LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.MATCH_PARENT, LinearLayoutCompat.LayoutParams.WRAP_CONTENT))
            alertLayout.setOrientation(LinearLayoutCompat.HORIZONTAL)
            alertLayout.setGravity(Gravity.CENTER)

            val switchView = SwitchCompat(requireContext())
            switchView.setId(View.generateViewId())
            switchView.setTag(layer.getLayerId())
            switchView.setChecked(false)
            switchView.setThumbDrawable(ContextCompat.getDrawable(switchView.getContext(), R.drawable.thumb))
            switchView.setTrackDrawable(ContextCompat.getDrawable(switchView.getContext(), R.drawable.track))
            alertLayout.addView(switchView)

            val iconView = AppCompatImageView(requireContext())
            val iconParams = LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.WRAP_CONTENT, LinearLayoutCompat.LayoutParams.WRAP_CONTENT)
            iconView.setLayoutParams(iconParams)
            // getIdentifier returns 0 when no drawable has the layer's icon name.
            iconView.setImageResource(getIcon(requireContext(), layer.getIconName())!!)
            alertLayout.addView(iconView)

            val titleView = AppCompatTextView(requireContext())
            val titleParams = LinearLayoutCompat.LayoutParams(0, LinearLayoutCompat.LayoutParams.WRAP_CONTENT, 1.0f)
            titleView.setLayoutParams(titleParams)
            titleView.setText(layer.getTitle(requireContext()))
            // Alert row titles use their own alert text colour, while overlay titles use the
            // normal content text colour.
            titleView.setTextColor(ContextCompat.getColor(titleView.getContext(), R.color.custom_pill_content_alert_text_color))
            titleView.setTextSize(
                TypedValue.COMPLEX_UNIT_SP,
                14f
            )
            titleView.setTypeface(getFont(requireContext(), R.string.font_figtree_regular))
            titleView.setGravity(Gravity.CENTER_VERTICAL)
            alertLayout.addView(titleView)

            // Clicking anywhere on the row toggles its switch, so the whole row acts as the
            // toggle.
            alertLayout.setOnClickListener { v: View? -> switchView.setChecked(!switchView.isChecked) }
            alertContainer.addView(alertLayout)
        }

        return pillLayout
    }

    /**
     * Same structure as the alert section, but anchored below WEATHER_SEPARATOR_ID. It ends with
     * separator OVERLAY_SEPARATOR_ID, which the alert section hangs from.
     */
    private fun createOverlayUI(
        pillLayout: ConstraintLayout,
        config: MapCarouselCustomConfigValueSettings
    ): ConstraintLayout {
        // Builds the same two-style title as the alert section, with the same 16sp and 14sp sizes,
        // colours and fonts.
        val titleName = config.getGroupName(requireContext()) + " "
        val nameInfo = config.getGroupNameInfo(requireContext())

        val content = SpannableStringBuilder()
        val titleName_first_start = content.length
        content.append(titleName)
        val titleNameColor = ContextCompat.getColor(getContext()!!, R.color.custom_pill_content_text_color)
        content.setSpan(ForegroundColorSpan(titleNameColor), titleName_first_start, content.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        val titleNameSize = spToPx(getContext()!!,16f)
        content.setSpan(AbsoluteSizeSpan(titleNameSize), titleName_first_start, content.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        val semibold = getFont(getContext()!!, R.string.font_figtree_semi_bold)
        content.setSpan(TypefaceSpan(semibold), titleName_first_start, content.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        val nameInfo_first_start = content.length
        content.append(nameInfo)
        val nameInfoColor = ContextCompat.getColor(getContext()!!, R.color.custom_pill_content_info_text_color)
        content.setSpan(ForegroundColorSpan(nameInfoColor), nameInfo_first_start, content.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        val nameInfoSize = spToPx(getContext()!!,14f)
        content.setSpan(AbsoluteSizeSpan(nameInfoSize), nameInfo_first_start, content.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        val regular = getFont(getContext()!!, R.string.font_figtree_regular)
        content.setSpan(TypefaceSpan(regular), nameInfo_first_start, content.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)


        val name = AppCompatTextView(requireContext())
        name.setId(View.generateViewId())
        name.setText(content)
        name.setMaxLines(2)
        name.setBreakStrategy(LineBreaker.BREAK_STRATEGY_SIMPLE)
        val nameParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        // Hangs from the weather section's separator by fixed id, so a weather config must come
        // before this one.
        nameParams.topToBottom = WEATHER_SEPARATOR_ID
        nameParams.startToStart = LayoutParams.PARENT_ID
        nameParams.setMargins(0, dp(16, requireContext()), 0, 0)
        pillLayout.addView(name, nameParams)

        val overlayContainer = LinearLayoutCompat(requireContext())
        overlayContainer.setId(View.generateViewId())
        overlayContainer.setOrientation(LinearLayoutCompat.VERTICAL)
        overlayContainer.setPadding(dp(10, requireContext()), 0, 0, 0)
        val containerParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        containerParams.topToBottom = name.getId()
        containerParams.startToStart = LayoutParams.PARENT_ID
        containerParams.endToEnd = LayoutParams.PARENT_ID
        containerParams.setMargins(0, dp(12, requireContext()), 0, 0)
        pillLayout.addView(overlayContainer, containerParams)


        // One row per layer, built like the alert rows. Each switch is tagged with the layer id so
        // fetchSelectedLayers and setSelectedValues can find it.
        for (layer in config.getLayerList()) {
            val overlayLayout = LinearLayoutCompat(requireContext())
            overlayLayout.setId(View.generateViewId())
            overlayLayout.setOrientation(LinearLayoutCompat.HORIZONTAL)
            overlayLayout.setGravity(Gravity.CENTER)
            // These are ConstraintLayout params, but the row goes into a LinearLayoutCompat, which
            // converts them, so only their full width and wrap-content height are applied.
            val layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
            layoutParams.startToStart = LayoutParams.PARENT_ID
            layoutParams.endToEnd = LayoutParams.PARENT_ID

            val switchView = SwitchCompat(requireContext())
            switchView.setId(View.generateViewId())
            switchView.setTag(layer.getLayerId())
            switchView.setThumbDrawable(
                ContextCompat.getDrawable(
                    switchView.getContext(),
                    R.drawable.thumb
                )
            )
            switchView.setTrackDrawable(
                ContextCompat.getDrawable(
                    switchView.getContext(),
                    R.drawable.track
                )
            )

            val iconView = AppCompatImageView(requireContext())
            iconView.setImageResource(getIcon(requireContext(), layer.getIconName())!!)

            val titleView = AppCompatTextView(requireContext())
            titleView.setText(layer.getTitle(requireContext()))
            titleView.setTextColor(
                ContextCompat.getColor(
                    titleView.getContext(),
                    R.color.custom_pill_content_text_color
                )
            )
            titleView.setTextSize(
                TypedValue.COMPLEX_UNIT_SP,
                14f
            )
            titleView.setTypeface(getFont(requireContext(), R.string.font_figtree_regular))
            titleView.setLayoutParams(
                LinearLayoutCompat.LayoutParams(
                    0,
                    LinearLayoutCompat.LayoutParams.WRAP_CONTENT,
                    1.0f
                )
            )

            overlayLayout.addView(switchView)
            overlayLayout.addView(iconView)
            overlayLayout.addView(titleView)

            // Clicking the row flips the switch's current state.
            overlayLayout.setOnClickListener { v: View? -> switchView.setChecked(!switchView.isChecked) }
            overlayContainer.addView(overlayLayout, layoutParams)
        }

        val separator = View(getContext())
        separator.setId(OVERLAY_SEPARATOR_ID)
        separator.setBackgroundColor(
            ContextCompat.getColor(
                separator.getContext(),
                R.color.custom_button_separator_color
            )
        )
        val separatorHeight = dp(1, requireContext())
        val separatorParams = LayoutParams(LayoutParams.MATCH_PARENT, separatorHeight)
        separatorParams.topToBottom = overlayContainer.getId()
        separatorParams.startToStart = LayoutParams.PARENT_ID
        separatorParams.endToEnd = LayoutParams.PARENT_ID
        separatorParams.setMargins(
            0,
            dp(16, requireContext()),
            0,
            dp(8, requireContext())
        )
        separator.setLayoutParams(separatorParams)
        pillLayout.addView(separator)


        return pillLayout
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    /**
     * After the dialog is shown, its standard sheet container is found, given the custom
     * background, expanded and made non-draggable. The sheet therefore opens at full height and
     * can't be dragged down to close.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog

        dialog.setOnShowListener { dialogInterface: DialogInterface ->
            val bottomSheetDialog = dialogInterface as BottomSheetDialog?
            val bottomSheet =
                bottomSheetDialog!!.findViewById<FrameLayout>(R.id.design_bottom_sheet)

            bottomSheet!!.setBackground(
                resources.getDrawable(
                    R.drawable.bottom_sheet_background,
                    null
                )
            )

            val behavior = BottomSheetBehavior.from(bottomSheet)
            behavior.state = BottomSheetBehavior.STATE_EXPANDED
            behavior.isDraggable = false
        }
        return dialog
    }

    /**
     * Converts sp to pixels with the font-scaled density and truncates. Example: at scaledDensity
     * 2.75, 16sp gives 44 and 14sp gives 38 (from 38.5).
     */
    fun spToPx(context: Context, sp: Float): Int {
        return (sp * context.getResources().getDisplayMetrics().scaledDensity).toInt()
    }

    /**
     * Builds the weather group. This is the group title, a radio group with one button per layer,
     * an opacity seek bar with a percent label, and the WEATHER_SEPARATOR_ID separator. Placement is done
     * with ConstraintSets at the end.
     */
    private fun createWeatherConditionUI(
        context: Context,
        pillLayout: ConstraintLayout,
        config: MapCarouselCustomConfigValueSettings
    ): ConstraintLayout? {
        // The content builder starts empty, so the title spans can run from 0 to titleName.length;
        // the info spans start at the length after that.
        val titleName = config.getGroupName(requireContext()) + " "
        val nameInfo = config.getGroupNameInfo(requireContext())

        val content = SpannableStringBuilder()
        content.append(titleName)
        val titleNameColor = ContextCompat.getColor(context, R.color.custom_pill_content_text_color)
        content.setSpan(
            ForegroundColorSpan(titleNameColor),
            0,
            titleName.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        val semibold = getFont(context, R.string.font_figtree_semi_bold)
        content.setSpan(
            TypefaceSpan(semibold),
            0,
            titleName.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        val titleNameSize = spToPx(context, 16f)
        content.setSpan(
            AbsoluteSizeSpan(titleNameSize),
            0,
            titleName.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        val start = content.length
        content.append(nameInfo)
        val nameInfoColor = ContextCompat.getColor(context, R.color.custom_pill_content_info_text_color)
        content.setSpan(ForegroundColorSpan(nameInfoColor), start, content.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        val regular = getFont(context, R.string.font_figtree_regular)
        content.setSpan(TypefaceSpan(regular), start, content.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        val nameInfoSize = spToPx(context, 14f)
        content.setSpan(AbsoluteSizeSpan(nameInfoSize), start, content.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        val name = AppCompatTextView(context)
        name.setId(View.generateViewId())
        name.setText(content)
        name.setMaxLines(2)
        name.setEllipsize(null)
        name.setBreakStrategy(LineBreaker.BREAK_STRATEGY_SIMPLE)
        // Added without layout params or constraints; its position comes from pillSet at the end
        // of this method.
        pillLayout.addView(name)

        val radioGroup = RadioGroup(context)
        radioGroup.setId(View.generateViewId())
        radioGroup.setOrientation(RadioGroup.VERTICAL)

        // One radio per layer, tagged with its layer id. In ADD mode the layer named
        // "map_layer_radar" starts checked, and the RadioGroup takes it as its checked button when
        // it is added. The compound drawable padding of 16 is in raw pixels, not dp.
        for (layer in config.getLayerList()) {
            val radioButton = AppCompatRadioButton(context)
            radioButton.setId(View.generateViewId())
            radioButton.setTag(layer.getLayerId())
            if (operationType.equals("ADD") && layer.getName().equals("map_layer_radar")) {
                radioButton.setChecked(true)
            }
            radioButton.setTextColor(ContextCompat.getColor(context, R.color.custom_pill_content_text_color))
            radioButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            radioButton.setTypeface(getFont(context, R.string.font_figtree_regular))
            radioButton.setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.custom_pill_content_text_color)))
            radioButton.setCompoundDrawablesWithIntrinsicBounds(getIcon(context, layer.getIconName())!!, 0, 0, 0)
            radioButton.setCompoundDrawablePadding(16)
            radioButton.setText(layer.getTitle(requireContext()))
            radioGroup.addView(radioButton)
        }

        // A width of 0 means match-constraints, so the group stretches between the parent's start
        // and end connections set by pillSet.
        radioGroup.setLayoutParams(
            ConstraintLayout.LayoutParams(dp(0, requireContext()), LayoutParams.WRAP_CONTENT)
        )
        pillLayout.addView(radioGroup)

        // Row holding the opacity label on the left, the percent text on the right and the seek
        // bar filling the space between them.
        val titleLayout = ConstraintLayout(context)
        titleLayout.setId(View.generateViewId())
        val fontPadding = dp(4, context)
        val endPadding = dp(30, context)
        val transparencyText = AppCompatTextView(context)
        transparencyText.setId(View.generateViewId())
        transparencyText.setText(config.getOpacityTitle(requireContext()))
        transparencyText.setTextColor(ContextCompat.getColor(context, R.color.custom_pill_content_text_color))
        transparencyText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        transparencyText.setTypeface(getFont(context, R.string.font_figtree_regular))

        val fontPercent = AppCompatTextView(context)
        fontPercent.setId(View.generateViewId())
        // Set by hand because setProgress(100) below runs before the change listener is attached
        // and so never updates this label.
        fontPercent.setText("100%")
        fontPercent.setTextColor(ContextCompat.getColor(context, R.color.custom_pill_content_text_color))
        fontPercent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
        fontPercent.setTypeface(getFont(context, R.string.font_figtree_regular))
        fontPercent.setPadding(fontPadding, 0, endPadding, 0)

        val seekBar = SeekBar(context, null, 0, R.style.SeekbarMaxHeight)
        seekBar.setId(View.generateViewId())
        seekBar.setTag(SEEKBAR_TAG)
        // The range is 0 to 100 so that progress reads directly as the percent shown and stored as
        // opacity.
        seekBar.setMax(100)
        seekBar.setProgress(100)
        seekBar.setProgressDrawable(
            ContextCompat.getDrawable(
                context,
                R.drawable.seekbar_transparency_style
            )
        )
        seekBar.setThumb(
            ContextCompat.getDrawable(
                context,
                R.drawable.map_transparency_thumb
            )
        )
        val seekbarPadding = dp(15, context)
        seekBar.setPadding(seekbarPadding, 0, seekbarPadding, 0)
        // Width 0 lets the ConstraintSet stretch the bar from 8dp after the label to 4dp before
        // the percent text.
        seekBar.setLayoutParams(LayoutParams(0, LayoutParams.WRAP_CONTENT))

        titleLayout.addView(transparencyText)
        titleLayout.addView(fontPercent)
        titleLayout.addView(seekBar)

        // Cloning the row copies its children's current params, so the connections below are added
        // to them. Each child is tied to both the top and bottom of the parent with 0.5 bias,
        // which centres it vertically.
        val set = ConstraintSet()
        set.clone(titleLayout)
        set.connect(transparencyText.getId(), START, PARENT_ID, START)
        set.connect(transparencyText.getId(), TOP, PARENT_ID, TOP)
        set.connect(transparencyText.getId(), BOTTOM, PARENT_ID, BOTTOM)
        set.setMargin(transparencyText.getId(), START, 0)
        set.setVerticalBias(transparencyText.getId(), 0.5f)

        set.connect(fontPercent.getId(), END, PARENT_ID, END)
        set.connect(fontPercent.getId(), TOP, PARENT_ID, TOP)
        set.connect(fontPercent.getId(), BOTTOM, PARENT_ID, BOTTOM)
        set.setMargin(fontPercent.getId(), END, dp(30, context))
        set.setVerticalBias(fontPercent.getId(), 0.5f)

        set.connect(seekBar.getId(), START, transparencyText.getId(), END, dp(8, context))
        set.connect(seekBar.getId(), END, fontPercent.getId(), START, dp(4, context))
        set.connect(seekBar.getId(), TOP, PARENT_ID, TOP)
        set.connect(seekBar.getId(), BOTTOM, PARENT_ID, BOTTOM)
        set.setVerticalBias(seekBar.getId(), 0.5f)

        set.applyTo(titleLayout)

        // Shows the current opacity value as a percentage next to the seek bar
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // Runs for user drags and for programmatic setProgress calls, such as restoring a
            // saved opacity.
            override fun onProgressChanged(bar: SeekBar?, progress: Int, fromUser: Boolean) {
                fontPercent.setText("$progress%")
            }

            override fun onStartTrackingTouch(bar: SeekBar?) {
            }

            override fun onStopTrackingTouch(bar: SeekBar?) {
            }
        })

        titleLayout.setLayoutParams(
            ConstraintLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
            )
        )
        pillLayout.addView(titleLayout)


        // Gets the fixed WEATHER_SEPARATOR_ID that the overlay title anchors to. It is a 1dp line
        // placed 16dp under the opacity row.
        val separator = View(context)
        separator.setId(WEATHER_SEPARATOR_ID)
        separator.setBackgroundColor(ContextCompat.getColor(context, R.color.custom_button_separator_color))
        val separatorHeight = dp(1, requireContext())
        val separatorParams = ConstraintLayout.LayoutParams(
            LayoutParams.MATCH_PARENT,
            separatorHeight
        )
        separatorParams.setMargins(0, dp(16, requireContext()), 0, dp(8, requireContext()))
        separator.setLayoutParams(separatorParams)
        pillLayout.addView(separator)

        // The whole pillLayout is cloned. Weather is built first, so at this point it holds only
        // this section's views. The chain runs name (8dp from the top), radio group, opacity row,
        // separator, each tied to the one above.
        val pillSet = ConstraintSet()
        pillSet.clone(pillLayout)
        pillSet.connect(name.getId(), TOP, PARENT_ID, TOP, dp(8, context))
        pillSet.connect(name.getId(), START, PARENT_ID, START)

        pillSet.connect(radioGroup.getId(), TOP, name.getId(), BOTTOM, dp(8, context))
        pillSet.connect(radioGroup.getId(), START, PARENT_ID, START)
        pillSet.connect(radioGroup.getId(), END, PARENT_ID, END)

        pillSet.connect(titleLayout.getId(), TOP, radioGroup.getId(), BOTTOM, dp(16, context))
        pillSet.connect(titleLayout.getId(), START, PARENT_ID, START)
        pillSet.connect(titleLayout.getId(), END, PARENT_ID, END)

        pillSet.connect(separator.getId(), TOP, titleLayout.getId(), BOTTOM, dp(16, context))
        pillSet.connect(separator.getId(), START, PARENT_ID, START)
        pillSet.connect(separator.getId(), END, PARENT_ID, END)

        pillSet.applyTo(pillLayout)

        return pillLayout
    }


    /**
     * Converts dp to pixels with the display density and truncates. Example: at density 2.625,
     * dp(15) gives 39 (from 39.375), and dp(0) is 0.
     */
    private fun dp(input: Int, context: Context): Int {
        val scale = context.getResources().getDisplayMetrics().density
        return (input * scale).toInt()
    }

    /**
     * Loads "fonts/<string resource>.ttf" from assets. A new Typeface is created on every call,
     * and a missing asset throws instead of falling back.
     */
    private fun getFont(context: Context, id: Int): Typeface {
        return Typeface.createFromAsset(
            context.getAssets(),
            "fonts/" + context.getResources().getString(id) + ".ttf"
        )
    }

    /**
     * getIdentifier returns 0, not null, when no drawable has that name, so the callers' !! never
     * fails.
     */
    private fun getIcon(context: Context, name: String?): Int? {
        return context.getResources()
            .getIdentifier(name, "drawable", context.getPackageName())
    }

    /**
     * Save reports operationType "ADD" or "UPDATE" with the stored settings. Delete reports
     * "DELETE" with null settings. Both are called before the sheet dismisses itself.
     */
    interface OnCustomMapSaveEvent {
        fun onCustomMapSaved(
            operationType: String?,
            name: String?,
            buttonId: String?,
            settings: MapCarouselButtonSettingsImpl?
        )
    }
}
