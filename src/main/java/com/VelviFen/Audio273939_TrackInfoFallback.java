package com.VelviFen;

final class Audio273939_TrackInfoFallback implements Runnable {

    final Audio273939 this$0;
    final AudioItem val$item;

    Audio273939_TrackInfoFallback(Audio273939 audio273939, AudioItem audioitem)
    {
        this.this$0 = audio273939;
        val$item = audioitem;
    }

    @Override
    public final void run()
    {
        // Same field values as the listener with null track info. Here access$5500 runs before the
        // fields are set, not after.
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.pendingTrackInfoItem = null;
        this.this$0.trackInfoTitle = val$item.title;
        // No track info on this path, so these are cleared instead of keeping older values.
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
