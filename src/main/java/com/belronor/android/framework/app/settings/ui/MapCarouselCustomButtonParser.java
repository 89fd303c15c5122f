package com.belronor.android.framework.app.settings.ui;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The custom buttons as JSON, a list in the order of the map:
 * [{"buttonId":…,"name":…,"type":…,"opacity":…,"configuration":[{"name":…,"layerId":…},…]},…]
 */
public final class MapCarouselCustomButtonParser {
    private MapCarouselCustomButtonParser() {
    }

    /**
     * Each map key is written as "buttonId" in place of the button's own id. The map's insertion
     * order becomes the list order.
     */
    public static String convertMapToJson(LinkedHashMap<String, MapCarouselButtonSettingsImpl> map) {
        JSONArray buttons = new JSONArray();
        try {
            for (Map.Entry<String, MapCarouselButtonSettingsImpl> entry : map.entrySet()) {
                MapCarouselButtonSettingsImpl button = entry.getValue();
                JSONArray layers = new JSONArray();
                for (MapCarouselButtonConfigurationSettingsImpl layer : button.getConfiguration()) {
                    layers.put(new JSONObject().put("name", layer.getName()).put("layerId", layer.getLayerId()));
                }
                // The raw name (getName(null)) is stored, so a resource name such as
                // "map_layer_radar" reads back unchanged.
                buttons.put(new JSONObject().put("buttonId", entry.getKey()).put("name", button.getName(null))
                        .put("type", button.getType()).put("opacity", button.getOpacity())
                        .put("configuration", layers));
            }
        } catch (JSONException e) {
            // put throws JSONException for values JSON cannot hold, such as a NaN or infinite
            // opacity. It is rethrown unchecked.
            throw new IllegalArgumentException(e);
        }
        return buttons.toString();
    }

    /** The map keyed by button id, in the stored order; null when the text is not such a list. */
    public static LinkedHashMap<String, MapCarouselButtonSettingsImpl> parseJsonToMap(String json) {
        LinkedHashMap<String, MapCarouselButtonSettingsImpl> map = new LinkedHashMap<>();
        try {
            JSONArray buttons = new JSONArray(json);
            for (int i = 0; i < buttons.length(); i++) {
                JSONObject item = buttons.getJSONObject(i);
                MapCarouselButtonSettingsImpl button = new MapCarouselButtonSettingsImpl();
                // "buttonId" and "configuration" are required: a missing one throws and the whole
                // parse gives null.
                button.setButtonId(item.getString("buttonId"));
                button.setName(item.optString("name"));
                button.setType(item.optString("type"));
                // A missing opacity means fully opaque.
                button.setOpacity(item.optDouble("opacity", 100));
                List<MapCarouselButtonConfigurationSettingsImpl> configuration = new ArrayList<>();
                JSONArray layers = item.getJSONArray("configuration");
                for (int j = 0; j < layers.length(); j++) {
                    MapCarouselButtonConfigurationSettingsImpl layer = new MapCarouselButtonConfigurationSettingsImpl();
                    layer.setName(layers.getJSONObject(j).optString("name"));
                    layer.setLayerId(layers.getJSONObject(j).optString("layerId"));
                    configuration.add(layer);
                }
                button.setConfiguration(configuration);
                // A repeated id replaces the earlier button but keeps the earlier position, as a
                // LinkedHashMap does.
                map.put(button.getButtonId(), button);
            }
        } catch (JSONException e) {
            // One malformed entry discards every button, not just that one.
            return null;
        }
        return map;
    }
}
