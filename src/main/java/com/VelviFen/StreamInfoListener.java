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
	
	
	// remembers the url for codes -3 and -1
	@Override
	public final void onError(String url, int code)
	{
		// Any other code leaves lastTrackInfoHtml unchanged.
		if (code == -3
				|| code == -1)
		{
			owner.lastTrackInfoHtml = url;
		}
	}
	
}
