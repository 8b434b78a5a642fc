/*
 * Removes the screen's dialog 3 and shows the unable_to_get_track_info string as a long toast.
 * pendingTask and pendingItem are left as they are.
 */
package com.VelviFen;

import android.widget.Toast;

final class Audio273188_TrackInfoFailure implements Runnable {
    final Audio273188 screen;

    Audio273188_TrackInfoFailure(Audio273188 screen) {
        this.screen = screen;
    }

    @Override
    public final void run() {
        screen.removeDialog(3);
        Toast.makeText(screen, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
