/*
 * Writes the track info fetched for one item into the owner's fields, along with the item's title
 * and description. It clears infoTask and pendingItem and replaces dialog 3 with dialog 2.
 */
package com.VelviFen;

final class Audio273938_TrackInfoListener implements TrackInfoListener {

    final Audio273938 owner;

    final AudioItem item;

    Audio273938_TrackInfoListener(Audio273938 audio, AudioItem audioItem) {
        super();
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.infoTask = null;
        owner.trackInfoTitle = item.title;
        // A null result gives empty artist, album and year, so the fields match what the fallback
        // runnable sets.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingItem = null;
        owner.showDialog(2);
    }

}
