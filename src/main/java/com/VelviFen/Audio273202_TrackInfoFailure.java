package com.VelviFen;

import android.widget.Toast;

final class Audio273202_TrackInfoFailure implements Runnable {
    final Audio273202 audio;

    Audio273202_TrackInfoFailure(Audio273202 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast
                .makeText(audio, R.string.unable_to_get_track_info,
                        Toast.LENGTH_LONG).show();
    }
}
