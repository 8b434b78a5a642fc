/*
 * Hands the stream info fetched for one item to the screen's showTrackInfo, and records failing
 * urls in lastBadHtml. The screen and the item are fixed when the listener is built, so one
 * listener serves one item.
 */
package com.VelviFen;

final class Audio273939_StreamInfoListener implements Downloader.Listener {
    final Audio273939 screen;
    final AudioItem item;

    Audio273939_StreamInfoListener(Audio273939 screen, AudioItem audioitem)
    {
        this.screen = screen;
        item = audioitem;
    }

    @Override
    public final void onError(String url, int code)
    {
        // Codes -3 and -1 keep the url in lastBadHtml; every other code is ignored.
        if(code == -3 || code == -1)
        {
            this.screen.lastBadHtml = url;
            return;
        }
        else
        {
            return;
        }
    }

    @Override
    public final void onStreamInfo(StreamInfo streaminfo)
    {
        this.screen.showTrackInfo(item, streaminfo);
    }
}
