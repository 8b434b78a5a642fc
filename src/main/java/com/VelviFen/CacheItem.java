package com.VelviFen;

public class CacheItem {
    public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    public CacheState state = CacheState.NONE;
    public boolean completed;                           // downloaded and file present
    public String fileName = "";                        // the cached file, resolved by AudioCacheService.getItemPath

    public static CacheItem empty() {
        return new CacheItem();
    }
}
