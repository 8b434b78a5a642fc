package com.VelviFen;

import android.widget.Toast;

    final class Audio273186_TrackInfoFailure
            implements Runnable
    {

        @Override
        public final void run()
        {
            audio.removeDialog(3);
            Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        final Audio273186 audio;

        Audio273186_TrackInfoFailure(Audio273186 audiomaneleindex)
        {
            audio = audiomaneleindex;
        }
    }
