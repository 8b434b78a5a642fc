/*
 * A Runnable that closes dialog 3 of the activity and shows a long toast saying the track info
 * could not be read.
 */
package com.VelviFen;

import android.widget.Toast;

final class MetadataErrorTask implements Runnable
{
	final Audio273958 activity;
	MetadataErrorTask(Audio273958 audio)
	{
		activity = audio;
	}

	@Override
	public final void run()
	{
		{
		activity.removeDialog(3);
		// The track fields are left unchanged.
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
}

}
