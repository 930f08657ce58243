package com.pritarex.annoyingsounds;

import android.content.Context;

public final class AppUtils {
    private AppUtils() {
    }

    /**
     * The title of the dashboard entry at index in activity_000_classes; the app's name for an
     * index outside the list, such as -1 for a screen it does not list.
     */
    public static String getActivityTitle(Context context, int index) {
        String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
        return ((index >= 0) && (index < titles.length)) ? titles[index] : context.getString(R.string.app_name);
    }
}
