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
        AssetFileDescriptor descriptor = descriptors[0];
        TrackInfo info = new TrackInfo();
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                    descriptor.getLength());
            info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        } catch (RuntimeException e) {
            // An unreadable file has no tags.
        } finally {
            try {
                // release() declares IOException from API 29 on.
                retriever.release();
            } catch (IOException e) {
                // nothing left to free
            }
            try {
                descriptor.close();
            } catch (IOException e) {
                // already closed
            }
        }
        return info;
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
