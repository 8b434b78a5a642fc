package com.VelviFen;

final class Audio273138_StreamInfoListener implements Downloader.Listener {
	final Audio273138 outer;
	final AudioItem item;

	Audio273138_StreamInfoListener(Audio273138 audio273138, AudioItem audioitem) {
		outer = audio273138;
		item = audioitem;
	}

	@Override
	public final void onStreamInfo(StreamInfo info) {
		outer.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String url, int code) {
		// Only failure codes -3 and -1 keep the url. Other codes are ignored.
		if (code == -3 || code == -1) {
			outer.lastBadHtml = url;
		}
	}
}
