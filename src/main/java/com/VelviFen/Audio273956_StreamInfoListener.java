package com.VelviFen;

/**
 * Listener for track info conversion.
 */
final class Audio273956_StreamInfoListener implements Downloader.Listener {
    final Audio273956 activity;
    final AudioItem item;

    Audio273956_StreamInfoListener(final Audio273956 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(final StreamInfo info) {
        activity.showTrackInfo(item, info);
    }

    @Override
    public final void onError(final String url,
                               final int code) {
        // Only codes -3 and -1 keep the url. Any other code leaves lastBadHtml unchanged.
        if (code == -3 || code == -1) {
            activity.lastBadHtml = url;
        }
    }
}
