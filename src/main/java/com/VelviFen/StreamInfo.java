package com.VelviFen;

final class StreamInfo {
    int currentListeners;
    int status;                         // stream up (1) / down (0)
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    int bitrate;

    static StreamInfo empty() { return null; }
    String getSongTitle() { return null; }
}
