/*
 * An IntentService that loads, expands and saves playlists on its worker thread, and reports
 * results as local broadcasts carrying the file name, the playlist id and a status name. Each step
 * records a PlaylistStatus in a volatile field and also in SharedPreferences, so the static isXxx
 * helpers can query progress from any context. A successful load or expand stores the playlist in
 * the static currentPlaylist and notifies AudioService. EXPAND and SAVE work on that stored
 * playlist, so a load or setCurrentPlaylist must come first. CANCEL is intercepted in
 * onStartCommand on the main thread, which marks the active loader or expander while the worker is
 * still busy.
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
 * Service for managing playlists (loading, expanding, saving) off the user interface thread
 */
public class Audio273180_PlaylistManager extends IntentService {

    /*
      Broadcast intent actions.
     */

    public static String getActionPrefix() {
        // The broadcast and request action strings below all begin with this prefix; the extras
        // keys use a different prefix.
        return "com.VelviFen.Audio273180.PlaylistManager.";
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this app's process get
     * them.
     */
    static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.VelviFen.Audio273180.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.VelviFen.Audio273180.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.VelviFen.Audio273180.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.VelviFen.Audio273180.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String ACTION_BROADCAST_ERROR = "com.VelviFen.Audio273180.PlaylistManager.broadcast.ERROR";

    /*
      Request intent actions.
     */

    // Request intent actions.
    static final String ACTION_LOAD = "com.VelviFen.Audio273180.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.VelviFen.Audio273180.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.VelviFen.Audio273180.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.VelviFen.Audio273180.PlaylistManager.action.CANCEL";

    /*
      Extras for loading a playlist.
     */

    // Extras for loading a playlist.
    static final String EXTRA_FILENAME = "com.VelviFen.PlaylistManager.extra.FILENAME";
    /**
     * Milliseconds. If the extra is absent, the load uses a one-day limit; a value of 0 or less
     * (which createLoadIntent always sets) accepts a file of any age.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = "com.VelviFen.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /*
      Extras for expanding and saving a playlist.
     */

    // Extras for expanding a playlist.
    static final String EXTRA_FILES_RES_ID = "com.VelviFen.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.VelviFen.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.VelviFen.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.VelviFen.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when EXTRA_FILENAME is not the empty string.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.VelviFen.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /*
      Extras for broadcast intents.
     */

    // Extras for broadcast intents.
    static final String EXTRA_STATUS = "com.VelviFen.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.VelviFen.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Volatile because the worker thread writes it while onStartCommand and onDestroy read it on
     * the main thread; setStatus keeps it in step with the persisted copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so the playlist outlives a single service instance and later EXPAND or SAVE requests
     * handled by a new instance still see it.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Replaced on every load and save, and read from the main thread for cancellation.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by CANCEL; the shown code never resets it for this instance, so every later LOAD or
     * EXPAND on the same instance reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate; the broadcast helpers depend on it being set first.
     */
    private LocalBroadcastManager broadcastManager;

    // Constructor
    public Audio273180_PlaylistManager() {
        // The string names the worker thread that runs onHandleIntent.
        super("Audio273180_PlaylistManager");
    }

    /**
     * Reads the persisted status, so it works even when the service is not running; it returns
     * UNKNOWN when the key has never been written.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // This preference file name must match the one in putStatus.
        SharedPreferences sharedPrefs = context.getSharedPreferences("com.VelviFen.Audio273180.PlaylistManager", MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
            String statusName = sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio273180_PlaylistManager.currentPlaylist = playlist;
    }

    // Factory method to make the intent for loading a playlist.
    static Intent createLoadIntent(Context context, String fileName) {
        // An explicit intent aimed at this service; the zero max age lets a playlist file of any
        // age load.
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio273180_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    // Handle a load/expand/save/cancel intent. This method runs on a worker thread and does not block the UI thread.
    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService delivers intents here one at a time, in arrival order, on a single worker
        // thread.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before validation, so that a failure path overwrites it with the specific
                // ERROR or CANCELLED status.
                setStatus(PlaylistStatus.LOADING);

                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                Playlist playlist = null;
                // Default maximum age: one day
                long maxPlaylistFileAge = 86400000L;
                maxPlaylistFileAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, maxPlaylistFileAge);

                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    playlist = loadPlaylist(fileName, maxPlaylistFileAge);
                    // Checked after loading, so a cancel that arrives during the read discards the
                    // result. && binds tighter than ||, so each null check guards only its own
                    // object.
                    if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {
                        // AudioService hears about the playlist before the broadcast goes out;
                        // broadcastPlaylistLoaded also makes it the current playlist. The status
                        // stays whatever loadPlaylist set, normally FRESH.
                        AudioService.onPlaylistLoaded(playlist);
                        broadcastPlaylistLoaded(playlist, fileName);
                    } else {
                        // The status that loadPlaylist left (for example STALE or NOT_FOUND)
                        // travels in the broadcast as the reason.
                        broadcastPlaylistNotLoaded(fileName);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = getCurrentPlaylist();
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                // Zero stands for "not supplied" and is passed straight to getStringArray if the
                // extra is missing.
                int filesResId = 0;
                int descrResId = 0;
                int titlesResId = 0;
                int tracktypesResId = 0;
                String fileName = null;
                boolean saveAfterExpanding = false;
                Playlist expandedPlaylist = null;
                if (playlist != null) {
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, filesResId);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, titlesResId);
                    descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, descrResId);
                    tracktypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, tracktypesResId);
                    fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null name passes this test, because !"".equals(null) is true. With the
                    // flag set, savePlaylist then rejects that null name and reports ERROR_SAVING.
                    saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Checks for a cancel that was received before this intent's work began, so
                    // the expansion is skipped.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        final Resources res = getResources();
                        if (playlist != null && res != null) {
                            // The new expander takes the source playlist's id and name; the four
                            // modes copied below carry its owner and play settings into the
                            // expanded result.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                // Get expander resources
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descr = res.getStringArray(descrResId);
                                final String[] trackTypes = res.getStringArray(tracktypesResId);
                                expander.ownerClassName = playlist.ownerClassName;
                                expander.expandMode = playlist.expandMode;
                                expander.shuffleMode = playlist.shuffleMode;
                                expander.repeatMode = playlist.repeatMode;
                                // The arrays go to expand in the order files, titles,
                                // descriptions, track types, and the builder produces the expanded
                                // playlist.
                                expandedPlaylist = expander.expand(files, titles, descr, trackTypes).build();
                            }
                        }
                    }
                }
                // Cancellation takes precedence over any result the expander produced.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    // After EXPANDED, the optional save moves the status on to SAVING and then
                    // SAVED or ERROR_SAVING, so readers may see either the expand or the save
                    // outcome.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    final Playlist finalPlaylist = expandedPlaylist;
                    if (finalPlaylist != null) {
                        broadcastPlaylistExpanded(finalPlaylist);
                    }
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, fileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current; savePlaylist sets its own status and rejects
                // a null playlist or name.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = getCurrentPlaylist();
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // No action to take here
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, unlike onHandleIntent. The loader
        // is cancelled by setting its state directly, and the expander through cancel(). The
        // CANCEL intent still goes to super, so it is queued and later ignored.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        // Any of these cases fails immediately with ERROR_SAVING, and the broadcast carries the
        // (possibly null or empty) name.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Stored in the shared loader field so that onStartCommand and onDestroy act on the save
        // in progress.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }
    }

    /**
     * Returns null unless the file opened, was not cancelled or failed, and passed the age test;
     * the status records which outcome occurred.
     */
    private Playlist loadPlaylist(String fileName, long maxPlaylistFileAge) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before opening, and age is this time minus the loader's
                // timestamp. Example: with timestamp = now − 3600000 and max 86400000, the age is
                // 3600000, so the file is FRESH. A future timestamp gives a negative age, which
                // counts as STALE unless the max is 0 or less.
                final long systemTimeMillis = System.currentTimeMillis();
                loader.open(this, fileName);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long ageMillis = systemTimeMillis - loader.timestamp;
                    // A non-positive maximum age accepts a file of any age
                    if (maxPlaylistFileAge <= 0 || ageMillis >= 0
                            && ageMillis <= maxPlaylistFileAge) {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Besides broadcasting, this makes the loaded playlist the shared current playlist.
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String fileName) {
        if (playlist != null) {
            final Intent messageIntent = new Intent();
            messageIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
            messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(playlist);
            messageIntent.putExtra(EXTRA_FILENAME, fileName);
            messageIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(messageIntent);
        }
    }

    private void broadcastPlaylistNotLoaded(String fileName) {
        final Intent messageIntent = new Intent();
        messageIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Includes the status so that receivers can tell a stale file from a missing or unreadable
        // one.
        messageIntent.putExtra(EXTRA_STATUS, status.name());
        messageIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(messageIntent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            final Intent messageIntent = new Intent();
            messageIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
            messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Replaces the current playlist with the expanded one, so a later SAVE writes the
            // expanded version.
            setCurrentPlaylist(playlist);
            messageIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(messageIntent);
        }
    }

    /**
     * Broadcasts a message that the playlist has been saved.
     *
     * @param fileName name of the saved playlist file
     */
    private void broadcastPlaylistSaved(String fileName) {
        final Intent messageIntent = new Intent();
        messageIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        messageIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(messageIntent);
    }

    private void broadcastError(String fileName, String playlistId) {
        final Intent messageIntent = new Intent();
        messageIntent.setAction(ACTION_BROADCAST_ERROR);
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every error broadcast carries the current status name; the file name and playlist id are
        // added only when non-null.
        messageIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            messageIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            messageIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(messageIntent);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while saving, so a write in progress is not marked cancelled; a
        // pending or running expander is always cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    private void setStatus(PlaylistStatus status) {
        // Updates the in-memory value first, then the persisted copy that readStatus sees.
        this.status = status;
        putStatus("STATUS", status);
    }

    private void putStatus(String name, PlaylistStatus aStatus) {
        final SharedPreferences sharedPrefs = getSharedPreferences("com.VelviFen.Audio273180.PlaylistManager", MODE_PRIVATE);
        if (sharedPrefs != null) {
            final SharedPreferences.Editor edit = sharedPrefs.edit();
            if (edit != null) {
                edit.putString(name, aStatus.name());
                // commit() writes synchronously, so the new status is on disk before the caller's
                // next step.
                edit.commit();
            }
        }
    }

}
