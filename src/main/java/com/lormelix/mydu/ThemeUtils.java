package com.lormelix.mydu;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;

/**
 * Reads colors and styles from the current theme and from theme overlays such as the toolbar's.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    // The color the given attribute resolves to in the context's theme, or 0 if it has none.
    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        if ((value.type >= TypedValue.TYPE_FIRST_COLOR_INT) && (value.type <= TypedValue.TYPE_LAST_COLOR_INT)) {
            return value.data;
        }
        return (value.resourceId != 0) ? ContextCompat.getColor(context, value.resourceId) : 0;
    }

    // The style or theme resource the given attribute names in the context's theme, or 0.
    public static int getThemeRes(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    // The context's theme with the given theme resource applied over it.
    public static Resources.Theme getTheme(Context context, int themeRes) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        theme.applyStyle(themeRes, true);
        return theme;
    }

    // The theme's primary text color.
    public static int getThemeColor(Resources.Theme theme) {
        return getColor(theme, android.R.attr.textColorPrimary, Color.WHITE);
    }

    // The theme's secondary text color, used for icons that are off, or the fallback.
    public static int getIconColor(Resources.Theme theme, int fallback) {
        return getColor(theme, android.R.attr.textColorSecondary, fallback);
    }

    private static int getColor(Resources.Theme theme, int attr, int fallback) {
        TypedArray a = theme.obtainStyledAttributes(new int[] {attr});
        try {
            return a.getColor(0, fallback);
        }
        finally {
            a.recycle();
        }
    }
}
