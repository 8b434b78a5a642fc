package com.VelviFen;

final class Audio273188_TrackInfoFallback implements Runnable {
    final Audio273188 this$0;
    final AudioItem val$item;

    Audio273188_TrackInfoFallback(Audio273188 audio, AudioItem item) {
        this$0 = audio;
        val$item = item;
    }

    /**
     * Fallback with no track info: fills the same fields as the listener path, with artist, album,
     * year and shoutcast blank.
     */
    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.pendingTask = null;
        this$0.pendingItem = null;
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
