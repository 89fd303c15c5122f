package com.belronor.wxlib.map;

import android.sax.Element;

/**
 * A {@link WSISettingsParser} for the child element named by {@link #getTargetElementName()}.
 */
public abstract class AbstractWSISettingsParser implements WSISettingsParser {

    @Override
    public void init(Element parentElement) {
        // Only the named child is handed on; subclasses set their listeners on it, not on the
        // parent.
        initSettingsElement(parentElement.getChild(getTargetElementName()));
    }

    protected abstract void initSettingsElement(Element element);

    protected abstract String getTargetElementName();
}
