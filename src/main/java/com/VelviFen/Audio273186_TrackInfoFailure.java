package com.VelviFen;

import android.widget.Toast;

    final class Audio273186_TrackInfoFailure
            implements Runnable
    {

        @Override
        public final void run()
        {
            audio.removeDialog(3);
            // A duration of 1 equals Toast.LENGTH_LONG.
            Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
        }

        final Audio273186 audio;

        Audio273186_TrackInfoFailure(Audio273186 audiomaneleindex)
        {
            audio = audiomaneleindex;
        }
    }
