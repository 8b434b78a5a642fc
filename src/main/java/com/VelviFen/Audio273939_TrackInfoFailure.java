package com.VelviFen;

import android.widget.Toast;

final class Audio273939_TrackInfoFailure implements Runnable {
    final Audio273939 screen;

    Audio273939_TrackInfoFailure(Audio273939 screen)
    {
        this.screen = screen;
    }

    @Override
    public final void run()
    {
        this.screen.removeDialog(3);
        // The progress dialog is removed before the toast shows.
        Toast.makeText(this.screen, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
