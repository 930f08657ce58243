package com.pritarex.annoyingsounds;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours from the activity's theme and from theme overlays such as toolbar_theme.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The resource an attribute of the activity's theme points to, 0 when it has none.
     */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static int resolveColor(Context context, int attr) {
        return resolveColor(context.getTheme(), attr, Color.BLACK);
    }

    /**
     * A copy of the activity's theme with the style laid over it.
     */
    public static Resources.Theme loadStyle(Context context, int styleId) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        theme.applyStyle(styleId, true);
        return theme;
    }

    public static int getTextColor(Resources.Theme theme) {
        return resolveColor(theme, android.R.attr.textColorPrimary, Color.WHITE);
    }

    /**
     * The theme's secondary text colour, for controls that are off; the accent at half strength
     * when the theme has none.
     */
    public static int getInactiveColor(Resources.Theme theme, int accentColor) {
        return resolveColor(theme, android.R.attr.textColorSecondary, (accentColor & 0x00FFFFFF) | 0x80000000);
    }

    private static int resolveColor(Resources.Theme theme, int attr, int fallback) {
        TypedValue value = new TypedValue();
        if(!theme.resolveAttribute(attr, value, true)) {
            return fallback;
        }
        if(value.resourceId != 0) {
            return theme.getResources().getColorStateList(value.resourceId).getDefaultColor();
        }
        return value.data;
    }
}
