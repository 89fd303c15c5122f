package com.belronor.android.framework.app.settings.ui;

import android.content.Context;

import java.util.List;

/**
 * One group of layers in the custom map button editor: its type ("WeatherConditions", "Overlays"
 * or "Alerts"), title, info text, opacity title and layers. Texts that are names of string
 * resources are shown as those strings.
 */
public class MapCarouselCustomConfigValueSettings {
    private final String type;
    private final String groupName;
    private final String groupNameInfo;
    private final String opacityTitle;
    private final List<MapCarouselCustomConfigLayerSettings> layerList;

    public MapCarouselCustomConfigValueSettings(String type, String groupName, String groupNameInfo,
            String opacityTitle, List<MapCarouselCustomConfigLayerSettings> layerList) {
        this.type = type;
        this.groupName = groupName;
        this.groupNameInfo = groupNameInfo;
        this.opacityTitle = opacityTitle;
        // The list is kept as given, not copied.
        this.layerList = layerList;
    }

    public String getType() {
        return type;
    }

    public String getGroupName(Context context) {
        return resolve(context, groupName);
    }

    public String getGroupNameInfo(Context context) {
        return resolve(context, groupNameInfo);
    }

    public String getOpacityTitle(Context context) {
        return resolve(context, opacityTitle);
    }

    public List<MapCarouselCustomConfigLayerSettings> getLayerList() {
        return layerList;
    }

    /** The string resource named text, or text itself when there is none. */
    static String resolve(Context context, String text) {
        // getIdentifier gives 0 when the package has no string of that name. Null text skips the
        // lookup, and context must be non-null otherwise.
        int id = text == null ? 0 : context.getResources().getIdentifier(text, "string", context.getPackageName());
        // For example, "map_opacity" shows as that string resource, while plain text without a
        // matching resource shows as it is.
        return id != 0 ? context.getString(id) : text;
    }
}
