package com.VelviFen;

import android.content.Context;
import java.io.IOException;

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
    public ShuffleMode shuffleMode;
    public RepeatMode repeatMode;
    public AudioService.PlaybackState playbackState;

    public static boolean isExpandable(Context context, int trackTypesArrayId, int trackFilesArrayId) { return false; }
    public static void prepare() {}

    public int size() { return 0; }
    public AudioItem getItem(int index) { return null; }
    public AudioItem getCurrentItem() { return null; }
    public int getCurrentIndex() { return 0; }
    public void setCurrentIndex(int index) {}
    public boolean isValidIndex(int index) { return false; }
    public boolean isCurrentIndex(int index) { return false; }
    public String getItemKey(int index) { return null; }
    public int indexOf(AudioItem item) { return 0; }
    public int indexOf(String uri) { return 0; }
    public void shuffle() {}
    public void next(AdvanceReason reason) {}
    public void previous() {}
    public boolean isSamePlaylist(Playlist other) { return false; }
    public boolean matches(Object other) { return false; }
    public boolean hasSameOrder(Playlist other) { return false; }

    public static class PlaylistLoader {
        public enum LoaderState { CANCELLED }          // + the internal states you need (pending/running/...)
        public volatile LoaderState state;              // set to CANCELLED from the main thread
        public long timestamp;                          // save time of the opened file, ms

        public PlaylistLoader() {}
        public PlaylistLoader(Playlist playlist) {}
        public void open(Context context, String fileName) throws IOException { }   // FileNotFoundException = not found
        public Playlist read(Context context) throws IOException { return null; }
        public void save(Context context, String fileName) throws IOException { }
        public boolean isCancelled() { return false; }
        public boolean hasFailed() { return false; }
        public boolean isPending() { return false; }
        public boolean isRunning() { return false; }
    }

    public static class PlaylistExpander {
        public String name;
        public String ownerClassName;
        public ExpandMode expandMode;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;

        public PlaylistExpander(Context context) {}
        public PlaylistExpander(String id, String name) {}
        public PlaylistExpander addTracks(Context context, int filesArrayId, int titlesArrayId, int descriptionsArrayId, int typesArrayId) { return null; }
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) { return null; }
        public Playlist build() { return null; }
        public void cancel() {}
        public boolean isCancelled() { return false; }
        public boolean isPending() { return false; }
        public boolean isRunning() { return false; }
    }
}
