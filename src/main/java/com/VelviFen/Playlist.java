/*
 * A Playlist holds its items, a current index and, when shuffled, a separate play order of item
 * indexes, so next and previous walk that order while the rows stay as added. PlaylistLoader
 * writes a playlist as a JSON file with a header timestamp and reads it back in two steps, open
 * then read. Its state can be frozen by a cancel from another thread. PlaylistExpander builds a
 * Playlist from parallel resource arrays, either at once or on a worker thread where cancel stops
 * it. Both helpers refuse further work once cancelled.
 */
package com.VelviFen;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

public class Playlist {
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }
    public enum ExpandMode { AUTOMATIC }
    public enum AdvanceReason { MANUAL }

    public String id;                                   // PLAYLIST_ID extra; equals the expander's id after a reload
    public String name;
    public String folder;                               // asset sub-folder; null/"" = item.uri alone
    public String ownerClassName;                       // activity class name (notification target)
    public ExpandMode expandMode;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private static final Random random = new Random();

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * -1 means no current item; setCurrentIndex turns any out-of-range index into -1.
     */
    private int currentIndex = -1;
    /** Play order while shuffled: item indexes. Null until the first shuffle. */
    private int[] order;

    /** True when the track arrays name tracks, which the playlist manager then expands. */
    public static boolean isExpandable(Context context, int trackTypesArrayId, int trackFilesArrayId) {
        // Only the files and types arrays are compared: 3 files with 3 types is expandable, while
        // 3 files with 2 types, or 0 files, is not.
        Resources resources = context.getResources();
        int count = resources.getStringArray(trackFilesArrayId).length;
        return count > 0 && resources.getStringArray(trackTypesArrayId).length == count;
    }

    public static void prepare() {
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // With 3 items, indexes 0 to 2 are kept, and 3 or -5 become -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        // -1 is never current, even while currentIndex is -1.
        return index != -1 && index == currentIndex;
    }

    public String getItemKey(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (AudioItem.areSame(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri matches nothing; the first item with an equal uri wins.
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Makes a new play order that starts with the current item. The rows keep their order. */
    public void shuffle() {
        // Inside-out Fisher–Yates: slot i takes the value at a random j from 0 to i, and i goes to
        // j, so the result is a permutation of 0..n-1.
        int[] newOrder = new int[items.size()];
        for (int i = 0; i < newOrder.length; i++) {
            int j = random.nextInt(i + 1);
            newOrder[i] = newOrder[j];
            newOrder[j] = i;
        }
        // The current index is then swapped to the front, so playback continues from it; for
        // example, [1,2,0] with current 2 becomes [2,1,0]. With currentIndex -1 nothing matches
        // and the order stays random.
        for (int i = 0; i < newOrder.length; i++) {
            if (newOrder[i] == currentIndex) {
                newOrder[i] = newOrder[0];
                newOrder[0] = currentIndex;
            }
        }
        order = newOrder;
    }

    /**
     * Moves to the next item in play order (shuffled or not). Past the last item it wraps to the
     * first unless repeat is OFF, where the index stays on the last item.
     */
    public void next(AdvanceReason reason) {
        // May reshuffle when shuffle mode is on and the item count changed since the last order.
        int[] playOrder = getPlayOrder();
        if (playOrder.length == 0) {
            return;
        }
        // Sequentially with 3 items, current 1 moves to 2. Current 2 stays 2 with repeat OFF and
        // goes to 0 with ONE_TRACK or ALL_TRACKS. Current -1 moves to the first in play order.
        int position = positionOf(playOrder, currentIndex);
        if (position == -1) {
            currentIndex = playOrder[0];
        } else if (position + 1 < playOrder.length) {
            currentIndex = playOrder[position + 1];
        } else if (repeatMode != RepeatMode.OFF) {
            currentIndex = playOrder[0];
        }
    }

    /** The reverse of next: wraps to the last item unless repeat is OFF. */
    public void previous() {
        int[] playOrder = getPlayOrder();
        if (playOrder.length == 0) {
            return;
        }
        // The same cases mirrored: at position 0 the index stays unless repeat is on, and then it
        // jumps to the last in play order.
        int position = positionOf(playOrder, currentIndex);
        if (position == -1) {
            currentIndex = playOrder[0];
        } else if (position > 0) {
            currentIndex = playOrder[position - 1];
        } else if (repeatMode != RepeatMode.OFF) {
            currentIndex = playOrder[playOrder.length - 1];
        }
    }

    public boolean isSamePlaylist(Playlist other) {
        // Two playlists with null ids never count as the same.
        return other != null && id != null && id.equals(other.id);
    }

    public boolean matches(Object other) {
        // Identity only; two playlists with equal contents don't match.
        return this == other;
    }

    /** Same items in the same play order. */
    public boolean hasSameOrder(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        int[] playOrder = getPlayOrder();
        int[] otherOrder = other.getPlayOrder();
        for (int i = 0; i < playOrder.length; i++) {
            // Items are compared position by position in play order, so the same items under two
            // different shuffles give false.
            if (!AudioItem.areSame(items.get(playOrder[i]), other.items.get(otherOrder[i]))) {
                return false;
            }
        }
        return true;
    }

    private int[] getPlayOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // A new order is made on first use and whenever its length no longer equals the item
            // count.
            if (order == null || order.length != items.size()) {
                shuffle();
            }
            return order;
        }
        // Sequential order is the identity 0..n-1, built fresh on each call.
        int[] sequence = new int[items.size()];
        for (int i = 0; i < sequence.length; i++) {
            sequence[i] = i;
        }
        return sequence;
    }

    private static int positionOf(int[] playOrder, int index) {
        for (int i = 0; i < playOrder.length; i++) {
            if (playOrder[i] == index) {
                return i;
            }
        }
        return -1;
    }

    private static <T extends Enum<T>> T enumOf(Class<T> type, String name, T fallback) {
        // Null or empty gives the fallback; an unknown name throws IllegalArgumentException, which
        // read turns into an IOException.
        return name == null || name.length() == 0 ? fallback : Enum.valueOf(type, name);
    }

    /** Reads and writes one playlist as a JSON file in the app's private files. */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.PENDING;   // set to CANCELLED from the main thread
        /**
         * Lets setState compare-and-set the volatile state field, so a CANCELLED written directly
         * by another thread is not lost.
         */
        private static final AtomicReferenceFieldUpdater<PlaylistLoader, LoaderState> STATE =
                AtomicReferenceFieldUpdater.newUpdater(PlaylistLoader.class, LoaderState.class, "state");
        public long timestamp;                          // save time of the opened file, ms

        /**
         * playlist is only used by save; json is filled by open and consumed by read.
         */
        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file and its header. A file that holds no playlist fails without throwing. */
        public void open(Context context, String fileName) throws IOException {
            // A loader cancelled before open does nothing and json stays null, so read then
            // returns null.
            if (!setState(LoaderState.RUNNING)) {
                return;
            }
            // A missing file throws FileNotFoundException, an IOException, out of open.
            FileInputStream in = context.openFileInput(fileName);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked per 8192-byte chunk; an early return leaves json null.
                    if (isCancelled()) {
                        return;
                    }
                    bytes.write(buffer, 0, count);
                }
            } finally {
                in.close();
            }
            try {
                json = new JSONObject(bytes.toString("UTF-8"));
                // Both header.timestamp and the playlist object must exist. If either is missing
                // or the text isn't JSON, state becomes FAILED and json null, so read returns null
                // instead of throwing.
                timestamp = json.getJSONObject("header").getLong("timestamp");
                json.getJSONObject("playlist");
            } catch (JSONException e) {
                json = null;
                setState(LoaderState.FAILED);
            }
        }

        /** Builds the playlist of the opened file; null when cancelled or not opened. */
        public Playlist read(Context context) throws IOException {
            if (json == null || isCancelled()) {
                return null;
            }
            try {
                JSONObject p = json.getJSONObject("playlist");
                Playlist result = new Playlist();
                // optString with a null fallback leaves absent fields null, and save omits null
                // fields, so they round-trip as null.
                result.id = p.optString("id", null);
                result.name = p.optString("name", null);
                result.folder = p.optString("folder", null);
                result.ownerClassName = p.optString("ownerClassName", null);
                result.expandMode = enumOf(ExpandMode.class, p.optString("expandMode"), null);
                result.shuffleMode = enumOf(ShuffleMode.class, p.optString("shuffleMode"), ShuffleMode.SEQUENTIAL);
                result.repeatMode = enumOf(RepeatMode.class, p.optString("repeatMode"), RepeatMode.OFF);
                JSONArray items = p.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject o = items.getJSONObject(i);
                    AudioItem item = new AudioItem();
                    item.uri = o.optString("uri", null);
                    item.title = o.optString("title", null);
                    item.description = o.optString("description", null);
                    item.artist = o.optString("artist", null);
                    item.album = o.optString("album", null);
                    item.year = o.optString("year", null);
                    // Items without a type default to FILE.
                    item.type = enumOf(AudioItem.ItemType.class, o.optString("type"), AudioItem.ItemType.FILE);
                    result.items.add(item);
                }
                JSONArray order = p.optJSONArray("order");
                // A saved order is kept only when its length equals the item count; otherwise it
                // stays null and is rebuilt on first shuffled use.
                if (order != null && order.length() == result.items.size()) {
                    result.order = new int[order.length()];
                    for (int i = 0; i < result.order.length; i++) {
                        result.order[i] = order.getInt(i);
                    }
                }
                // Routed through setCurrentIndex, so an index past the loaded items becomes -1.
                result.setCurrentIndex(p.optInt("currentIndex", -1));
                setState(LoaderState.DONE);
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                setState(LoaderState.FAILED);
                throw new IOException("Not a playlist file", e);
            }
        }

        public void save(Context context, String fileName) throws IOException {
            // A cancelled loader saves nothing; InterruptedIOException is an IOException, so
            // callers catch it alongside write errors.
            if (!setState(LoaderState.RUNNING)) {
                throw new InterruptedIOException("Cancelled");
            }
            String text;
            try {
                JSONObject p = new JSONObject();
                // org.json's put removes the key for a null value, so null fields are absent from
                // the file.
                p.put("id", playlist.id);
                p.put("name", playlist.name);
                p.put("folder", playlist.folder);
                p.put("ownerClassName", playlist.ownerClassName);
                p.put("expandMode", playlist.expandMode != null ? playlist.expandMode.name() : null);
                p.put("shuffleMode", playlist.shuffleMode != null ? playlist.shuffleMode.name() : null);
                p.put("repeatMode", playlist.repeatMode != null ? playlist.repeatMode.name() : null);
                p.put("currentIndex", playlist.currentIndex);
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject o = new JSONObject();
                    o.put("uri", item.uri);
                    o.put("title", item.title);
                    o.put("description", item.description);
                    o.put("artist", item.artist);
                    o.put("album", item.album);
                    o.put("year", item.year);
                    o.put("type", item.type.name());
                    items.put(o);
                }
                p.put("items", items);
                // The order is written only after a shuffle has created one.
                if (playlist.order != null) {
                    JSONArray order = new JSONArray();
                    for (int index : playlist.order) {
                        order.put(index);
                    }
                    p.put("order", order);
                }
                // The save time goes both into the header and into this loader's timestamp field.
                timestamp = System.currentTimeMillis();
                JSONObject header = new JSONObject();
                header.put("timestamp", timestamp);
                text = new JSONObject().put("header", header).put("playlist", p).toString();
            } catch (JSONException e) {
                setState(LoaderState.FAILED);
                throw new IOException(e);
            }
            // Last cancel check; once the file is opened, the write runs to the end.
            if (isCancelled()) {
                throw new InterruptedIOException("Cancelled");
            }
            // MODE_PRIVATE replaces any earlier file of that name.
            FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            try {
                out.write(text.getBytes("UTF-8"));
            } finally {
                out.close();
            }
            setState(LoaderState.DONE);
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        /** A cancel from the main thread is never overwritten. */
        private synchronized boolean setState(LoaderState newState) {
            LoaderState current;
            // Retries when state changed between the read and the swap. A CANCELLED seen at any
            // attempt ends the loop with false and is left in place.
            do {
                current = state;
                if (current == LoaderState.CANCELLED) {
                    return false;
                }
            } while (!STATE.compareAndSet(this, current, newState));
            return true;
        }
    }

    /**
     * Builds a playlist from the four parallel track arrays: at once on the activity side
     * (addTracks), or on the manager's worker thread (expand), where it can be cancelled.
     */
    public static class PlaylistExpander {
        private enum ExpanderState { PENDING, RUNNING, DONE, CANCELLED }

        public String name;
        public String ownerClassName;
        public ExpandMode expandMode;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;

        private final String id;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Volatile so that a cancel from another thread is seen by the loop in addItems and by
         * build.
         */
        private volatile ExpanderState state = ExpanderState.PENDING;

        public PlaylistExpander(Context context) {
            id = null;
            ownerClassName = context.getClass().getName();
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander addTracks(Context context, int filesArrayId, int titlesArrayId, int descriptionsArrayId, int typesArrayId) {
            Resources resources = context.getResources();
            addItems(resources.getStringArray(filesArrayId), resources.getStringArray(titlesArrayId),
                    resources.getStringArray(descriptionsArrayId), resources.getStringArray(typesArrayId));
            return this;
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Skipped entirely if cancelled first; a cancel during the loop stops it and keeps
            // DONE from replacing CANCELLED.
            if (setState(ExpanderState.RUNNING)) {
                addItems(files, titles, descriptions, types);
                setState(ExpanderState.DONE);
            }
            return this;
        }

        /** The playlist, with the expander's id or else the owner's class name as its id; null once cancelled. */
        public Playlist build() {
            if (isCancelled()) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id != null ? id : ownerClassName;
            playlist.name = name;
            playlist.ownerClassName = ownerClassName;
            playlist.expandMode = expandMode;
            // Null modes leave the Playlist defaults, SEQUENTIAL and OFF.
            if (shuffleMode != null) {
                playlist.shuffleMode = shuffleMode;
            }
            if (repeatMode != null) {
                playlist.repeatMode = repeatMode;
            }
            // The list is copied, but the AudioItem objects are shared with this expander.
            playlist.items.addAll(items);
            return playlist;
        }

        public synchronized void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        public boolean isPending() {
            return state == ExpanderState.PENDING;
        }

        public boolean isRunning() {
            return state == ExpanderState.RUNNING;
        }

        private void addItems(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Cancel is checked before each item, so a cancelled expand stops partway; build then
            // returns null anyway.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                AudioItem item = new AudioItem();
                item.uri = files[i];
                // Shorter arrays are padded: with 3 files and 2 titles, the third item gets title
                // "".
                item.title = i < titles.length ? titles[i] : "";
                item.description = i < descriptions.length ? descriptions[i] : "";
                // Type is matched after trimming and lower-casing, so " Stream " gives STREAM; any
                // other or missing type gives FILE.
                item.type = i < types.length && "stream".equals(types[i].trim().toLowerCase(Locale.US))
                        ? AudioItem.ItemType.STREAM : AudioItem.ItemType.FILE;
                items.add(item);
            }
        }

        private synchronized boolean setState(ExpanderState newState) {
            // Synchronized with cancel, so CANCELLED can't be replaced by RUNNING or DONE.
            if (state == ExpanderState.CANCELLED) {
                return false;
            }
            state = newState;
            return true;
        }
    }
}
