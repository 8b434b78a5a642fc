package com.VelviFen;

final class TrackLoadListener implements Downloader.Listener {

	final AudioActivity activity;
	final AudioItem     item;

	TrackLoadListener(AudioActivity activity, AudioItem item) {
		this.activity = activity;
		this.item     = item;
	}

	@Override
	public final void onLoaded(StreamInfo streamInfo) {
		activity.showTrackInfo(item, streamInfo);
	}

	@Override
	public final void onResponse(String html, int responseCode) {
		// html is kept only for response codes -3 and -1; every other code is ignored
		if (responseCode == -3 || responseCode == -1) {
			activity.lastBadHtml = html;
		}
	}
}
