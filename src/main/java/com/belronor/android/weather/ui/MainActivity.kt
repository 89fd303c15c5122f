package com.belronor.android.weather.ui

import android.os.Bundle
import android.text.format.DateFormat
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.SeekBar

import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.belronor.android.framework.app.settings.ui.MapCarouselButtonSettings
import com.belronor.android.framework.app.settings.ui.MapCarouselButtonSettingsImpl
import com.belronor.android.framework.app.settings.ui.MapCarouselCustomButtonParser
import com.belronor.android.framework.app.settings.ui.MapCarouselCustomConfigLayerSettings
import com.belronor.android.framework.app.settings.ui.MapCarouselCustomConfigValueSettings
import com.belronor.android.framework.log.ALog
import com.belronor.android.framework.map.pills.PillsLayoutAdapter
import com.belronor.android.framework.utils.DestinationEndPoint
import com.belronor.android.weather.ui.fragment.mapfragments.CalloutPresentation
import com.belronor.android.weather.ui.fragment.mapfragments.LayerConfigurationBottomSheet
import com.belronor.android.weather.ui.fragment.mapfragments.LocalRadarOptionsBottomSheet
import com.belronor.android.weather.ui.fragment.mapfragments.MapCalloutsListBottomSheet
import com.belronor.android.weather.ui.fragment.mapfragments.MaxMobileSeekBar
import com.belronor.android.weather.ui.fragment.mapfragments.RasterLayerAnimDataCollectorClass
import com.belronor.android.weather.ui.fragment.mapfragments.TrafficWebFragment
import com.weather.mapsdk.TWCMapSDK
import com.weather.mapsdk.TWCMapSDKFeatureProtocol
import com.weather.mapsdk.TWCMapView
import com.weather.mapsdk.container.AnimatorData
import com.weather.mapsdk.enums.TWCMapSDKAlertLayerType
import com.weather.mapsdk.enums.TWCMapSDKFeatureLayerType
import com.weather.mapsdk.enums.TWCMapSDKRasterLayerType
import com.weather.mapsdk.enums.TWCMapSDKStyle
import com.weather.mapsdk.enums.TWCMapSDKUnits
import com.weather.mapsdk.exception.TWCMapException
import com.weather.mapsdk.interfaces.OnTWCMapReadyCallback
import com.weather.mapsdk.interfaces.OnTWCMapTouchEventCallback
import com.weather.mapsdk.layers.TWCMapSDKAlertLayer
import com.weather.mapsdk.layers.TWCMapSDKFeatureLayer
import com.weather.mapsdk.layers.TWCMapSDKLayer
import com.weather.mapsdk.layers.TWCMapSDKLocalRadarLayer
import com.weather.mapsdk.layers.TWCMapSDKRasterLayer
import com.weather.mapsdk.models.radar.LocalRadarSiteInfo
import com.weather.mapsdk.props.MapSdkOptions
import com.wlex.android.weather.R

import java.util.Date
import java.util.TimeZone

/**
 * The launcher screen: the map with its layer pills and timeline. The built-in pills come from
 * res/raw/map_buttons.json, the user's own after them from the custom button editor's store. A pill
 * shows its layers; its edit icon opens the editor, the local radar pill's dropdown the site picker.
 * A tap on the map opens the callouts; the action bar leads to the other destinations.
 */
class MainActivity : AppCompatActivity(), PillsLayoutAdapter.OnItemClickListener,
    LayerConfigurationBottomSheet.OnCustomMapSaveEvent, OnTWCMapReadyCallback, OnTWCMapTouchEventCallback {

    private lateinit var mapView: TWCMapView
    private lateinit var timeline: MaxMobileSeekBar
    private lateinit var pills: PillsLayoutAdapter
    private val builtIns: List<MapCarouselButtonSettingsImpl> by lazy {
        resources.openRawResource(R.raw.map_buttons).bufferedReader().use {
            // The parser gives null for malformed text, so a bad map_buttons.json crashes the
            // first use here.
            MapCarouselCustomButtonParser.parseJsonToMap(it.readText())!!.values.toList()
        }
    }
    /**
     * map_buttons.json must hold a "special" button or first throws. This is the same object as in
     * the pill list, so renaming it renames the pill.
     */
    private val radarPill get() = builtIns.first { it.type == "special" }
    private var radarSite: LocalRadarSiteInfo? = null
    private val shown = mutableListOf<TWCMapSDKLayer>()
    private val collector = RasterLayerAnimDataCollectorClass()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        mapView = findViewById(R.id.map_view)
        timeline = findViewById(R.id.timeline)
        pills = PillsLayoutAdapter(buttons(), 0, this)
        findViewById<RecyclerView>(R.id.pills).apply {
            layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
            adapter = pills
        }
        timeline.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {
                // Only drags move the map; the collector's own updates (fromUser false) do not
                // feed back. A progress of 40 gives 0.4.
                if (fromUser && mapView.isMapViewInitialized()) mapView.setAnimationProgress(progress / 100f)
            }

            override fun onStartTrackingTouch(bar: SeekBar) {}
            override fun onStopTrackingTouch(bar: SeekBar) {}
        })
        supportFragmentManager.addOnBackStackChangedListener {
            // The destination container shows only while a destination is on the back stack.
            findViewById<View>(R.id.destination).visibility =
                if (supportFragmentManager.backStackEntryCount > 0) View.VISIBLE else View.GONE
        }

        // The SDK is registered before the map is initialised.
        TWCMapSDK.getInstance(applicationContext).register(MapSdkOptions(getString(R.string.map_sdk_api_key)))
        mapView.setTouchListener(this)
        mapView.initMap(TWCMapSDKStyle.Light, this)
    }

    override fun onMapReady(mapView: TWCMapView) {
        // The first site whose status is "online" in any case is picked; with none, null gives the
        // pill its default name.
        pickRadar(mapView.getLocalRadarSiteInfo().firstOrNull { it.status.equals("online", true) })
        show(builtIns[0])
    }

    override fun onTap(features: List<TWCMapSDKFeatureProtocol>) {
        val units = CalloutPresentation.Units(mapView.getUnits() == TWCMapSDKUnits.Imperial)
        MapCalloutsListBottomSheet(features, CalloutPresentation(TimeZone.getDefault(), null, null, units))
            .show(supportFragmentManager, "callouts")
    }

    override fun onDestroy() {
        // Stops the timeline updates before the views go away.
        collector.stopCollecting()
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(R.string.traffic).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The menu holds only the traffic item, so any selection opens it.
        open(DestinationEndPoint.TRAFFIC)
        return true
    }

    private fun open(destination: DestinationEndPoint) {
        val screen = when (destination) {
            DestinationEndPoint.TRAFFIC -> TrafficWebFragment()
        }
        // Back pops this entry, which hides the container again.
        supportFragmentManager.beginTransaction().replace(R.id.destination, screen).addToBackStack(destination.name).commit()
    }

    /** The built-in buttons, then the user's own. */
    private fun buttons(): List<MapCarouselButtonSettingsImpl> = builtIns +
        (PreferenceManager.getDefaultSharedPreferences(this).getString("custom_button_list", null)
            ?.let { MapCarouselCustomButtonParser.parseJsonToMap(it)!!.values } ?: emptyList())

    /** The editor's layer groups: the built-in buttons' layers by type, "None" first of the weather layers. */
    private fun customConfigs() = listOf("WeatherConditions", "Overlays", "Alerts").map { type ->
        val none = if (type == "WeatherConditions") listOf(MapCarouselCustomConfigLayerSettings("none", "map_layer_none", "")) else emptyList()
        // The group texts are resource names such as "map_group_Overlays", shown as strings where
        // those exist.
        MapCarouselCustomConfigValueSettings(type, "map_group_$type", "map_group_info_$type", "map_opacity",
            none + builtIns.filter { it.type == type }.flatMap { it.configuration }
                .map { MapCarouselCustomConfigLayerSettings(it.layerId, it.name, "") })
    }

    override fun onItemClick(model: MapCarouselButtonSettings?, isEditClicked: Boolean, fromAddButton: Boolean) {
        // The order matters. Add comes first, then editing a custom button. Then the site picker
        // opens for any other edit icon, or for the radar pill while no site is picked. Anything
        // else is shown.
        when {
            fromAddButton -> LayerConfigurationBottomSheet(customConfigs(), "", "", "ADD", this).show(supportFragmentManager, "custom")
            // Past fromAddButton, the model must be non-null.
            isEditClicked && model!!.type == "custom" ->
                LayerConfigurationBottomSheet(customConfigs(), model.buttonId, model.getName(null), "UPDATE", this)
                    .show(supportFragmentManager, "custom")
            isEditClicked || model!!.type == "special" && radarSite == null ->
                LocalRadarOptionsBottomSheet(radarPill.getName(this), radarSite?.siteId ?: "", mapView.getLocalRadarSiteInfo()) {
                    pickRadar(it)
                    // Selects the radar pill, since the pick came from its picker rather than a
                    // tap on it.
                    pills.setSelectedPosition(pills.currentListItems.indexOf(radarPill))
                    show(radarPill)
                }.show(supportFragmentManager, "radars")
            else -> show(model!!)
        }
    }

    override fun onCustomMapSaved(operationType: String?, name: String?, buttonId: String?, settings: MapCarouselButtonSettingsImpl?) {
        // Rebuilds the pills from the stored list, with the built-in buttons first.
        pills.updateListItems(buttons())
    }

    /** The local radar pill takes the site's name, or its own once the sites are known and none is online. */
    private fun pickRadar(site: LocalRadarSiteInfo?) {
        radarSite = site
        radarPill.setName(site?.name ?: getString(R.string.map_button_local_radar))
        // Redraws the pills so the renamed radar pill shows its new name.
        pills.notifyDataSetChanged()
    }

    /** Replaces the layers on the map with the button's, and follows the first animated one on the timeline. */
    private fun show(button: MapCarouselButtonSettings) {
        // Before the map is ready this does nothing; onMapReady shows the first button.
        if (!mapView.isMapViewInitialized()) return
        // Old timeline updates stop before their layers are removed.
        collector.stopCollecting()
        shown.forEach(mapView::removeLayer)
        shown.clear()
        try {
            shown += if (button.type == "special") listOf(TWCMapSDKLocalRadarLayer(this, listOf(radarSite!!.siteId!!), false))
            else layersOf((button as MapCarouselButtonSettingsImpl).configuration.map { it.layerId })
        } catch (e: TWCMapException) {
            // When a layer cannot be built, this button shows nothing.
            ALog.e.tagMsg(this, "Layer not shown ", e)
        }
        // Keeps the added layers and every local radar layer, so the next show removes them all.
        // Opacity 60 becomes 0.6.
        shown.retainAll { layer ->
            (layer as? TWCMapSDKRasterLayer)?.setAnimatorDataCallback(animatorData)
            (layer as? TWCMapSDKLocalRadarLayer)?.setAnimatorDataCallback(animatorData)
            // A local radar layer adds its site layers once the sites load, after addLayer said false.
            mapView.addLayer(layer).also { if (it) layer.opacity = (button as MapCarouselButtonSettingsImpl).opacity / 100 } ||
                layer is TWCMapSDKLocalRadarLayer
        }
        // The first layer with animation state drives the timeline.
        val state = shown.firstNotNullOfOrNull { (it as? TWCMapSDKRasterLayer)?.animatorInfoState ?: (it as? TWCMapSDKLocalRadarLayer)?.animatorInfoState }
        // Resets the divider until animator data places it again.
        timeline.setDividerPosition(0f)
        // Progress 0.25 moves the seek bar to 25.
        state?.let { collector.startCollecting(it) { info -> timeline.progress = (info.progress * 100).toInt() } }
    }

    /** The SDK layers that carousel layer ids name: raster and feature layer types, and one layer for the alert types. */
    private fun layersOf(ids: List<String>): List<TWCMapSDKLayer> {
        // All alert types go into one alert layer.
        val alerts = TWCMapSDKAlertLayerType.entries.filter { it.name in ids }
        // Ids that name no layer type, such as "none", are dropped; the others keep their order.
        return ids.mapNotNull { id ->
            TWCMapSDKRasterLayerType.entries.find { it.name == id }?.let(::TWCMapSDKRasterLayer)
                ?: TWCMapSDKFeatureLayerType.entries.find { it.name == id }?.let(::TWCMapSDKFeatureLayer)
        } + listOfNotNull(alerts.takeIf { it.isNotEmpty() }?.let { TWCMapSDKAlertLayer(this).apply { it.forEach(::addAlertType) } })
    }

    /** Marks the last observed frame on the timeline when a layer has both observed and forecast frames. */
    private val animatorData = object : TWCMapSDKRasterLayer.AnimatorDataCallback {
        // The views are touched on the UI thread, whichever thread the SDK calls from.
        override fun onAnimatorDataCallback(data: AnimatorData) = runOnUiThread {
            val observed = data.observedToPlaybackTime
            if (observed.isNotEmpty() && data.futureToPlaybackTime.isNotEmpty()) {
                // Uses the device's 12- or 24-hour setting.
                timeline.setNowTimeText(DateFormat.getTimeFormat(this@MainActivity).format(Date(observed.last())))
                // 6 observed and 4 forecast frames put the divider at 60.
                timeline.setDividerPosition(observed.size * 100f / (observed.size + data.futureToPlaybackTime.size))
            }
        }
    }
}
