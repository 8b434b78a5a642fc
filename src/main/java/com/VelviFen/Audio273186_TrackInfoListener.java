package com.VelviFen;

    final class Audio273186_TrackInfoListener
            implements TrackInfoListener
    {

        @Override
        public final void onTrackInfo(TrackInfo trackinfo)
        {
            audio.removeDialog(3);
            audio.infoTask = null;
            // Title and description always come from the item. Only artist, album and year come
            // from trackinfo.
            audio.trackInfoTitle = item.title;
            if(trackinfo != null)
            {
                audio.trackInfoArtist = trackinfo.artist;
                audio.trackInfoAlbum = trackinfo.album;
                audio.trackInfoYear = trackinfo.year;
            } else
            {
                // Cleared so values from a previously shown track do not remain.
                audio.trackInfoArtist = "";
                audio.trackInfoAlbum = "";
                audio.trackInfoYear = "";
            }
            // Always cleared on this path.
            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = item.description;
            audio.trackInfoScrollY = 0;
            audio.showingTrackInfo = true;
            audio.pendingItem = null;
            // All fields are filled before showDialog, so the dialog reads this item's values.
            audio.showDialog(2);
        }

        final Audio273186 audio;
        final AudioItem item;

        Audio273186_TrackInfoListener(Audio273186 audiomaneleindex, AudioItem audioitem)
        {
            audio = audiomaneleindex;
            item = audioitem;
        }
    }
