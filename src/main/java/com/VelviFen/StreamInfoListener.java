package com.VelviFen;

/**
 * Ties a Downloader callback to one Audio273944 and the AudioItem it was started for.
 */
final class StreamInfoListener implements Downloader.Listener
{
	
	final Audio273944 owner;
	
	final AudioItem audioItem;
	
	StreamInfoListener(Audio273944 activity, AudioItem item)
	{
		owner = activity;
		audioItem = item;
	}
	
	
	@Override
	public final void onStreamInfo(StreamInfo streamInfo)
	{
		owner.showTrackInfo(audioItem, streamInfo);
	}
	
	
	// remembers the page for response codes -3 and -1
	@Override
	public final void onError(String html, int responseCode)
	{
		// Any other response code leaves lastTrackInfoHtml unchanged.
		if (responseCode == -3
				|| responseCode == -1)
		{
			owner.lastTrackInfoHtml = html;
		}
	}
	
}
