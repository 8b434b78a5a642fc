/*
 * Passes the stream info fetched for one item to the screen's showTrackInfo. On a download error
 * it stores the url in lastBadHtml only for codes -3 and -1. The screen and the item are fixed
 * when the listener is built.
 */
package com.VelviFen;

    final class Audio273186_StreamInfoListener
            implements Downloader.Listener
    {

        @Override
        public final void onError(String url, int code)
        {
            // Keep the url for these error codes
            if(code == -3 || code == -1)
                screen.lastBadHtml = url;
        }

        @Override
        public final void onStreamInfo(StreamInfo streaminfo)
        {
            screen.showTrackInfo(item, streaminfo);
        }

        final Audio273186 screen;
        final AudioItem item;

        Audio273186_StreamInfoListener(Audio273186 screen, AudioItem audioitem)
        {
            this.screen = screen;
            item = audioitem;
        }
    }
