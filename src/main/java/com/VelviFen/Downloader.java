package com.VelviFen;

final class Downloader extends InfoTask<String, StreamInfo> {
    interface Listener {
        void onStreamInfo(StreamInfo streamInfo);
        void onError(String url, int code);
    }

    Downloader(Listener listener) {}

    // supertype obligations
    protected StreamInfo doInBackground(String... urls) { return null; }
}
