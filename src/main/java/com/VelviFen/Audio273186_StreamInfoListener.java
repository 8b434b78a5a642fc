package com.VelviFen;

    final class Audio273186_StreamInfoListener
            implements Downloader.Listener
    {

        @Override
        public final void onError(String url, int code)
        {
            // Keep the url for these error codes
            if(code == -3 || code == -1)
                audio.lastBadHtml = url;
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
