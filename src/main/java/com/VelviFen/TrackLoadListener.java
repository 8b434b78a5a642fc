package com.VelviFen;

final class TrackLoadListener implements Downloader.Listener {

	final Audio273942 activity;
	final AudioItem     item;

	TrackLoadListener(Audio273942 activity, AudioItem item) {
		this.activity = activity;
		this.item     = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		activity.showTrackInfo(item, streamInfo);
	}

	@Override
	public final void onError(String url, int code) {
		// url is kept only for codes -3 and -1; every other code is ignored
		if (code == -3 || code == -1) {
			activity.lastBadHtml = url;
		}
	}
}
