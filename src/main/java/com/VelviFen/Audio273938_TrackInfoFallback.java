/*
 * Opens dialog 2 for one item without fetched track details. It removes dialog 3 and clears
 * infoTask and pendingItem, then fills only the title and description from the item.
 */
package com.VelviFen;

final class Audio273938_TrackInfoFallback implements Runnable {

    final Audio273938 owner;

    final AudioItem item;

    Audio273938_TrackInfoFallback(Audio273938 audio, AudioItem audioItem) {
        super();
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.infoTask = null;
        // Here the pending item is cleared before the fields are filled.
        owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        // showingTrackInfo is set and the scroll position reset before showDialog(2), as in the
        // listener.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

}
