package com.weather.pangea.mapbox.internal

import com.mapbox.bindgen.Value
import com.mapbox.common.MapboxCommonSettings
import com.mapbox.common.SettingsServiceFactory
import com.mapbox.common.SettingsServiceStorageType
import com.weather.pangea.map.WorldView
import java.util.Locale

/** The language and world view of the map's labels, for every map of the process. */
internal interface MapboxSettingsService {
    var locale: Locale
    var worldView: WorldView
}

/**
 * Keeps the label settings in the engine's settings service, which every map reads: the locale as
 * its language tag, the world view as its code.
 */
internal class AndroidMapboxSettingsService : MapboxSettingsService {
    /**
     * Non-persistent storage, so these values last only while the process runs and are never
     * written to disk.
     */
    private val settings = SettingsServiceFactory.getInstance(SettingsServiceStorageType.NON_PERSISTENT)

    /**
     * A missing value, or one that is not text, reads as a blank tag rather than failing.
     */
    override var locale: Locale
        get() = Locale.forLanguageTag(settings.get(MapboxCommonSettings.LANGUAGE)?.contents as? String ?: "")
        set(value) = settings.set(MapboxCommonSettings.LANGUAGE, Value.valueOf(value.toLanguageTag()))

    /**
     * The value is rebuilt from the stored code on each read. A missing code gives a blank code,
     * never null.
     */
    override var worldView: WorldView
        get() = WorldView(settings.get(MapboxCommonSettings.WORLDVIEW)?.contents as? String ?: "")
        set(value) = settings.set(MapboxCommonSettings.WORLDVIEW, Value.valueOf(value.code))
}
