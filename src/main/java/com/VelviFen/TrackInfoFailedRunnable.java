/*
 * Closes the activity's track-info progress dialog and shows a long toast saying the track info
 * could not be obtained.
 */
package com.VelviFen;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable
{
	
	final Audio273944 owner;
	
	TrackInfoFailedRunnable(Audio273944 activity)
	{
		owner = activity;
	}
	
	
	@Override
	public final void run()
	{
		owner.removeDialog(Audio273944.DIALOG_GETTING_TRACK_INFO);
		
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
