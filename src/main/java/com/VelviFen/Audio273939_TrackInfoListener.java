package com.VelviFen;

final class Audio273939_TrackInfoListener implements TrackInfoListener {
    final Audio273939 this$0;
    final AudioItem val$item;

    Audio273939_TrackInfoListener(Audio273939 audio273939, AudioItem audioitem)
    {
        this.this$0 = audio273939;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown. showingTrackInfo is set before
        // showDialog(2).
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.trackInfoTitle = val$item.title;
        // Without track info, artist, album and year become empty strings rather than keeping
        // older values.
        if(trackinfo != null)
        {
            this.this$0.trackInfoArtist = trackinfo.artist;
            this.this$0.trackInfoAlbum = trackinfo.album;
            this.this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // Always cleared, whether or not track info arrived.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.pendingTrackInfoItem = null;
        this.this$0.showDialog(2);
    }
}
