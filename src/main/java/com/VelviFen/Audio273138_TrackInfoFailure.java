/*
 * Removes dialog 3, then shows the unable_to_get_track_info string as a long toast. No screen
 * field changes.
 */
package com.VelviFen;

import android.widget.Toast;

final class Audio273138_TrackInfoFailure implements Runnable {
	final Audio273138 outer;

	Audio273138_TrackInfoFailure(Audio273138 audio273138) {
		outer = audio273138;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
