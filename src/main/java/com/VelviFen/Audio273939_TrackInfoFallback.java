package com.VelviFen;

final class Audio273939_TrackInfoFallback implements Runnable {

    final Audio273939 screen;
    final AudioItem item;

    Audio273939_TrackInfoFallback(Audio273939 screen, AudioItem audioitem)
    {
        this.screen = screen;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Same field values as the listener with null track info. Here pendingTrackInfoItem is
        // cleared before the fields are set, not after.
        this.screen.removeDialog(3);
        this.screen.trackInfoTask = null;
        this.screen.pendingTrackInfoItem = null;
        this.screen.trackInfoTitle = item.title;
        // No track info on this path, so these are cleared instead of keeping older values.
        this.screen.trackInfoArtist = "";
        this.screen.trackInfoAlbum = "";
        this.screen.trackInfoYear = "";
        this.screen.trackInfoShoutcast = "";
        this.screen.trackInfoDescription = item.description;
        this.screen.trackInfoScrollY = 0;
        this.screen.showingTrackInfo = true;
        this.screen.showDialog(2);
    }
}
