package com.VelviFen;

import android.content.Context;

public final class ThemeUtils {
    public static int resolveColor(Context context, int attrResId) { return 0; }
    public static int resolveResourceId(Context context, int attrResId) { return 0; }
    public static Context getThemedContext(Context context, int themeResId) { return null; }
    public static int getPrimaryColor(Context themed) { return 0; }
    public static int getSecondaryColor(Context themed, int fallbackColor) { return 0; }
    public static boolean isLandscape(Context context) { return false; }
    public static int getReferenceWidth(Context context) { return 0; }
}
