/*
 * Closes dialog 3 on the given screen and then shows a long toast reporting that track info could
 * not be fetched.
 */
package com.VelviFen;

import android.widget.Toast;

final class Audio273202_TrackInfoFailure implements Runnable {
    final Audio273202 screen;

    Audio273202_TrackInfoFailure(Audio273202 screen) {
        this.screen = screen;
    }

    @Override
    public final void run() {
        screen.removeDialog(3);
        Toast
                .makeText(screen, R.string.unable_to_get_track_info,
                        Toast.LENGTH_LONG).show();
    }
}
