package com.belronor.wxlib.map;

import android.sax.Element;

/**
 * Reads one settings store's section of the settings XML.
 */
public interface WSISettingsParser {

    /**
     * Attaches the listeners for this parser's section to the child of the given element.
     */
    void init(Element parentElement);
}
