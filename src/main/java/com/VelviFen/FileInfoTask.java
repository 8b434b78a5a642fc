/*
 * The lookup runs on the worker thread through InfoTask.readTags. This task hands it a Runnable
 * that picks the data source for the URI, and the result reaches the listener in onPostExecute.
 */
package com.VelviFen;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a local file or of an on-demand http(s) track; the listener hears them on
 * the main thread.
 */
final class FileInfoTask extends InfoTask<String, TrackInfo> {
    private final TrackInfoListener listener;

    FileInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        final String uri = uris[0];
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        return readTags(retriever, new Runnable() {
            @Override
            public void run() {
                if (uri.startsWith("http://") || uri.startsWith("https://")) {
                    retriever.setDataSource(uri, new HashMap<String, String>());
                } else {
                    retriever.setDataSource(uri.startsWith("file://") ? uri.substring("file://".length()) : uri);
                }
            }
        });
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
