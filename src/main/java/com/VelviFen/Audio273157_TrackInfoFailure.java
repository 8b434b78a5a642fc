package com.VelviFen;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports the failure in a toast.
 */
final class Audio273157_TrackInfoFailure implements Runnable
{
	final Audio273157 audio;
	
	Audio273157_TrackInfoFailure(Audio273157 audio)
	{
		this.audio = audio;
	}
	
	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
