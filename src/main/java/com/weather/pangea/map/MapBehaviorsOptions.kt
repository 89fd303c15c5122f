package com.weather.pangea.map

/** Initial gesture behaviors of a viewport; none are offered yet, so it holds nothing. */
class MapBehaviorsOptions
