package com.VelviFen;

import android.view.Menu;
import android.view.MenuInflater;

public abstract class AndromoActivity extends android.support.v7.app.AppCompatActivity {
    /** One instance per activity class (static field). */
    public static class ParentChecker {
        public ParentChecker() {}
        public boolean isReachable(AndromoActivity activity, String themeSet) { return false; }
    }

    protected abstract String getActivityTitleForAnalytics();
    protected abstract String getActivityTypeForAnalytics();
    protected abstract boolean getHandleCustomWindowColor();
    protected abstract boolean isParentReachable();
    protected abstract boolean isToolbarEnabled();
    public abstract String[] getParentClassNamesArray();
    protected abstract boolean isDetailActivity();
    protected abstract void setContentView();                                   // the hook, no arguments
    protected abstract void onToolbarSwatchReady(int backgroundColor, int foregroundColor);   // -1 = no colour

    public void onDelayedAdLoad() {}
    protected void setToolbarTitle(int titleResId) {}
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) { return false; }
}
