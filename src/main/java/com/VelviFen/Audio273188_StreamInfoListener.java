/*
 * Binds a stream-info request to one item, showing any result for it in the track info dialog.
 */
package com.VelviFen;

final class Audio273188_StreamInfoListener implements Downloader.Listener {
    final Audio273188 screen;
    final AudioItem item;

    Audio273188_StreamInfoListener(Audio273188 screen, AudioItem item) {
        this.screen = screen;
        this.item = item;
    }

    /**
     * The url is kept only for codes -3 and -1; other codes are ignored.
     */
    @Override
    public final void onError(String url, int code) {
        if (code == -3 || code == -1) {
            screen.lastBadHtml = url;
        }
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        // The item is the one captured at construction, not any item the screen shows now.
        screen.showTrackInfoDialog(item, streamInfo);
    }
}
