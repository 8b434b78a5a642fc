package com.VelviFen;

final class Audio273188_StreamInfoListener implements Downloader.Listener {
    final Audio273188 screen;
    final AudioItem item;

    Audio273188_StreamInfoListener(Audio273188 screen, AudioItem item) {
        this.screen = screen;
        this.item = item;
    }

    /**
     * The raw response text is kept only for status codes -3 and -1; other codes are ignored.
     */
    @Override
    public final void onError(String streamInfo, int httpStatus) {
        if (httpStatus == -3 || httpStatus == -1) {
            screen.lastBadHtml = streamInfo;
        }
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        screen.showTrackInfoDialog(item, streamInfo);
    }
}
