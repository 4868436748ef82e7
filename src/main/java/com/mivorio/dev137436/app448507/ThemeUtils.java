package com.mivorio.dev137436.app448507;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;

/**
 * Colours read from a theme overlay such as the one the toolbar_theme attribute names.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The resource an attribute of the context's theme points at, or 0.
     */
    public static int resolveAttr(Context context, int attrId) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attrId, value, true) ? value.resourceId : 0;
    }

    /**
     * The context's theme with the given style laid over it.
     */
    public static Resources.Theme obtainTheme(Context context, int styleId) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        theme.applyStyle(styleId, true);
        return theme;
    }

    /**
     * The theme's primary text colour.
     */
    public static int colorOf(Resources.Theme theme) {
        return color(theme, android.R.attr.textColorPrimary);
    }

    /**
     * The colour halfway between the theme's primary colour and the given one.
     */
    public static int blendColor(Resources.Theme theme, int color) {
        return ColorUtils.blendARGB(color(theme, R.attr.colorPrimary), color, 0.5f);
    }

    private static int color(Resources.Theme theme, int attrId) {
        TypedArray a = theme.obtainStyledAttributes(new int[] { attrId });
        try {
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }
}
