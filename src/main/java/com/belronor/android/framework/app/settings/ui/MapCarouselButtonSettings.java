package com.belronor.android.framework.app.settings.ui;

import android.content.Context;

/** One button (pill) of the map's layer carousel. */
public interface MapCarouselButtonSettings {
    /** "custom" (a user's button), "special" (the local radar button) or another kind. */
    String getType();

    /** The display name with a context, the stored name without one (null). */
    String getName(Context context);

    /**
     * Parsed buttons are keyed by this id, and the stored JSON must have it.
     */
    String getButtonId();

    boolean isEnabled();
}
