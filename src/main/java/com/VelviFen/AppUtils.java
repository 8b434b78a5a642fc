package com.VelviFen;

import android.content.Context;

public final class AppUtils {
    public static int getThemeId(Context context) { return 0; }
    public static String getAppName(Context context, int resId) { return null; }
}
