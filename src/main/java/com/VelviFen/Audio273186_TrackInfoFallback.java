package com.VelviFen;

    final class Audio273186_TrackInfoFallback
            implements Runnable
    {

        @Override
        public final void run()
        {
            audio.removeDialog(3);
            audio.infoTask = null;
            audio.pendingItem = null;
            // This path has no track info, so every field except title and description is empty.
            audio.trackInfoTitle = item.title;
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = item.description;
            audio.trackInfoScrollY = 0;
            audio.showingTrackInfo = true;
            // The fields are set before showDialog, as in the track-info path.
            audio.showDialog(2);
        }

        final Audio273186 audio;
        final AudioItem item;

        Audio273186_TrackInfoFallback(Audio273186 audiomaneleindex, AudioItem audioitem)
        {
            audio = audiomaneleindex;
            item = audioitem;
        }
    }
