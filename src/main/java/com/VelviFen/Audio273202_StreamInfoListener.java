package com.VelviFen;

/**
 * Bound to one item. Stream info is always shown for the item captured at construction.
 */
final class Audio273202_StreamInfoListener implements Downloader.Listener {
    final AudioItem item;
    final Audio273202 audio;

    Audio273202_StreamInfoListener(Audio273202 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo info) {
        audio.showStreamInfo(item, info);
    }

    /**
     * Other response codes leave the stored body untouched.
     */
    @Override
    public final void onError(String body, int responseCode) {
        // Keep the raw response body for these two result codes.
        if ((responseCode == -3) ||
            (responseCode == -1)) {
            audio.lastBadHtml = body;
        }
    }

}
