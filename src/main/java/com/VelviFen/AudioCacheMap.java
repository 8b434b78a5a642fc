package com.VelviFen;

public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = null;            // the shared empty map
    public AdController.StatusListener statusListener;
    public DeleteListener deleteListener;

    public AudioCacheMap(int maxEntries, DeleteListener deleteListener) {}
    public void merge(AudioCacheMap other) {}
    public void setProgress(String key, int progress, CacheItem.CacheState state) {}
    public void setSize(String key, int size) {}
    public void setCompleted(String key, boolean completed) {}
    public void setStatus(String key, CacheItem.CacheState state) {}
    public CacheItem.CacheState getStatus(String key) { return null; }
    public CacheItem getItem(String key) { return null; }
    public boolean isCached(String key) { return false; }
    public boolean contains(String key) { return false; }
    public String getPath(String keyOrFileName) { return null; }
    public void setPath(String key, String path) {}
    public String createPath(String key) { return null; }
    public String getDirectory() { return null; }
    public String getKey(String path) { return null; }
}
