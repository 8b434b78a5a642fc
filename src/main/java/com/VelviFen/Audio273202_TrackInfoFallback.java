/*
 * Shows dialog 2 for one item without a lookup: title and description come from the item and every
 * other track field is blanked.
 */
package com.VelviFen;

final class Audio273202_TrackInfoFallback implements Runnable {
    final AudioItem item;
    final Audio273202 screen;

    Audio273202_TrackInfoFallback(Audio273202 screen, AudioItem item) {
        this.screen = screen;
        this.item = item;
    }

    @Override
    public final void run() {
        screen.removeDialog(3);
        // Both pending references are cleared so the screen holds no lookup for this item.
        screen.trackInfoTask = null;
        screen.pendingItem = null;
        screen.trackInfoTitle = item.title;
        screen.trackInfoArtist = "";
        screen.trackInfoAlbum = "";
        screen.trackInfoYear = "";
        screen.trackInfoShoutcast = "";
        screen.trackInfoDescription = item.description;

        screen.trackInfoScrollY = 0;
        screen.showingTrackInfo = true;
        screen.showDialog(2);
    }

}
