/*
 * Reads tags from one slice of an asset file in a task and hands the result to the listener given
 * at construction.
 */
package com.VelviFen;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of an uncompressed asset; the listener hears them on the main thread. */
final class AssetInfoTask extends InfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoListener listener;

    AssetInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
        // Only the first descriptor is used; its start offset and length bound the part of the
        // file the retriever reads.
        final AssetFileDescriptor descriptor = descriptors[0];
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // The source is set inside a Runnable handed to readTags, so setDataSource runs only when
        // readTags calls it.
        TrackInfo info = readTags(retriever, new Runnable() {
            @Override
            public void run() {
                retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                        descriptor.getLength());
            }
        });
        // The descriptor is closed after readTags returns, and a failed close still lets the info
        // be returned.
        try {
            descriptor.close();
        } catch (IOException e) {
            // already closed
        }
        return info;
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
