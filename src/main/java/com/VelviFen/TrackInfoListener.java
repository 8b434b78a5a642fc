package com.VelviFen;

/** Receives the tags read by AssetInfoTask or FileInfoTask, on the main thread. */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
