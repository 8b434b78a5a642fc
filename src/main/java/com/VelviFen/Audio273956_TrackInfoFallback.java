/*
 * Needs no TrackInfo. It removes dialog 3, clears infoTask and pendingItem, and sets artist,
 * album, year and shoutcast to empty strings before showDialog(2).
 */
package com.VelviFen;

/**
 * Runnable that shows the track information dialog with only the title and
 * description of the item.
 */
final class Audio273956_TrackInfoFallback implements Runnable {
    final Audio273956 activity;
    final AudioItem item;

    Audio273956_TrackInfoFallback(final Audio273956 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.infoTask = null;
        activity.pendingItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Scroll position 0 and showingTrackInfo true are the same values the listener sets, so
        // both paths leave the activity in the same state apart from the fetched fields.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
