package com.belronor.wxlib.map;

import android.content.Context;
import android.content.SharedPreferences;

import com.belronor.wxlib.map.settings.WSIMapSettingsHolder;

/**
 * Base of the map settings stores: keeps the preferences they are stored in, and joins the holder,
 * which reads each store's defaults from the settings XML through {@link #createParser()}.
 */
public abstract class AbstractWSIMapSettingsImpl {

    protected final SharedPreferences mPrefs;

    protected AbstractWSIMapSettingsImpl(Context context, WSIMapSettingsHolder holder,
                                         SharedPreferences prefs) {
        mPrefs = prefs;
        // Registers before a subclass has set its own fields; createParser must wait until the
        // holder asks for it.
        holder.addSettings(this);
    }

    public abstract WSISettingsParser createParser();
}
