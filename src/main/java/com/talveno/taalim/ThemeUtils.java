/*
 * Static helpers that resolve theme attributes with references followed; getAccentColor and
 * getIconColor build on getThemeColor, whose -1 means no colour was found.
 */
package com.talveno.taalim;

import android.content.Context;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours and themes from a context's theme.
 */
public class ThemeUtils {
    /**
     * The colour the theme gives attr, or -1 when it gives none.
     */
    public static int getThemeColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            // A colour written directly in the theme comes back as its ARGB value.
            if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
                return value.data;
            }
            if (value.resourceId != 0) {
                // A reference to a colour resource or state list yields its default colour.
                return context.getResources().getColorStateList(value.resourceId).getDefaultColor();
            }
        }
        return -1;
    }

    /**
     * The resource the theme gives attr, or 0.
     */
    public static int getThemeResource(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Returns whatever resource the attribute resolves to; a value with no resource behind it
        // also gives 0.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context getThemeContext(Context context, int themeResId) {
        // The wrapper applies themeResId over the given context's theme for views inflated through
        // it.
        return new ContextThemeWrapper(context, themeResId);
    }

    public static int getAccentColor(Context context) {
        return getThemeColor(context, R.attr.colorAccent);
    }

    /**
     * The theme's colour for icons on the toolbar, or accentColor when it gives none.
     */
    public static int getIconColor(Context context, int accentColor) {
        int color = getThemeColor(context, android.R.attr.textColorSecondary);
        return color != -1 ? color : accentColor;
    }
}
