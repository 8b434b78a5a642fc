/*
 * Fills the screen's trackInfo fields from the track info fetched for one item. It removes dialog
 * 3 and clears infoTask first, and opens dialog 2 last.
 */
package com.VelviFen;

    final class Audio273186_TrackInfoListener
            implements TrackInfoListener
    {

        @Override
        public final void onTrackInfo(TrackInfo trackinfo)
        {
            screen.removeDialog(3);
            screen.infoTask = null;
            screen.trackInfoTitle = item.title;
            // A null result gives empty artist, album and year. Title and description still come
            // from the item in both branches.
            if(trackinfo != null)
            {
                screen.trackInfoArtist = trackinfo.artist;
                screen.trackInfoAlbum = trackinfo.album;
                screen.trackInfoYear = trackinfo.year;
            } else
            {
                screen.trackInfoArtist = "";
                screen.trackInfoAlbum = "";
                screen.trackInfoYear = "";
            }
            screen.trackInfoShoutcast = "";
            screen.trackInfoDescription = item.description;
            screen.trackInfoScrollY = 0;
            screen.showingTrackInfo = true;
            // pendingItem is cleared after the fields are set, while the fallback runnable clears
            // it before them. Both finish before showDialog(2).
            screen.pendingItem = null;
            screen.showDialog(2);
        }

        final Audio273186 screen;
        final AudioItem item;

        Audio273186_TrackInfoListener(Audio273186 screen, AudioItem audioitem)
        {
            this.screen = screen;
            item = audioitem;
        }
    }
