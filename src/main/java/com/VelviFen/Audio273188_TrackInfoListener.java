/*
 * Fills the screen's trackInfo fields from the track info fetched for one item. It clears
 * pendingTask and pendingItem, removes dialog 3 and opens dialog 2.
 */
package com.VelviFen;

final class Audio273188_TrackInfoListener implements TrackInfoListener {
    final Audio273188 screen;
    final AudioItem item;

    Audio273188_TrackInfoListener(Audio273188 screen, AudioItem item) {
        this.screen = screen;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        screen.removeDialog(3);
        screen.pendingTask = null;
        screen.trackInfoTitle = item.title;
        // A null result leaves artist, album and year empty, the same values the fallback runnable
        // sets. Title and description always come from the item.
        if (trackInfo != null) {
            screen.trackInfoArtist = trackInfo.artist;
            screen.trackInfoAlbum = trackInfo.album;
            screen.trackInfoYear = trackInfo.year;
        }
        else {
            screen.trackInfoArtist = "";
            screen.trackInfoAlbum = "";
            screen.trackInfoYear = "";
        }
        screen.trackInfoShoutcast = "";
        screen.trackInfoDescription = item.description;
        screen.trackInfoScrollY = 0;
        screen.showingTrackInfo = true;
        screen.pendingItem = null;
        screen.showDialog(2);
    }
}
