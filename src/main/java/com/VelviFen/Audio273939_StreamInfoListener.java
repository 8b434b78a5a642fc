package com.VelviFen;

final class Audio273939_StreamInfoListener implements Downloader.Listener {
    final Audio273939 this$0;
    final AudioItem val$item;

    Audio273939_StreamInfoListener(Audio273939 audio273939, AudioItem audioitem)
    {
        this.this$0 = audio273939;
        val$item = audioitem;
    }

    @Override
    public final void onError(String s, int i)
    {
        // Codes -3 and -1 keep the message in lastBadHtml; every other code is ignored.
        if(i == -3 || i == -1)
        {
            this.this$0.lastBadHtml = s;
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
        // The item captured at construction is passed with the stream info.
        this.this$0.showTrackInfo(val$item, streaminfo);
    }
}
