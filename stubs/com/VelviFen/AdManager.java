package com.VelviFen;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdManager {
    public static void loadContentAd(Activity activity, LinearLayout container) {}
    public static void refresh() {}
}
