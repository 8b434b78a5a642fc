/*
 * Runs playlist load, expand and save requests one at a time on a background worker and reports
 * each outcome through local broadcasts. A request arrives as an Intent: onHandleIntent dispatches
 * on its action to loadPlaylist, the expansion steps or savePlaylist, then sends a broadcast
 * carrying the file name, playlist id or status name. Every status change goes through setStatus,
 * which writes it to a field and to SharedPreferences, so the static query methods can read the
 * last state from any component. A successful load or expand replaces the static currentPlaylist,
 * which later expand and save requests start from. Cancel requests are acted on in onStartCommand
 * through volatile flags that the worker checks.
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
 * An IntentService which manages Playlist objects. Intents can be sent to {@link Audio273938_PlaylistManager} to perform
 * actions: load a playlist from a file, save a playlist to a file, expand a playlist with a specified expansion.
 * <p/>
 * The id of the loaded/expanded Playlist is broadcast by {@link android.support.v4.content.LocalBroadcastManager},
 * which can be received in any activity.
 * The manager also provides a static reference to the currently loaded playlist, which can be used in any service class.
 * <p/>
 * A simple state machine is implemented to store the last manipulation done, or being done, on a playlist.
 */
public class Audio273938_PlaylistManager extends IntentService {
    /**
     * Action strings for outgoing local broadcasts are built from this prefix, and incoming
     * request actions from ACTION_PREFIX.
     */
    private static final String BROADCAST_ACTION_PREFIX = "com.VelviFen.Audio273938.PlaylistManager.broadcast.";
    private static final String ACTION_PREFIX = "com.VelviFen.Audio273938.PlaylistManager.action.";
    private static final String EXTRA_PREFIX = "com.VelviFen.PlaylistManager.extra.";

    /** Loads a playlist from a file. */
    static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    /** Saves the current playlist to a file. */
    static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    /** Expands the current playlist with tracks from resource arrays. */
    static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    /** Cancels a load/expand/save request. */
    static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

    /** Playlist file name. */
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    /**
     * Maximum age of a saved playlist before a load reports it as stale; 0 or less turns the age
     * check off.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    /** Resource ids of the string arrays used for expanding. */
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    /**
     * Like EXTRA_FILES_RES_ID, these hold string-array resource ids read by the expand branch,
     * which defaults each to 0 when the extra is missing.
     */
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Boolean extra; when true and EXTRA_FILENAME is not empty, the expanded playlist is saved to
     * that file.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Volatile because onStartCommand and onDestroy set these from the main thread while
     * onHandleIntent uses them on the worker thread. In the shown code cancelled is only ever set
     * to true, so once a cancel arrives it stays set for this service instance.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    /** Reference to the currently loaded Playlist, in this class scope and in static scope for other services to use it. */
    static private Playlist currentPlaylist;
    /**
     * Set in onCreate; every broadcast method depends on it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Outgoing broadcast actions; receivers tell the cases apart with EXTRA_PLAYLIST_ID,
     * EXTRA_FILENAME and EXTRA_STATUS, the latter holding a PlaylistStatus name.
     */
    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    static final String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
    static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    /**
     * File and key under which setStatus persists the status name for readStatus.
     */
    static final String PREFS_NAME = "com.VelviFen.Audio273938.PlaylistManager";
    static final String PREFS_STATUS = "STATUS";

    /**
     * In-memory copy of the persisted status; broadcastError and the not-loaded broadcast read it,
     * so callers set it before broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio273938_PlaylistManager() {
        // The name given to the superclass labels the worker thread that runs onHandleIntent.
        super("Audio273938_PlaylistManager");
    }

    static Intent createLoadIntent (Context context, String playlistName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio273938_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistName);
        // Puts a max age of 0L, so loadPlaylist skips the age check, whereas a load Intent without
        // this extra gets a one-day default.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when stale, missing or unreadable. It also returns null, leaving status at
     * LOADING, when the loader reports cancelled or failed after open.
     */
    private Playlist loadPlaylist(String filename, long maxLoadAge) {
        long now;
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                now = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Offset is how old the saved file is. Example: now 10,000, timestamp 4,000
                    // gives 6,000; with maxLoadAge 5,000 that is over the limit and the result is
                    // STALE. A negative offset (timestamp in the future) is also treated as stale.
                    long offset = now - loader.timestamp;
                    if (maxLoadAge > 0 && (offset < 0 || offset > maxLoadAge)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    } else {
                        // Only reached after the age check passes or is off; FRESH is set after
                        // read returns, whatever it returned.
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the persisted status rather than the instance field, so it works without a reference
     * to the running service. It returns UNKNOWN when nothing has been stored. A stored name must
     * match a PlaylistStatus constant exactly, since valueOf accepts nothing else.
     */
    static PlaylistStatus readStatus (ContextWrapper context) {
        PlaylistStatus statusValue = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS)) {
            String statusName = prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
            statusValue = PlaylistStatus.valueOf(statusName);
        }
        return statusValue;
    }

    public static String getActionPrefix() {
        return "com.VelviFen.Audio273938.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Each failing path (null playlist, null or empty filename, IOException from save) falls
     * through to ERROR_SAVING plus an error broadcast. Success returns early after broadcasting
     * the saved file name.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so a later cancel or onDestroy acts on this saving
            // loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null)
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }

        // Set before broadcastError because that method copies the current status name into
        // EXTRA_STATUS.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Keeps the field and the SharedPreferences copy in step; every status change in this class
     * goes through here.
     */
    private void setStatus (PlaylistStatus statusCode) {
        status = statusCode;
        persistStatus(PREFS_STATUS, statusCode);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void persistStatus(String preference, PlaylistStatus statusValue) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(preference, statusValue.name());
                // commit writes synchronously, so a readStatus call made right after this sees the
                // new value.
                edit.commit();
            }
        }
    }

    /**
     * Either id may be null, and its extra is then left out; EXTRA_STATUS is always included.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) intent.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Like the two checks below, this compares the persisted status, so it reflects the last state
     * written by any instance of this service.
     */
    static boolean isExpanding(ContextWrapper service) {
        return readStatus(service) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper service) {
        PlaylistStatus status = readStatus(service);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper service) {
        PlaylistStatus status = readStatus(service);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is not marked cancelled while the status is SAVING, so a save in progress is
        // left alone when the service is destroyed.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null && (expander.isRunning() || expander.isPending())) expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Missing extra means a one-day limit (24 * 60 * 60 * 1000 = 86,400,000 ms);
                // createLoadIntent overrides it with 0.
                final long maxLoadAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxLoadAge);
                    // Checked before the result, so a cancel that lands during the load wins even
                    // if a playlist was read. A cancelled expander left from an earlier expand on
                    // this instance also sends a load down this path.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // AudioService is told before currentPlaylist is replaced and before the
                        // broadcast goes out.
                        AudioService.onPlaylistLoaded(playlist);
                        if (playlist != null) {
                            Intent load = new Intent();
                            load.setAction(BROADCAST_PLAYLIST_LOADED);
                            load.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            load.putExtra(EXTRA_FILENAME, filename);
                            load.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(load);
                        }
                    } else {
                        // Reached for stale, missing or unreadable files; EXTRA_STATUS carries the
                        // status that loadPlaylist set, for example STALE or NOT_FOUND.
                        Intent load = new Intent();
                        load.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        load.addCategory(Intent.CATEGORY_DEFAULT);
                        load.putExtra(EXTRA_STATUS, status.name());
                        load.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(load);
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion always starts from the last loaded or expanded playlist; with none,
                // the outer else reports ERROR_EXPANDING with no ids.
                final Playlist basePlaylist = currentPlaylist;
                Playlist expandedPlaylist = null;
                final String basePlaylistId;
                if (basePlaylist != null) {
                    basePlaylistId = basePlaylist.id;
                    final int filesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so with the save flag set it
                    // reaches savePlaylist, which then reports ERROR_SAVING.
                    final boolean saveRequested = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel received before this point stops the expand before any resources
                    // are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    } else if (basePlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
                            if (expander != null) {
                                // All four resource ids must be supplied: getStringArray throws
                                // Resources.NotFoundException for an id such as the default 0.
                                final String[] files = resources.getStringArray(filesArrayId);
                                final String[] titles = resources.getStringArray(titlesArrayId);
                                final String[] descriptions = resources.getStringArray(descriptionsArrayId);
                                final String[] types = resources.getStringArray(typesArrayId);
                                // The expanded playlist takes its owner and its expand, shuffle
                                // and repeat modes from the base playlist.
                                expander.ownerClassName = basePlaylist.ownerClassName;
                                expander.expandMode = basePlaylist.expandMode;
                                expander.shuffleMode = basePlaylist.shuffleMode;
                                expander.repeatMode = basePlaylist.repeatMode;
                                expandedPlaylist = expander.expand(files, titles, descriptions, types).build();
                            }
                        }
                    }

                    // Checked after expand returns, because onStartCommand or onDestroy can cancel
                    // the expander while it runs.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent expand = new Intent();
                            expand.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expand.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            expand.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(expand);
                        }
                        // Runs after the expanded broadcast, so the status moves EXPANDED, then
                        // SAVING, then SAVED or ERROR_SAVING.
                        if (saveRequested) savePlaylist(expandedPlaylist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again on a valid request; this earlier write also
                // covers the invalid-argument path, which goes straight to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);

            } else {
                if (ACTION_CANCEL.equals(action)) {
                    // cancelling is handled in onStartCommand
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null) expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
