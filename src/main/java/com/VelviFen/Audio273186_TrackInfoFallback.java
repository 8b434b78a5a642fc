/*
 * Opens dialog 2 for one item without any fetched details. It removes dialog 3, clears infoTask
 * and pendingItem, and takes only the title and description from the item.
 */
package com.VelviFen;

    final class Audio273186_TrackInfoFallback
            implements Runnable
    {

        @Override
        public final void run()
        {
            screen.removeDialog(3);
            screen.infoTask = null;
            screen.pendingItem = null;
            screen.trackInfoTitle = item.title;
            screen.trackInfoArtist = "";
            screen.trackInfoAlbum = "";
            screen.trackInfoYear = "";
            screen.trackInfoShoutcast = "";
            screen.trackInfoDescription = item.description;
            // The scroll position is reset to 0 and showingTrackInfo is set before showDialog(2)
            // runs, like every other field.
            screen.trackInfoScrollY = 0;
            screen.showingTrackInfo = true;
            screen.showDialog(2);
        }

        final Audio273186 screen;
        final AudioItem item;

        Audio273186_TrackInfoFallback(Audio273186 screen, AudioItem audioitem)
        {
            this.screen = screen;
            item = audioitem;
        }
    }
