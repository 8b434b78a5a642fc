package com.VelviFen;

/**
 * Forwards a stream info result for item to audio through access$3300.
 */
final class Audio273157_StreamInfoListener implements StreamInfoReader.Listener
{
	final Audio273157 audio;
	final AudioItem item;
	
	Audio273157_StreamInfoListener(Audio273157 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onResult(StreamInfo info)
	{
		Audio273157.access$3300(audio, item, info);
	}
	
	@Override
	public final void onError(String url, int code)
	{
		// The url is kept in lastBadHtml only for codes -3 and -1. Any other code drops
		// it.
		if ((code == -3) || (code == -1))
			audio.lastBadHtml = url;
	}
}
