package com.VelviFen;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** A track-info lookup, kept by the screens so that they can cancel it. */
abstract class InfoTask<Params, Result> extends android.os.AsyncTask<Params, Void, Result> {

    /** The tags of the retriever's source, set by setSource; an unreadable source has none. */
    static TrackInfo readTags(MediaMetadataRetriever retriever, Runnable setSource) {
        TrackInfo info = new TrackInfo();
        try {
            setSource.run();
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
        }
        return info;
    }
}
