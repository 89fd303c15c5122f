package com.weather.pangea.map

/** The world view, a region code such as "US", that regionalized borders and labels follow. */
data class WorldView(val code: String)
