/*
 * Passes stream info for one item, fixed at construction, to the owning screen's showTrackInfo;
 * errors only touch lastBadHtml.
 */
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
        // Always the constructor's item, not the screen's current one.
        owner.showTrackInfo(item, stream);
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 keep the url. Any other error code is ignored.
        if (code == -3) {
            // Both branches store the same url; the split changes nothing.
            owner.lastBadHtml = url;
        } else if (code == -1) {
            owner.lastBadHtml = url;
        }
    }
}
