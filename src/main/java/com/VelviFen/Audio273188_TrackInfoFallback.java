/*
 * Opens dialog 2 for one item that has no fetched track details. Dialog 3 is removed first,
 * pendingTask and pendingItem are cleared, and only the title and description come from the item.
 */
package com.VelviFen;

final class Audio273188_TrackInfoFallback implements Runnable {
    final Audio273188 screen;
    final AudioItem item;

    Audio273188_TrackInfoFallback(Audio273188 screen, AudioItem item) {
        this.screen = screen;
        this.item = item;
    }

    @Override
    public final void run() {
        screen.removeDialog(3);
        screen.pendingTask = null;
        screen.pendingItem = null;
        screen.trackInfoTitle = item.title;
        screen.trackInfoArtist = "";
        screen.trackInfoAlbum = "";
        screen.trackInfoYear = "";
        screen.trackInfoShoutcast = "";
        screen.trackInfoDescription = item.description;
        screen.trackInfoScrollY = 0;
        // Every field, including the reset scroll position of 0, is set before showDialog(2).
        screen.showingTrackInfo = true;
        screen.showDialog(2);
    }
}
