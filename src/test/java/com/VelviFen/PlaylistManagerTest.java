/*
 * Runs every PlaylistManager variant through one protocol, found by reflection because each
 * variant names its static members differently. The manager's broadcasts are collected through
 * LocalBroadcastManager; send clears them and starts the manager with one intent; only requires
 * exactly one broadcast of a given name. Reflection also reads and writes the manager's static
 * playlist through call, and reads its status through status. The static playlist outlives each
 * test, so setup clears it first. The AudioService test starts a play that waits for a playlist id
 * and then lets the manager's EXPAND complete it.
 */
package com.VelviFen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Each manager is its own variant of the same protocol, so every one goes through the screens'
 * sequence (LOAD of a missing file, EXPAND with save, a later LOAD) and the rules the screens
 * rest on (the expanded list for a waiting play, a broken file, STALE, CANCEL). The orphan managers
 * get Audio273939's arrays.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix of the manager's extras, shared by every variant; the actions use the per-variant
     * prefix instead.
     */
    private static final String EXTRA = "com.VelviFen.PlaylistManager.extra.";
    private static final String FILE = "Audio273939_playlist.json";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        Class<?>[] classes = {Audio168289_PlaylistManager.class, Audio273114_PlaylistManager.class,
                Audio273138_PlaylistManager.class, Audio273157_PlaylistManager.class,
                Audio273180_PlaylistManager.class, Audio273186_PlaylistManager.class,
                Audio273188_PlaylistManager.class, Audio273202_PlaylistManager.class,
                Audio273938_PlaylistManager.class, Audio273939_PlaylistManager.class,
                Audio273940_PlaylistManager.class, Audio273942_PlaylistManager.class,
                Audio273944_PlaylistManager.class, Audio273947_PlaylistManager.class,
                Audio273951_PlaylistManager.class, Audio273956_PlaylistManager.class,
                Audio273958_PlaylistManager.class, Audioplayer_1587543781_418ead23ee_PlaylistManager.class};
        List<Object[]> list = new ArrayList<>();
        for (Class<?> type : classes) {
            list.add(new Object[] {type.getSimpleName(), type});
        }
        return list;
    }

    private final Class<? extends android.app.Service> manager;
    private final String prefix;
    private final Application app = RuntimeEnvironment.getApplication();
    private final Services services = new Services();
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    @SuppressWarnings("unchecked")
    public PlaylistManagerTest(String name, Class<?> manager) {
        this.manager = (Class<? extends android.app.Service>) manager;
        // For example Audio273939_PlaylistManager gives com.VelviFen.Audio273939.PlaylistManager.
        prefix = "com.VelviFen." + name.replace("_PlaylistManager", "") + ".PlaylistManager.";
    }

    @Before
    public void listen() throws Exception {
        call(Void.TYPE, (Playlist) null); // static: it outlives the test before
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            // These five broadcast names are all that only and received can ever see.
            filter.addAction(prefix + "broadcast." + action);
        }
        // Broadcasts that carry CATEGORY_DEFAULT only match a filter that lists it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void stop() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        services.destroyAll();
    }

    @Test
    public void loadMissingThenExpandSaveAndLoadAgain() throws Exception {
        send(new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", FILE));
        Intent notLoaded = only("PLAYLIST_NOT_LOADED");
        // A missing file is reported in the broadcast, as well as in the manager's static status.
        assertEquals("NOT_FOUND", notLoaded.getStringExtra(EXTRA + "STATUS"));
        assertEquals(FILE, notLoaded.getStringExtra(EXTRA + "FILENAME"));
        assertEquals(PlaylistStatus.NOT_FOUND, status());

        // The screen's EXPAND: a shell playlist first, then the four array ids.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(app);
        builder.name = "Audio273939/playlist_9";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        builder.ownerClassName = "com.VelviFen.Audio273939";
        // The screen stores a shell list in the manager before EXPAND, which fills it with tracks
        // from the four array ids.
        call(Void.TYPE, builder.build());
        send(expandIntent()
                .putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        assertEquals("com.VelviFen.Audio273939", only("PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(FILE, only("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(PlaylistStatus.SAVED, status());
        assertTracks((Playlist) call(Playlist.class));

        // Clearing the static list makes the next LOAD read the saved file.
        call(Void.TYPE, (Playlist) null);
        send(new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", FILE));
        Intent loaded = only("PLAYLIST_LOADED");
        assertEquals(FILE, loaded.getStringExtra(EXTRA + "FILENAME"));
        assertEquals("com.VelviFen.Audio273939", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        // A list just read from a file within its age counts as FRESH.
        assertEquals(PlaylistStatus.FRESH, status());
        Playlist playlist = (Playlist) call(Playlist.class);
        assertTracks(playlist);
        assertEquals("Audio273939/playlist_9", playlist.name);
        // Name and repeat mode survive the round trip through the file.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);

        // The screen saves what it loaded.
        send(new Intent(prefix + "action.SAVE").putExtra(EXTRA + "FILENAME", FILE));
        assertEquals(FILE, only("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
    }

    @Test
    public void anExpandHandsTheExpandedListToAWaitingPlay() throws Exception {
        // Three-second tracks that are ready at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        AudioService audio = services.bindable(AudioService.class);
        // This PLAY has a list id but no load intent, so the service waits for a list with that
        // id.
        app.startService(new Intent("com.VelviFen.audio.action.PLAY", null, app, AudioService.class)
                .putExtra("com.VelviFen.extra.TRACK_INDEX", 1)
                .putExtra("com.VelviFen.extra.PLAYER_TYPE", 0)
                .putExtra("com.VelviFen.extra.PLAYLIST_ID", "com.VelviFen.Audio273939"));
        services.run();
        // The shell's id matches the waiting play's, so the expanded list is handed to the play.
        call(Void.TYPE, new Playlist.PlaylistExpander("com.VelviFen.Audio273939", "name").build());
        send(expandIntent());
        services.runFor(Duration.ofMillis(100));
        assertTrue(audio.isPlaying());
        // The play asked for index 1, so it plays the second title of the shipped array.
        assertEquals(app.getResources().getStringArray(R.array.Audio273939_track_titles)[1],
                audio.getCurrentItem().title);
    }

    @Test
    public void aFileThatHoldsNoPlaylistIsALoadError() throws Exception {
        try (OutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            // The file exists but does not parse as a playlist, which is a load error rather than
            // NOT_FOUND.
            out.write("not a playlist".getBytes("UTF-8"));
        }
        send(new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", FILE));
        assertEquals("ERROR_LOADING", only("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
    }

    @Test
    public void olderThanMaxAgeIsStale() throws Exception {
        Playlist playlist = new Playlist.PlaylistExpander("list", "name").build();
        new Playlist.PlaylistLoader(playlist).save(app, FILE);
        // Sleeping 5 ms makes the file older than the 1 ms MAX_AGE below.
        Thread.sleep(5);
        send(new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        assertEquals("STALE", only("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        // A stale file leaves the static playlist unset.
        assertNull(call(Playlist.class));
    }

    @Test
    public void cancelWinsOverQueuedLoad() throws Exception {
        new Playlist.PlaylistLoader(new Playlist.PlaylistExpander("list", "name").build()).save(app, FILE);
        // Starting the manager first makes its worker thread and looper exist before the search
        // below.
        services.get(manager);
        // Hold the worker so that CANCEL reaches onStartCommand while LOAD is still queued.
        Looper worker = null;
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals("IntentService[" + manager.getSimpleName() + "]")) {
                worker = looper;
            }
        }
        // With the worker paused, LOAD stays queued while CANCEL is handled in onStartCommand.
        shadowOf(worker).pause();
        app.startService(new Intent(prefix + "action.LOAD", null, app, manager).putExtra(EXTRA + "FILENAME", FILE));
        send(new Intent(prefix + "action.CANCEL"));
        assertEquals("CANCELLED_LOADING", only("ERROR").getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
        assertNull(call(Playlist.class));

        // The worker is paused again so that EXPAND, like LOAD before it, is still queued when
        // CANCEL arrives.
        shadowOf(worker).pause();
        call(Void.TYPE, new Playlist.PlaylistExpander("list", "name").build());
        app.startService(expandIntent().setClass(app, manager));
        send(new Intent(prefix + "action.CANCEL"));
        assertEquals("CANCELLED_EXPANDING", only("ERROR").getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
    }

    /**
     * Builds EXPAND with the four array ids of Audio273939; it names no file, so nothing is saved.
     */
    private Intent expandIntent() {
        return new Intent(prefix + "action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio273939_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio273939_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio273939_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio273939_track_types);
    }

    private void send(Intent intent) {
        // Clearing first means only sees the broadcasts of this one request.
        received.clear();
        app.startService(intent.setClass(app, manager));
        services.run();
    }

    private Intent only(String broadcast) {
        Intent found = null;
        for (Intent intent : received) {
            if (intent.getAction().equals(prefix + "broadcast." + broadcast)) {
                // A second match fails the test, so only also checks that the broadcast is unique.
                assertNull("one " + broadcast, found);
                found = intent;
            }
        }
        assertNotNull(broadcast + " in " + received, found);
        return found;
    }

    private PlaylistStatus status() throws Exception {
        // The status getter is the static method that returns PlaylistStatus and takes a
        // ContextWrapper.
        return (PlaylistStatus) call(PlaylistStatus.class, (ContextWrapper) app);
    }

    /** Calls the manager's static method of that signature, whatever its name in this variant. */
    private Object call(Class<?> returns, Object... args) throws Exception {
        // The first declared static method that matches is used. Since getDeclaredMethods has no
        // set order, this relies on each variant having one method per return type and argument
        // count.
        for (Method method : manager.getDeclaredMethods()) {
            Class<?>[] params = method.getParameterTypes();
            if (Modifier.isStatic(method.getModifiers()) && method.getReturnType() == returns
                    && params.length == args.length
                    && (args.length == 0 || params[0] == (returns == Void.TYPE ? Playlist.class : ContextWrapper.class))) {
                method.setAccessible(true);
                return method.invoke(null, args);
            }
        }
        throw new AssertionError("no static " + returns + " method");
    }

    /**
     * Checks the id, the size, and each item's uri, title, description and FILE type against the
     * shipped Audio273939 arrays.
     */
    private void assertTracks(Playlist playlist) {
        Resources resources = app.getResources();
        String[] files = resources.getStringArray(R.array.Audio273939_track_files);
        String[] titles = resources.getStringArray(R.array.Audio273939_track_titles);
        String[] descriptions = resources.getStringArray(R.array.Audio273939_track_descriptions);
        assertEquals("com.VelviFen.Audio273939", playlist.id);
        assertEquals(files.length, playlist.size());
        for (int i = 0; i < files.length; i++) {
            AudioItem item = playlist.getItem(i);
            assertEquals(Arrays.asList(files[i], titles[i], descriptions[i], AudioItem.ItemType.FILE),
                    Arrays.asList(item.uri, item.title, item.description, item.type));
        }
    }
}
