/*
 * Writes the fetched track info and the item's title and description into the activity's fields.
 * It clears infoTask and pendingItem, then replaces dialog 3 with dialog 2.
 */
package com.VelviFen;

/**
 * Listener that shows the track information dialog once the track
 * information has been received.
 */
final class Audio273956_TrackInfoListener implements TrackInfoListener {
    final Audio273956 activity;
    final AudioItem item;

    Audio273956_TrackInfoListener(final Audio273956 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(
            final TrackInfo info) {
        activity.removeDialog(3);
        activity.infoTask = null;
        activity.trackInfoTitle = item.title;
        // On a null result, artist, album and year become empty strings, the same values the
        // fallback runnable sets.
        if (info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        // pendingItem is cleared after the fields are written, while the fallback clears it
        // before. Both do so before showDialog(2).
        activity.pendingItem = null;
        activity.showDialog(2);
    }
}
