/*
 * Removes the owner's dialog 3 and shows the unable_to_get_track_info string as a long toast.
 * infoTask and pendingItem are not touched.
 */
package com.VelviFen;

import android.widget.Toast;

final class Audio273938_TrackInfoFailure implements Runnable {

    final Audio273938 owner;

    Audio273938_TrackInfoFailure(Audio273938 audio) {
        super();
        owner = audio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
