package com.belronor.android.framework.app.settings.ui;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * A carousel button: id, name, type, opacity (0 to 100) and the layers it shows, in order. A name
 * that is the name of a string resource (e.g. "map_layer_radar") is shown as that string.
 */
public class MapCarouselButtonSettingsImpl implements MapCarouselButtonSettings {
    private String buttonId;
    private String name;
    private String type;
    /**
     * A percentage: 100 is fully opaque, and MainActivity divides it by 100 for the map layer.
     */
    private double opacity = 100;
    /**
     * Not written to or read from the JSON, so every parsed button is enabled.
     */
    private boolean enabled = true;
    private List<MapCarouselButtonConfigurationSettingsImpl> configuration = new ArrayList<>();

    @Override
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public String getName(Context context) {
        // Null gives the raw name, which is what the parser stores; a resolved title would not
        // round-trip.
        return context == null ? name : MapCarouselCustomConfigValueSettings.resolve(context, name);
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getButtonId() {
        return buttonId;
    }

    public void setButtonId(String buttonId) {
        this.buttonId = buttonId;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public double getOpacity() {
        return opacity;
    }

    public void setOpacity(double opacity) {
        this.opacity = opacity;
    }

    public List<MapCarouselButtonConfigurationSettingsImpl> getConfiguration() {
        return configuration;
    }

    public void setConfiguration(List<MapCarouselButtonConfigurationSettingsImpl> configuration) {
        // Keeps the given list itself, so later changes to that list show in this button.
        this.configuration = configuration;
    }
}
