/*
 * Removes the activity's dialog 3 and shows the unable_to_get_track_info string as a long toast.
 * infoTask and pendingItem are left unchanged.
 */
package com.VelviFen;

import android.widget.Toast;

final class Audio273947_TrackInfoFailure implements Runnable {
    final Audio273947 activity;
    
    Audio273947_TrackInfoFailure(final Audio273947 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
