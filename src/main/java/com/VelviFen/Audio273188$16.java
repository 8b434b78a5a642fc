package com.VelviFen;

final class Audio273188$16 implements StreamInfoFetcher.Listener {
    final Audio273188 this$0;
    final AudioItem val$item;

    Audio273188$16(Audio273188 audio, AudioItem item) {
        this$0 = audio;
        val$item = item;
    }

    /**
     * The raw response text is kept only for status codes -3 and -1; other codes are ignored.
     */
    @Override
    public final void onStatus(String streamInfo, int httpStatus) {
        if (httpStatus == -3 || httpStatus == -1) {
            this$0.lastBadHtml = streamInfo;
        }
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        Audio273188.access$3300(this$0, val$item, streamInfo);
    }
}
