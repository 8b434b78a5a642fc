package com.VelviFen;

    final class Audio273186_StreamInfoListener
            implements Downloader.Listener
    {

        @Override
        public final void onError(String s, int i)
        {
            // Keep the response for these error codes
            if(i == -3 || i == -1)
                audio.lastBadHtml = s;
        }

        @Override
        public final void onStreamInfo(StreamInfo streaminfo)
        {
            // Uses the item captured when this listener was created, not the current one.
            audio.showTrackInfo(item, streaminfo);
        }

        final Audio273186 audio;
        final AudioItem item;

        Audio273186_StreamInfoListener(Audio273186 audiomaneleindex, AudioItem audioitem)
        {
            audio = audiomaneleindex;
            item = audioitem;
        }
    }
