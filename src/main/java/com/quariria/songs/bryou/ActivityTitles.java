package com.quariria.songs.bryou;

import android.content.Context;

/**
 * Titles of the app's screens, in the order of the activity_000_classes array.
 */
final class ActivityTitles {
    private ActivityTitles() {
    }

    static String getTitle(Context context, int index) {
        String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
        return (index >= 0 && index < titles.length) ? titles[index] : context.getString(R.string.app_name);
    }
}
