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
	public final void onError(String html, int downloadStatus) {
		// keep the returned text for these two status codes
		switch (downloadStatus) {
		// Only these two codes store the text in lastHtml; all other codes are ignored.
		case -3:
		case -1:
			activity.lastHtml = html;
			break;
		default:
			break;
		}
	}
}
