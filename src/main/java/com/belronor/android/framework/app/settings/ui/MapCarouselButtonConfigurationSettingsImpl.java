package com.belronor.android.framework.app.settings.ui;

/** One layer of a carousel button: its name (e.g. "map_layer_radar") and its layer id. */
public class MapCarouselButtonConfigurationSettingsImpl {
    private String name;
    /**
     * Both fields start null; the parser sets a missing one to an empty string.
     */
    private String layerId;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLayerId() {
        return layerId;
    }

    public void setLayerId(String layerId) {
        this.layerId = layerId;
    }
}
