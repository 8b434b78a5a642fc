package com.VelviFen;

import android.widget.Toast;

/**
 * Runnable to send the user a message that there is no track information.
 */
final class Audio273956_TrackInfoFailure implements Runnable {
    final Audio273956 activity;

    Audio273956_TrackInfoFailure(final Audio273956 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Only dialog 3 is removed here; the track info fields and showingTrackInfo are not
        // changed.
        activity.removeDialog(3);
        Toast.makeText(activity,
                R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
