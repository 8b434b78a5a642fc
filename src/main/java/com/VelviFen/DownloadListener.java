package com.VelviFen;

final class DownloadListener implements Downloader.Listener {

	final AudioItem item;
	final Audio273180 activity;

	DownloadListener(Audio273180 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo info) {
		activity.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String url, int code) {
		// keep the url for these two error codes
		switch (code) {
		// Only these two codes store the url in lastHtml; all other codes are ignored.
		case -3:
		case -1:
			activity.lastHtml = url;
			break;
		default:
			break;
		}
	}
}
