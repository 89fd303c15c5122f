package com.weather.pangea.geography

/** How tile rows are counted: WMTS from the north, TMS from the south. */
enum class TileScheme {
    WMTS,
    /**
     * At zoom z, TMS row y is WMTS row 2^z - 1 - y. At zoom 2, row 0 becomes row 3.
     */
    TMS
}
