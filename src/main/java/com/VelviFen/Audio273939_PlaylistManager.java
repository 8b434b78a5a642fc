/*
 * Runs playlist load, expand, save and cancel requests for one shared Playlist on the
 * IntentService worker thread, one request at a time. Static helpers build the load Intent and
 * read the last status back from SharedPreferences, so other components can ask whether a load,
 * expansion or save is under way without reaching the service instance. Every step records a
 * PlaylistStatus through setStatus, and the work itself is done by a Playlist.PlaylistLoader or
 * Playlist.PlaylistExpander. Load and expand store a successful result in the static
 * sharedPlaylist, hand it to AudioService and announce it with a local broadcast carrying the file
 * name or playlist id. Cancel requests are caught in onStartCommand, ahead of the queue, and flag
 * the running loader or expander.
 */
package com.VelviFen;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Component that manages a single Playlist.
 */
public class Audio273939_PlaylistManager extends IntentService {
    /**
     * Written on the main thread by onStartCommand and onDestroy while onHandleIntent replaces and
     * reads them on the worker thread, hence volatile; each load or save creates a new loader,
     * each expand a new expander.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Mirrors the value last persisted by setStatus; broadcastError and the not-loaded broadcast
     * read it to report why a request ended.
     */
    private volatile PlaylistStatus status;
    /**
     * Set only by a cancel request and never cleared in this class, so once set, later load and
     * expand requests on the same instance report cancellation.
     */
    private volatile boolean cancelled;

    // ‧ Actions ‧
    private static final String ACTION_LOAD = "com.VelviFen.Audio273939.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.VelviFen.Audio273939.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.VelviFen.Audio273939.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.VelviFen.Audio273939.PlaylistManager.action.CANCEL";

    // ‧ Broadcast actions ‧
    private static final String BROADCAST_ACTION_PLAYLIST_LOADED = "com.VelviFen.Audio273939.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.VelviFen.Audio273939.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.VelviFen.Audio273939.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ACTION_PLAYLIST_SAVED = "com.VelviFen.Audio273939.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ACTION_ERROR = "com.VelviFen.Audio273939.PlaylistManager.broadcast.ERROR";

    // ‧ Extras for Intents ‧
    private static final String EXTRA_PREFIX = "com.VelviFen.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Package-visible, unlike the other extras, so other classes in the package can read the
     * playlist id from the loaded, expanded and error broadcasts.
     */
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    /** For the preferences */
    private static final String PREFERENCES_NAME = "com.VelviFen.Audio273939.PlaylistManager";
    /**
     * Key under which setStatus stores the PlaylistStatus name, inside the preferences file named
     * by PREFERENCES_NAME.
     */
    private static final String STATUS_KEY = "STATUS";
    private static final String ACTION_PREFIX = "com.VelviFen.Audio273939.PlaylistManager.";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /** The current Playlist, shared with the rest of the program. */
    private static Playlist sharedPlaylist;

    public Audio273939_PlaylistManager() {
        super("Audio273939_PlaylistManager");

        // Starts at UNKNOWN in memory only; the persisted status keeps whatever the last request
        // wrote until setStatus runs again.
        status = PlaylistStatus.UNKNOWN;
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }


    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }


    /**
     * Counts EXPANDING as saving too, since an expand request may end by saving the expanded
     * playlist to a file.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }


    /**
     * Passing 0 as the maximum age makes loadPlaylist skip the staleness check, whereas a load
     * Intent without that extra falls back to one day in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        return new Intent(ACTION_LOAD, null, context, Audio273939_PlaylistManager.class)
                .putExtra(EXTRA_FILENAME, filename)
                .putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0 = never expires.
    }


    /**
     * Reads the persisted status rather than the instance field, so it works from any Context
     * without the service instance; with no stored value it returns UNKNOWN.
     * PlaylistStatus.valueOf throws IllegalArgumentException if the stored string is not a
     * constant name, so only setStatus should write this key.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if ((preferences != null) && preferences.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf(
                    preferences.getString(STATUS_KEY,
                            PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }


    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }


    /**
     * Treats EXPANDING as a kind of loading, so both a load and an expansion in progress make this
     * true.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }


    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }


    @Override
    public void onCreate() {
        super.onCreate();

        // Local broadcasts stay inside this process; the manager is fetched once here because
        // every handler sends its results through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        // The loader is cancelled only when the status is not SAVING, so destroying the service
        // does not mark a save's loader CANCELLED; the expander is cancelled whenever it is
        // pending or running.
        if ((status != PlaylistStatus.SAVING) &&
                (playlistLoader != null) &&
                (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if ((playlistExpander != null) &&
                (playlistExpander.isPending() || playlistExpander.isRunning()))
            playlistExpander.cancel();

        super.onDestroy();
    }


    /**
     * Runs on the IntentService worker thread, one Intent at a time in arrival order, so a load,
     * expand and save never overlap within one instance.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // A null or empty file name skips loading and falls through to ERROR_LOADING and
                // an error broadcast carrying that file name.
                if ((filename != null) && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation wins over the result: if the flag is set or the loader or
                    // expander reports cancelled, any playlist returned is dropped and
                    // CANCELLED_LOADING is broadcast as an error.
                    if (cancelled ||
                            ((playlistLoader != null) &&
                                    playlistLoader.isCancelled()) ||
                            ((playlistExpander != null) &&
                                    playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        // AudioService is told and sharedPlaylist is set before the broadcast goes
                        // out, so receivers of PLAYLIST_LOADED find the playlist already in place;
                        // the status stays FRESH as loadPlaylist left it.
                        AudioService.onPlaylistLoaded(playlist);
                        final Intent broadcastIntent = new Intent();
                        if (playlist != null) {
                            broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED)
                                    .addCategory(Intent.CATEGORY_DEFAULT);

                            // Store the playlist processed in loadPlaylist() to the static member.
                            Audio273939_PlaylistManager.sharedPlaylist = playlist;

                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        // Reached when loadPlaylist returns null without cancellation, for example
                        // for a file older than the maximum age.
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(
                                BROADCAST_ACTION_PLAYLIST_NOT_LOADED)
                                .addCategory(
                                        Intent.CATEGORY_DEFAULT);

                        // The status here is the one loadPlaylist left: STALE, NOT_FOUND,
                        // or ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // Returning here means the error broadcast below is sent only for a missing
                    // file name.
                    return;
                }
                else
                    setStatus(PlaylistStatus.ERROR_LOADING);

                broadcastError(filename, null);
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on the playlist from the last successful load or expand; without
                // one there is nothing to expand, so an error without file name or id is
                // broadcast.
                Playlist original = sharedPlaylist;
                if (original == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                Playlist playlist = null;

                String originalPlaylistId = original.id;

                // A missing extra yields 0, which is not a valid resource id;
                // Resources.getStringArray throws Resources.NotFoundException for an id it cannot
                // resolve, so callers must supply all four ids.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);

                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Saving after expansion needs the SAVE_AFTER_EXPANDING extra and a file name
                // other than the empty string; a null name passes this test and is then rejected
                // by savePlaylist with ERROR_SAVING.
                boolean save = (
                        !"".equals(filename) &&
                                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                        false));

                // Checked before any resources are read, so a cancel that arrived earlier costs no
                // work and reports CANCELLED_EXPANDING with the original id.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                    return;
                }
                else {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander is stored in the field before expanding so that
                        // onStartCommand or onDestroy can cancel it while expand() runs.
                        playlistExpander = new Playlist.PlaylistExpander(
                                original.id,
                                original.name);
                        if (playlistExpander != null) {
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] files = resources.getStringArray(filesResId);
                            String[] trackTypesStr = resources.getStringArray(trackTypesResId);

                            // Copied from the original so the expanded playlist keeps its owner
                            // class and its expand, shuffle and repeat modes, alongside the id and
                            // name passed to the constructor.
                            playlistExpander.ownerClassName = original.ownerClassName;
                            playlistExpander.expandMode = original.expandMode;
                            playlistExpander.shuffleMode = original.shuffleMode;
                            playlistExpander.repeatMode = original.repeatMode;

                            // build() turns the expander into the new Playlist; it replaces
                            // sharedPlaylist only if no cancellation is seen below.
                            playlist = playlistExpander.expand(
                                    files,
                                    titles,
                                    descriptions,
                                    trackTypesStr).build();
                        }
                    }
                }

                // A cancellation during expand() takes precedence over any playlist it built.
                if ((playlistExpander != null) &&
                        playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                }
                else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // Pass playlist to audio component.
                    AudioService.onPlaylistExpanded(playlist);

                    final Intent broadcastIntent = new Intent();
                    if (playlist != null) {
                        broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED)
                                .addCategory(Intent.CATEGORY_DEFAULT);

                        // Store the expanded playlist to the static member.
                        Audio273939_PlaylistManager.sharedPlaylist = playlist;

                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // Saving runs after the expanded broadcast on the same thread, so the status
                    // moves from EXPANDED through SAVING to SAVED or ERROR_SAVING, and receivers
                    // get a separate saved or error broadcast.
                    if (save)
                        savePlaylist(playlist, filename);
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever sharedPlaylist holds when this request is handled, which is the
                // result of the last load or expand processed before it in the queue.
                savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));

                return;
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand().
            }
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Runs on the main thread as soon as the Intent arrives, unlike onHandleIntent, so a
            // cancel reaches the loader and expander while an earlier request is still running
            // instead of waiting its turn.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null)
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (playlistExpander != null)
                    playlistExpander.cancel();

                stopSelf();
            }
        }

        // The cancel Intent is still handed to the superclass and queued, and reaches
        // onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Saving requires a non-null playlist and a non-empty file name; otherwise, or when the
     * loader's save throws IOException, ERROR_SAVING is set and an error naming the file is
     * broadcast. Success returns early so only one broadcast goes out.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Kept in the shared field so onDestroy can see it; the SAVING status set just before
            // keeps onDestroy from marking it cancelled.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null)
                return;
            try {
                playlistLoader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }


    /**
     * Opens the file to learn its timestamp before reading the playlist with read(), so a stale
     * file is rejected first. Returns a playlist only with status FRESH; otherwise returns null
     * leaving STALE, ERROR_LOADING or NOT_FOUND, or, if the loader was cancelled, leaves LOADING
     * for the caller to turn into CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before open() so the time spent opening does not count toward the age.
                long now = System.currentTimeMillis();
                playlistLoader.open(this, filename);

                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    // With the one-day default of 86400000 and a timestamp 90000000 ms before now,
                    // age is 90000000, beyond the limit, so STALE is set and null returned; a
                    // timestamp in the future gives a negative age, also treated as stale.
                    long age = now - playlistLoader.timestamp;
                    // A zero or negative maximum age means the playlist never expires.
                    if ((maxAgeMilliSecs > 0L) && ((age < 0L) || (age > maxAgeMilliSecs))) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }

                    playlist = playlistLoader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                }
                else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

                return playlist;
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so its catch must come first
                // to report NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }


    /**
     * Reports the current status as the reason; the file name and playlist id are added only when
     * given, so receivers must expect either to be absent.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ACTION_ERROR)
                .addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        localBroadcastManager.sendBroadcast(broadcastIntent);
    }


    private void broadcastPlaylistSaved(String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED)
                .addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        localBroadcastManager.sendBroadcast(broadcastIntent);
    }


    /**
     * Updates the field and the preferences together; every status change goes through here so
     * readStatus in other components sees the same value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(STATUS_KEY, newStatus);
    }


    private void saveStatus(String preferenceName, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(preferenceName, status.name());
                // commit() writes synchronously, so the new status is stored before any broadcast
                // that follows the status change.
                editor.commit();
            }
        }
    }
}
