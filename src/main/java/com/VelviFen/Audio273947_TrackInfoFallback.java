/*
 * A Runnable tied to one activity and one track. run() closes dialog 3, clears the lookup state,
 * fills the track-info fields and then opens dialog 2.
 */
package com.VelviFen;

/**
 * Shows the track-info dialog with only the track's own title and description, and every looked-up
 * field left blank.
 */
final class Audio273947_TrackInfoFallback implements Runnable {
    final Audio273947 activity;
    
    final AudioItem track;
    
    Audio273947_TrackInfoFallback(final Audio273947 activity, final AudioItem track) {
        this.activity = activity;
        this.track = track;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // infoTask and pendingItem are cleared here, as on the listener path.
        this.activity.infoTask = null;
        this.activity.pendingItem = null;
        this.activity.trackInfoTitle = this.track.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.track.description;
        // The scroll offset goes back to 0, so the dialog opens at the start of the text.
        this.activity.trackInfoScrollY = 0;
        // showingTrackInfo is set before showDialog(2).
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
