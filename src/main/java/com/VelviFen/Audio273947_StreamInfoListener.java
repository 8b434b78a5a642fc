/*
 * Forwards the stream info fetched for one track to the activity's showTrackInfo. It keeps a
 * failing url in lastBadHtml for error codes -3 and -1. The activity and the track are fixed at
 * construction.
 */
package com.VelviFen;

final class Audio273947_StreamInfoListener implements Downloader.Listener {
    final Audio273947 activity;
    
    final AudioItem track;
    
    Audio273947_StreamInfoListener(final Audio273947 activity, final AudioItem audioItem) {
        this.activity = activity;
        this.track = audioItem;
    }
    
    @Override
    public final void onStreamInfo(final StreamInfo streamInfo) {
        this.activity.showTrackInfo(this.track, streamInfo);
    }
    
    @Override
    public final void onError(final String url, final int code) {
        // Only codes -3 and -1 keep the url. All other codes are ignored.
        if (code == -3 || code == -1) {
            this.activity.lastBadHtml = url;
        }
    }
}
