package com.weather.mapsdk.props

/**
 * What a granted provisioning check leaves: [apiKey] is the basemap access token; the SUN key and
 * product set serve the weather layers; [weatherData] "true" allows them.
 */
class MapOptions private constructor(
    val apiKey: String,
    val sunApiKey: String?,
    val sunProductSet: String?,
    val weatherData: String?
) {
    /**
     * Only apiKey is required; the SUN key, product set and weatherData stay null unless set.
     */
    class Builder(private val apiKey: String) {
        private var sunApiKey: String? = null
        private var sunProductSet: String? = null
        private var weatherData: String? = null

        fun setSunApiKey(sunApiKey: String?) = apply { this.sunApiKey = sunApiKey }
        fun setSunProductSet(sunProductSet: String?) = apply { this.sunProductSet = sunProductSet }
        fun setWeatherData(weatherData: String?) = apply { this.weatherData = weatherData }
        /**
         * Each call makes a new MapOptions from the values set so far.
         */
        fun build() = MapOptions(apiKey, sunApiKey, sunProductSet, weatherData)
    }
}
