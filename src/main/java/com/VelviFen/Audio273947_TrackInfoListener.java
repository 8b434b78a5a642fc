/*
 * Fills the activity's trackInfo fields from the track info fetched for one track. It clears
 * infoTask and pendingItem, removes dialog 3 and then opens dialog 2.
 */
package com.VelviFen;

final class Audio273947_TrackInfoListener implements TrackInfoListener {
    final Audio273947 activity;
    
    final AudioItem track;
    
    Audio273947_TrackInfoListener(final Audio273947 activity, final AudioItem track) {
        this.activity = activity;
        this.track = track;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.infoTask = null;
        this.activity.trackInfoTitle = this.track.title;
        // A null result sets artist, album and year to empty strings. The title and description
        // still come from the track.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        }
        else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // Shoutcast is emptied and the scroll position reset to 0 in both cases, before
        // showDialog(2).
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.track.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.pendingItem = null;
        this.activity.showDialog(2);
    }
}
