package com.VelviFen;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network the screens were built with, which is not part of this project.
 * It shows no ad: the ad container stays empty and hidden, and refresh does nothing.
 */
public final class AdManager {
    public static void loadContentAd(Activity activity, LinearLayout container) {
        if (container != null) {
            container.removeAllViews();
            container.setVisibility(View.GONE);
        }
    }

    public static void refresh() {
    }
}
