package com.VelviFen;

import android.widget.Toast;

final class Audio273939_TrackInfoFailure implements Runnable {
    final Audio273939 this$0;

    Audio273939_TrackInfoFailure(Audio273939 audio273939)
    {
        this.this$0 = audio273939;
    }

    @Override
    public final void run()
    {
        this.this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. The progress dialog is removed before the toast shows.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
