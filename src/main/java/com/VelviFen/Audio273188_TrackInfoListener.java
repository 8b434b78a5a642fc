package com.VelviFen;

final class Audio273188_TrackInfoListener implements TrackInfoListener {
    final Audio273188 this$0;
    final AudioItem val$item;

    Audio273188_TrackInfoListener(Audio273188 audio, AudioItem item) {
        this$0 = audio;
        val$item = item;
    }

    /**
     * Title and description always come from the item. Artist, album and year are blanked when
     * trackInfo is null, and shoutcast is always blank.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this$0.removeDialog(3);
        this$0.pendingTask = null;
        this$0.trackInfoTitle = val$item.title;
        if (trackInfo != null) {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        }
        else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.pendingItem = null;
        this$0.showDialog(2);
    }
}
