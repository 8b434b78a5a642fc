package com.VelviFen;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Theme attributes for tinting the player controls, and screen facts for the grid layout. */
public final class ThemeUtils {
    public static int resolveColor(Context context, int attrResId) {
        return getColor(context, attrResId, Color.BLACK);
    }

    /** The resource an attribute points at (e.g. a theme), or 0 when the theme does not set it. */
    public static int resolveResourceId(Context context, int attrResId) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attrResId, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    public static int getPrimaryColor(Context themed) {
        return getColor(themed, android.R.attr.textColorPrimary, Color.BLACK);
    }

    public static int getSecondaryColor(Context themed, int fallbackColor) {
        return getColor(themed, android.R.attr.textColorSecondary, fallbackColor);
    }

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /** The short side of the screen in pixels: the width in portrait. */
    public static int getReferenceWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }

    private static int getColor(Context context, int attrResId, int defaultColor) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attrResId});
        int color = values.getColor(0, defaultColor);
        values.recycle();
        return color;
    }
}
