/*
 * Checks the playlist rules that the screens and the service rely on. Lists come from
 * PlaylistExpander, which takes arrays of files, titles, descriptions and types. The tests cover
 * how next and previous move and wrap under each repeat mode, the order shuffle gives, how an
 * item's uri and type decide whether it is an asset, a download or a stream, an expander that is
 * cancelled, a file that does not parse, and an AudioItem that goes through a Parcel.
 */
package com.VelviFen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.os.Parcel;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the screens and the service rest on: moving through the list, shuffle, kinds of track. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Every field of track i is tones/i.mp3; the types array is empty.
     */
    private static Playlist playlist(int size, Playlist.RepeatMode repeatMode) {
        String[] files = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "tones/" + i + ".mp3";
        }
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "name");
        expander.repeatMode = repeatMode;
        return expander.expand(files, files, files, new String[0]).build();
    }

    @Test
    public void nextAndPreviousWrapOnlyWhenRepeating() {
        Playlist off = playlist(3, Playlist.RepeatMode.OFF);
        off.next(Playlist.AdvanceReason.MANUAL);
        // The first next on a fresh list lands on index 0.
        assertEquals(0, off.getCurrentIndex());
        off.setCurrentIndex(2);
        off.next(Playlist.AdvanceReason.MANUAL);
        // With OFF, next at the last index and previous at index 0 both stay put.
        assertEquals(2, off.getCurrentIndex());
        off.setCurrentIndex(0);
        off.previous();
        assertEquals(0, off.getCurrentIndex());

        Playlist all = playlist(3, Playlist.RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(2);
        all.next(Playlist.AdvanceReason.MANUAL);
        // With ALL_TRACKS, next at index 2 wraps to 0, and previous at 0 wraps back to 2.
        assertEquals(0, all.getCurrentIndex());
        all.previous();
        assertEquals(2, all.getCurrentIndex());
        all.previous();
        assertEquals(1, all.getCurrentIndex());
    }

    @Test
    public void shuffleVisitsEveryTrackOnceFromTheCurrentAndKeepsTheRows() {
        Playlist list = playlist(6, Playlist.RepeatMode.ALL_TRACKS);
        list.setCurrentIndex(3);
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.shuffle();
        Set<Integer> seen = new HashSet<>();
        // Starting at index 3, five nexts visit each other index once, and the sixth returns to 3.
        for (int i = 0; i < 5; i++) {
            list.next(Playlist.AdvanceReason.MANUAL);
            seen.add(list.getCurrentIndex());
        }
        list.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(3, list.getCurrentIndex());
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2, 4, 5)), seen);
        // Shuffle changes only the play order; getItem still returns rows in their original order.
        assertEquals("tones/4.mp3", list.getItem(4).uri);
        assertTrue(list.hasSameOrder(list));
        assertFalse(list.hasSameOrder(playlist(5, Playlist.RepeatMode.ALL_TRACKS)));

        list.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        list.next(Playlist.AdvanceReason.MANUAL);
        // Back in SEQUENTIAL, next follows the row order from the current index: 3 goes to 4.
        assertEquals(4, list.getCurrentIndex());
    }

    @Test
    public void shippedArraysAreExpandableAndEmptyOnesAreNot() {
        assertTrue(Playlist.isExpandable(app, R.array.Audio273939_track_types, R.array.Audio273939_track_files));
        // The same array id passed as both types and files is judged not expandable.
        assertFalse(Playlist.isExpandable(app, R.array.activity_000_classes, R.array.activity_000_classes));
    }

    @Test
    public void trackTypesAndUrisDecideAssetsDownloadsAndStreams() {
        Playlist list = new Playlist.PlaylistExpander("id", "name").expand(
                new String[] {"tones/tone_440.mp3", "http://127.0.0.1:1/a.mp3", "http://127.0.0.1:1/live"},
                new String[] {"A", "B", "C"}, new String[] {"", "", ""},
                new String[] {"file", "file", "stream"}).build();
        AudioItem asset = list.getItem(0);
        AudioItem remote = list.getItem(1);
        AudioItem stream = list.getItem(2);
        // A relative path is an asset, an http file is downloadable and shareable, and a
        // stream-typed URL is shareable but not downloadable.
        assertTrue(asset.isAsset() && !asset.isDownloadable() && !asset.hasShareableUri());
        assertTrue(!remote.isAsset() && remote.isDownloadable() && remote.hasShareableUri());
        assertTrue(stream.type.isLiveStream() && !stream.isDownloadable() && stream.hasShareableUri());
        assertFalse(remote.type.isLiveStream());
    }

    @Test
    public void cancelledExpanderBuildsNothing() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "name");
        // Cancelling before expand makes build return null.
        expander.cancel();
        assertNull(expander.expand(new String[] {"a"}, new String[] {"a"}, new String[] {"a"}, new String[] {"file"}).build());
        assertTrue(expander.isCancelled());
    }

    @Test
    public void fileThatHoldsNoPlaylistFailsToOpen() throws Exception {
        FileOutputStream out = app.openFileOutput("bad.json", Context.MODE_PRIVATE);
        out.write("not json".getBytes("UTF-8"));
        out.close();
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // A file that does not parse marks the loader as failed instead of throwing.
        loader.open(app, "bad.json");
        assertTrue(loader.hasFailed());
    }

    @Test
    public void audioItemSurvivesSavedState() {
        AudioItem item = playlist(1, Playlist.RepeatMode.OFF).getItem(0);
        item.artist = "Artist";
        Parcel parcel = Parcel.obtain();
        // Writing and reading back the Parcel keeps the artist, as well as whatever areSame
        // compares.
        parcel.writeParcelable(item, 0);
        parcel.setDataPosition(0);
        AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
        assertTrue(AudioItem.areSame(item, copy));
        assertEquals("Artist", copy.artist);
    }
}
