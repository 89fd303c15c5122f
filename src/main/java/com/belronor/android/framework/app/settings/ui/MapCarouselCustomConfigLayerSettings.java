package com.belronor.android.framework.app.settings.ui;

import android.content.Context;

/**
 * One layer that the custom map button editor offers: its id (unique over all groups), name (e.g.
 * "map_layer_radar"), icon (a drawable's name) and title.
 */
public class MapCarouselCustomConfigLayerSettings {
    /**
     * MainActivity gives the no-layer choice the id "none".
     */
    private final String layerId;
    private final String name;
    private final String iconName;

    public MapCarouselCustomConfigLayerSettings(String layerId, String name, String iconName) {
        this.layerId = layerId;
        this.name = name;
        this.iconName = iconName;
    }

    public String getLayerId() {
        return layerId;
    }

    public String getName() {
        return name;
    }

    public String getIconName() {
        return iconName;
    }

    /** The string resource named by the name, or the name itself. */
    public CharSequence getTitle(Context context) {
        // A null name gives null, since resolve skips the lookup for it.
        return MapCarouselCustomConfigValueSettings.resolve(context, name);
    }
}
