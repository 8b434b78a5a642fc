/*
 * Removes dialog 3 from the owning screen, then shows a long toast saying track info could not be
 * fetched.
 */
package com.VelviFen;

import android.widget.Toast;

final class Audio273114_TrackInfoFailure implements Runnable
{
	final Audio273114 owner;

	Audio273114_TrackInfoFailure(Audio273114 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run()
	{
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
