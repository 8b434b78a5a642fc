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
	public final void onError(String html, int responseCode) {
		// html is kept only for response codes -3 and -1; every other code is ignored
		if (responseCode == -3 || responseCode == -1) {
			activity.lastBadHtml = html;
		}
	}
}
