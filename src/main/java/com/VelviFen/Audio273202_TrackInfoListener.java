package com.VelviFen;

final class Audio273202_TrackInfoListener implements TrackInfoListener {
    final AudioItem item;
    final Audio273202 audio;

    Audio273202_TrackInfoListener(Audio273202 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Dialog 3 is removed and the timeout cancelled before any field changes, so the timeout path
     * cannot run after this.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.trackInfoTitle = item.title;
        // With no track info the fields are blanked, so values from an earlier item are not shown.
        // Title and description always come from the item.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio
                    .trackInfoAlbum =
                            trackInfo.album;
            audio.trackInfoYear =
                            trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.pendingItem = null;

        // Shown last, after every field and the button drawable are set.
        audio.showDialog(2);
    }
}
