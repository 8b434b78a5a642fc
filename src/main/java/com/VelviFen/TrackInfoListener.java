package com.VelviFen;

/**
 * Passes track-info results from the loader on to the activity.
 */
final class TrackInfoListener implements TrackInfoLoader.Listener 
{
	final Audio273958 activity;
	final AudioItem item;
	TrackInfoListener(Audio273958 audio, AudioItem audioitem)
	{
		activity = audio;
		item = audioitem;
	}

	@Override
	public final void onStatus(String s, int i)
	{
		// only the messages of these two status codes are kept
		if (i == -3 || i == -1)
			{
			// Other codes are dropped, so statusMessage keeps the last kept message.
			activity.statusMessage = s;
			}
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		Audio273958.showTrackInfo(activity, item, trackInfo);
	}
}
