package com.VelviFen;

final class FileInfoTask extends InfoTask<String, TrackInfo> {
    FileInfoTask(TrackInfoListener listener) {}

    // supertype obligations
    protected TrackInfo doInBackground(String... uris) { return null; }
}
