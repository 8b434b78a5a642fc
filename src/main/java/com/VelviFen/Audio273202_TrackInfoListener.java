/*
 * Copies the track info fetched for one item into the screen's fields. It clears trackInfoTask and
 * pendingItem, then removes dialog 3 and opens dialog 2.
 */
package com.VelviFen;

final class Audio273202_TrackInfoListener implements TrackInfoListener {
    final AudioItem item;
    final Audio273202 screen;

    Audio273202_TrackInfoListener(Audio273202 screen, AudioItem item) {
        this.screen = screen;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        screen.removeDialog(3);
        screen.trackInfoTask = null;
        screen.trackInfoTitle = item.title;
        // With a null result, artist, album and year are set to empty strings instead of being
        // read from trackInfo.
        if (trackInfo != null) {
            screen.trackInfoArtist = trackInfo.artist;
            screen
                    .trackInfoAlbum =
                            trackInfo.album;
            screen.trackInfoYear =
                            trackInfo.year;
        } else {
            screen.trackInfoArtist = "";
            screen.trackInfoAlbum = "";
            screen.trackInfoYear = "";
        }
        // The shoutcast text is always emptied and the scroll position reset to 0, whichever
        // branch ran above.
        screen.trackInfoShoutcast = "";
        screen.trackInfoDescription = item.description;

        screen.trackInfoScrollY = 0;
        screen.showingTrackInfo = true;
        screen.pendingItem = null;

        screen.showDialog(2);
    }
}
