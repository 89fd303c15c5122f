package com.belronor.wxlib.map.settings;

import android.sax.Element;

import com.belronor.wxlib.map.AbstractWSIMapSettingsImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the map settings stores made with it, and attaches their parsers to the settings XML.
 */
public class WSIMapSettingsHolder {

    /**
     * Kept in the order the stores were made, which is the order their parsers attach.
     */
    private final List<AbstractWSIMapSettingsImpl> mSettings = new ArrayList<>();

    public void addSettings(AbstractWSIMapSettingsImpl settings) {
        mSettings.add(settings);
    }

    /**
     * Lets every store read its section, a child of the given element, when the XML is parsed.
     */
    public void initSettingsElements(Element parentElement) {
        for (AbstractWSIMapSettingsImpl settings : mSettings) {
            // A new parser is made on every call, so each call attaches the listeners again.
            settings.createParser().init(parentElement);
        }
    }
}
