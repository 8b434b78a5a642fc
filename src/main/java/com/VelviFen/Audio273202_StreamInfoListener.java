package com.VelviFen;

/**
 * Bound to one item. Stream info is always shown for the item captured at construction.
 */
final class Audio273202_StreamInfoListener implements Downloader.Listener {
    final AudioItem item;
    final Audio273202 screen;

    Audio273202_StreamInfoListener(Audio273202 screen, AudioItem item) {
        this.screen = screen;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo info) {
        screen.showStreamInfo(item, info);
    }

    /**
     * Other codes leave the stored url untouched.
     */
    @Override
    public final void onError(String url, int code) {
        // Keep the url for these two result codes.
        if ((code == -3) ||
            (code == -1)) {
            screen.lastBadHtml = url;
        }
    }

}
