package com.VelviFen;

import android.widget.Toast;

/**
 * runnable that shows an error message when retrieving track information has failed
 */

final class TrackInfoErrorTask implements Runnable {

	final AudioActivity activity;

	TrackInfoErrorTask(AudioActivity activity) {
		this.activity = activity;
	}

	@Override public final void run() {
		// dialog 3 is removed before the toast, as in the paths that show dialog 2
		activity.removeDialog(3);

		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
