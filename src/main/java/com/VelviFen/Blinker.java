/*
 * A Runnable bound to the main looper's Handler reposts itself: start posts it once, and each run
 * calls the tick and re-arms only while running holds, so stop works even from inside the tick.
 */
package com.VelviFen;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick on the main thread every half second from start() until stop(). */
public class Blinker {
    private static final long PERIOD_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            if (running) {
                // Drops any copy already queued so that at most one post is pending.
                handler.removeCallbacks(this);
                handler.postDelayed(this, PERIOD_MILLIS);
            }
        }
    };

    public Blinker(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(loop, PERIOD_MILLIS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
