package com.VelviFen;

final class Audio273114_StreamInfoListener implements Downloader.Listener
{
	final Audio273114 owner;
	final AudioItem audioItem;

	Audio273114_StreamInfoListener(Audio273114 owner, AudioItem audioItem) {
		this.owner = owner;
		this.audioItem = audioItem;
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo)
	{
		this.owner.showTrackInfo(this.audioItem, streamInfo);
	}
	
	@Override
	public final void onError(String url, int code)
	{
		// Only codes -3 and -1 keep the url, in lastBadHtml. Other errors are dropped.
		if (code == -3 || code == -1)
		{
			this.owner.lastBadHtml = url;
		}
	}
}
