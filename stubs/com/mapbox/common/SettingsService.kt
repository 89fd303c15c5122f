// Stand-in for the Mapbox Maps SDK (it draws nothing): the process-wide settings that every map
// reads, such as the language and world view of the labels.
package com.mapbox.common

import com.mapbox.bindgen.Value

/**
 * The SDK also has PERSISTENT storage; only NON_PERSISTENT exists here.
 */
enum class SettingsServiceStorageType { NON_PERSISTENT }

object MapboxCommonSettings {
    const val LANGUAGE = "com.mapbox.common.language"
    const val WORLDVIEW = "com.mapbox.common.worldview"
}

class SettingsService internal constructor() {
    private val values = HashMap<String, Value>()

    fun set(key: String, value: Value) {
        values[key] = value
    }

    fun get(key: String): Value? = values[key]
}

object SettingsServiceFactory {
    private val services = HashMap<SettingsServiceStorageType, SettingsService>()

    fun getInstance(storageType: SettingsServiceStorageType) = services.getOrPut(storageType) { SettingsService() }
}
