package com.VelviFen;

import android.os.Environment;
import android.webkit.MimeTypeMap;

import com.VelviFen.CacheItem.CacheState;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The download cache: download key (URL) to its state and file. The helper services read and
 * write it on worker threads while AudioCacheService changes it on the main thread, so every
 * access holds the map's lock; the listeners are called outside it.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private static final int FORMAT_VERSION = 1;
    private static int pathCount;

    public AdController.StatusListener statusListener;
    public DeleteListener deleteListener;

    private final int maxEntries;
    // access order: the least recently used entry is the first evicted
    private final LinkedHashMap<String, Entry> entries = new LinkedHashMap<>(16, 0.75f, true);

    private static final class Entry {
        CacheState state = CacheState.NONE;
        boolean completed;
        String path = "";
        int progress;
        int size;

        Entry copy() {
            Entry entry = new Entry();
            entry.state = state;
            entry.completed = completed;
            entry.path = path;
            entry.progress = progress;
            entry.size = size;
            return entry;
        }
    }

    public AudioCacheMap(int maxEntries, DeleteListener deleteListener) {
        this.maxEntries = maxEntries;
        this.deleteListener = deleteListener;
    }

    /** Adds the keys this map lacks; a completed entry of other replaces an incomplete one here. */
    public void merge(AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }
        Map<String, Entry> others = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, Entry> e : other.entries.entrySet()) {
                others.put(e.getKey(), e.getValue().copy());
            }
        }
        List<String> changed = new ArrayList<>();
        synchronized (this) {
            for (Map.Entry<String, Entry> e : others.entrySet()) {
                Entry mine = entries.get(e.getKey());
                if (mine == null || (e.getValue().completed && !mine.completed)) {
                    entries.put(e.getKey(), e.getValue());
                    changed.add(e.getKey());
                }
            }
        }
        for (String key : changed) {
            changed(key);
        }
    }

    public void setProgress(String key, int progress, CacheState state) {
        synchronized (this) {
            Entry entry = entry(key);
            entry.progress = progress;
            entry.state = state;
        }
        changed(key);
    }

    public void setSize(String key, int size) {
        synchronized (this) {
            entry(key).size = size;
        }
        changed(key);
    }

    public void setCompleted(String key, boolean completed) {
        synchronized (this) {
            entry(key).completed = completed;
        }
        changed(key);
    }

    public void setStatus(String key, CacheState state) {
        synchronized (this) {
            entry(key).state = state;
        }
        changed(key);
    }

    public synchronized CacheState getStatus(String key) {
        Entry entry = entries.get(key);
        return entry != null ? entry.state : CacheState.NONE;
    }

    /** A copy of the entry's state, completed flag and file name; CacheItem.empty() when unknown. */
    public synchronized CacheItem getItem(String key) {
        Entry entry = entries.get(key);
        if (entry == null) {
            return CacheItem.empty();
        }
        CacheItem item = new CacheItem();
        item.state = entry.state;
        item.completed = entry.completed;
        File file = new File(entry.path);
        // a file of the cache directory goes by its name, getPath resolves it back
        item.fileName = getDirectory().equals(file.getParent()) ? file.getName() : entry.path;
        return item;
    }

    public synchronized boolean isCached(String key) {
        Entry entry = entries.get(key);
        return entry != null && entry.completed;
    }

    public synchronized boolean contains(String key) {
        return entries.containsKey(key);
    }

    /**
     * The path stored for a key. Anything else is taken for a cached file's name: an absolute
     * path is returned as is, a relative one is resolved in getDirectory().
     */
    public synchronized String getPath(String keyOrFileName) {
        Entry entry = entries.get(keyOrFileName);
        if (entry != null) {
            return entry.path;
        }
        return resolve(keyOrFileName);
    }

    public void setPath(String key, String path) {
        synchronized (this) {
            entry(key).path = path != null ? path : "";
        }
        changed(key);
    }

    /** A new file in getDirectory() for each call, named after the key, with its extension. */
    public String createPath(String key) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(key);
        String name = Integer.toHexString(key.hashCode()) + "-" + System.currentTimeMillis() + "-" + nextPathCount()
                + (extension != null && extension.length() > 0 ? "." + extension : "");
        return new File(getDirectory(), name).getPath();
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.VelviFen/files/audio_cache").getPath();
    }

    public synchronized String getKey(String path) {
        if (path != null && path.length() > 0) {
            String resolved = resolve(path);
            for (Map.Entry<String, Entry> e : entries.entrySet()) {
                if (e.getValue().path.equals(resolved)) {
                    return e.getKey();
                }
            }
        }
        return "";
    }

    /** Writes every entry, least recently used first; the listeners are not saved. */
    synchronized void write(OutputStream stream) throws IOException {
        DataOutputStream out = new DataOutputStream(stream);
        out.writeInt(FORMAT_VERSION);
        out.writeInt(entries.size());
        for (Map.Entry<String, Entry> e : entries.entrySet()) {
            Entry entry = e.getValue();
            out.writeUTF(e.getKey());
            out.writeUTF(entry.state.name());
            out.writeBoolean(entry.completed);
            out.writeUTF(entry.path);
            out.writeInt(entry.progress);
            out.writeInt(entry.size);
        }
        out.flush();
    }

    /** Adds the entries that write saved; the listeners are not told. */
    void read(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        if (in.readInt() != FORMAT_VERSION) {
            throw new IOException("Unknown cache file format");
        }
        synchronized (this) {
            for (int count = in.readInt(); count > 0; count--) {
                String key = in.readUTF();
                Entry entry = new Entry();
                try {
                    entry.state = CacheState.valueOf(in.readUTF());
                } catch (IllegalArgumentException e) {
                    throw new IOException(e);
                }
                entry.completed = in.readBoolean();
                entry.path = in.readUTF();
                entry.progress = in.readInt();
                entry.size = in.readInt();
                entries.put(key, entry);
            }
        }
        evict();
    }

    private String resolve(String fileName) {
        if (fileName == null || fileName.length() == 0) {
            return "";
        }
        File file = new File(fileName);
        return file.isAbsolute() ? file.getPath() : new File(getDirectory(), fileName).getPath();
    }

    private static synchronized int nextPathCount() {
        return ++pathCount;
    }

    private Entry entry(String key) {
        Entry entry = entries.get(key);
        if (entry == null) {
            entry = new Entry();
            entries.put(key, entry);
        }
        return entry;
    }

    private void changed(String key) {
        evict();
        AdController.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, getStatus(key));
        }
    }

    /** Above capacity the least recently used entries go, and their files with them. */
    private void evict() {
        while (true) {
            String key;
            Entry evicted;
            synchronized (this) {
                if (entries.size() <= maxEntries) {
                    return;
                }
                Map.Entry<String, Entry> eldest = entries.entrySet().iterator().next();
                key = eldest.getKey();
                evicted = eldest.getValue();
                entries.remove(key);
            }
            File file = new File(evicted.path);
            if (evicted.path.length() > 0 && file.exists()) {
                boolean success = file.delete();
                DeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onDeleted(key, evicted.path, success);
                }
            }
        }
    }
}
