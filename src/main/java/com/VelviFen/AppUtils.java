package com.VelviFen;

import android.content.Context;

/** The app's name, which the share text uses when nothing is playing. */
public final class AppUtils {
    /** The string resource of the app's label. */
    public static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int resId) {
        return context.getString(resId);
    }
}
