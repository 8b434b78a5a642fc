/*
 * Removes dialog 3 from the screen and then shows a long toast saying track info could not be
 * fetched, so no dialog stays open.
 */
package com.VelviFen;

import android.widget.Toast;

    final class Audio273186_TrackInfoFailure
            implements Runnable
    {

        @Override
        public final void run()
        {
            screen.removeDialog(3);
            Toast.makeText(screen, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        final Audio273186 screen;

        Audio273186_TrackInfoFailure(Audio273186 screen)
        {
            this.screen = screen;
        }
    }
