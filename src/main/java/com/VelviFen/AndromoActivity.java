package com.VelviFen;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the audio screens: sets the screen's content view, sets up the action bar with the
 * screen's title, and calls the screens' hooks for the toolbar colours and the delayed ad load.
 */
public abstract class AndromoActivity extends android.support.v7.app.AppCompatActivity {
    /** One instance per activity class (static field). */
    public static class ParentChecker {
        public ParentChecker() {
        }

        /** True when a class named in the activity's parent list exists in the app. */
        public boolean isReachable(AndromoActivity activity, String themeSet) {
            String[] names = activity.getParentClassNamesArray();
            if (names != null) {
                for (String name : names) {
                    try {
                        Class.forName(name);
                        return true;
                    } catch (ClassNotFoundException e) {
                        // try the next one
                    }
                }
            }
            return false;
        }
    }

    protected abstract String getActivityTitleForAnalytics();
    protected abstract String getActivityTypeForAnalytics();
    protected abstract boolean getHandleCustomWindowColor();
    protected abstract boolean isParentReachable();
    protected abstract boolean isToolbarEnabled();
    public abstract String[] getParentClassNamesArray();
    protected abstract boolean isDetailActivity();
    protected abstract void setContentView();
    protected abstract void onToolbarSwatchReady(int backgroundColor, int foregroundColor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screens look up their views right after super.onCreate.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && isToolbarEnabled()) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The screen's onCreate has inflated its controls by now. No toolbar image gives a
        // swatch, so both colours are "none" (-1).
        onToolbarSwatchReady(-1, -1);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /** Ends a screen's onCreateOptionsMenu(Menu); the flag is always false and has no use here. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        return super.onCreateOptionsMenu(menu);
    }
}
