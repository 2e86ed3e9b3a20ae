package com.quariria.songs.bryou;

import android.content.Context;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours and themes from the current theme's attributes.
 */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The theme resource that attr names, or 0 when the theme sets none. */
    static int resolveToolbarTheme(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static Context themedContext(Context context, int themeId) {
        return new ContextThemeWrapper(context, themeId);
    }

    /** The primary text colour of the context's theme. */
    static int resolveTextColor(Context context) {
        return resolveColorAttr(context, android.R.attr.textColorPrimary);
    }

    /** The secondary text colour of the context's theme, or color when it sets none. */
    static int tintFor(Context context, int color) {
        int tint = resolveColorAttr(context, android.R.attr.textColorSecondary);
        return tint != 0 ? tint : color;
    }

    /** The colour that attr names in the context's theme, or 0 when it names none. */
    static int resolveColorAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        if (value.resourceId != 0) {
            return AppCompatResources.getColorStateList(context, value.resourceId).getDefaultColor();
        }
        return value.data;
    }
}
