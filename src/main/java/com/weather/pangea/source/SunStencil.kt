package com.weather.pangea.source

/** A mask the tile server applies to its tiles, given as the query that asks for it. */
class SunStencil(val queryString: String?)
