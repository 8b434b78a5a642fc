package com.VelviFen;

import android.os.Environment;

/**
 * The storage gates of the cache. None of the callers has a Context, so the external storage
 * state is what they check; a network failure shows up as a download ERROR instead.
 */
public final class NetworkSettings {

    /** A cached file may be checked and kept: external storage is mounted, even read-only. */
    public static boolean isCachingEnabled() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /** A queued download may be restarted: external storage is writable. */
    public static boolean isDownloadAllowed() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** AudioCacheService may queue a download or delete a file: external storage is writable. */
    public static boolean isEnabled() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
