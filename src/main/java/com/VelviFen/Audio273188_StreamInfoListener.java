package com.VelviFen;

final class Audio273188_StreamInfoListener implements Downloader.Listener {
    final Audio273188 this$0;
    final AudioItem val$item;

    Audio273188_StreamInfoListener(Audio273188 audio, AudioItem item) {
        this$0 = audio;
        val$item = item;
    }

    /**
     * The raw response text is kept only for status codes -3 and -1; other codes are ignored.
     */
    @Override
    public final void onError(String streamInfo, int httpStatus) {
        if (httpStatus == -3 || httpStatus == -1) {
            this$0.lastBadHtml = streamInfo;
        }
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        this$0.showTrackInfoDialog(val$item, streamInfo);
    }
}
