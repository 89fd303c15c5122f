package com.weather.mapsdk;

/**
 * Generated resource ids for strings, used for the access and connectivity messages of the map
 * layers.
 */
public abstract class R$string {
    public static final int no_data_access = 2132018134;
    public static final int no_internet_server_not_available = 2132018136;
    public static final int no_layer_access = 2132018137;
}
