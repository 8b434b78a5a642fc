/*
 * Fills the screen's trackInfo fields from the track info fetched for one item. It clears
 * trackInfoTask and pendingTrackInfoItem, removes dialog 3 and opens dialog 2.
 */
package com.VelviFen;

final class Audio273939_TrackInfoListener implements TrackInfoListener {
    final Audio273939 screen;
    final AudioItem item;

    Audio273939_TrackInfoListener(Audio273939 screen, AudioItem audioitem)
    {
        this.screen = screen;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this.screen.removeDialog(3);
        this.screen.trackInfoTask = null;
        this.screen.trackInfoTitle = item.title;
        // On null, artist, album and year become empty strings. Title and description come from
        // the item either way.
        if(trackinfo != null)
        {
            this.screen.trackInfoArtist = trackinfo.artist;
            this.screen.trackInfoAlbum = trackinfo.album;
            this.screen.trackInfoYear = trackinfo.year;
        } else
        {
            this.screen.trackInfoArtist = "";
            this.screen.trackInfoAlbum = "";
            this.screen.trackInfoYear = "";
        }
        this.screen.trackInfoShoutcast = "";
        this.screen.trackInfoDescription = item.description;
        this.screen.trackInfoScrollY = 0;
        this.screen.showingTrackInfo = true;
        // pendingTrackInfoItem is cleared only after every field is set, just before
        // showDialog(2).
        this.screen.pendingTrackInfoItem = null;
        this.screen.showDialog(2);
    }
}
