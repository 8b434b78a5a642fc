package com.VelviFen;

final class Audio273938_StreamInfoListener implements Downloader.Listener {

    final Audio273938 owner;

    final AudioItem item;

    Audio273938_StreamInfoListener(Audio273938 audio, AudioItem audioItem) {
        super();
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onStreamInfo(StreamInfo stream) {
        owner.showTrackInfo(item, stream);
    }

    @Override
    public final void onError(String html, int i) {
        // Only codes -3 and -1 keep the page text. Any other error code is ignored.
        if (i == -3) {
            owner.lastBadHtml = html;
        } else if (i == -1) {
            owner.lastBadHtml = html;
        }
    }
}
