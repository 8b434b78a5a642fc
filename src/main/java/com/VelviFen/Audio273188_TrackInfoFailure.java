package com.VelviFen;

import android.widget.Toast;

final class Audio273188_TrackInfoFailure implements Runnable {
    final Audio273188 this$0;

    Audio273188_TrackInfoFailure(Audio273188 audio) {
        this$0 = audio;
    }

    /**
     * Closes dialog 3 and shows a long toast instead of track details.
     */
    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
