package com.lormelix.mydu;

import android.content.Context;

/**
 * Texts and colors for showing and sharing playlist items.
 */
public final class ItemTextUtils {

    private ItemTextUtils() {
    }

    // The theme's accent color.
    public static int getAccent(Context context) {
        return ThemeUtils.resolveColor(context, R.attr.colorAccent);
    }

    /**
     * The name shared when nothing is playing: the app's name. The accent color is for styled
     * text; the shared text is plain, so it takes none.
     */
    public static String getDefaultName(Context context, int accentColor) {
        return context.getString(R.string.app_name);
    }
}
