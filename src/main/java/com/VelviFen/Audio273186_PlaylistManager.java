/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. A static current playlist carries data
 * between requests: a load sets it, an expand reads it and replaces it with the expanded result,
 * and a save writes it to a file. Each step records a PlaylistStatus both in a volatile field and
 * in private SharedPreferences, so other components can query it through the static helpers
 * without a service instance. Cancel requests are caught in onStartCommand on the main thread,
 * where they flag the running loader or expander and stop the service.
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
 * The intent's action picks the operation, and extras carry the filename, max age and resource
 * ids. Results go out through LocalBroadcastManager, so only receivers registered in this process
 * see them.
 */
public class Audio273186_PlaylistManager extends IntentService {
    public static final String ACTION_PLAYLIST_MANAGER_LOAD = "com.VelviFen.Audio273186.PlaylistManager.action.LOAD";
    public static final String ACTION_PLAYLIST_MANAGER_EXPAND = "com.VelviFen.Audio273186.PlaylistManager.action.EXPAND";
    public static final String ACTION_PLAYLIST_MANAGER_SAVE = "com.VelviFen.Audio273186.PlaylistManager.action.SAVE";
    public static final String ACTION_PLAYLIST_MANAGER_CANCEL = "com.VelviFen.Audio273186.PlaylistManager.action.CANCEL";
    public static final String EXTRA_PLAYLIST_MANAGER_FILENAME = "com.VelviFen.PlaylistManager.extra.FILENAME";
    /**
     * Milliseconds a saved playlist may age before a load treats it as stale; zero or less turns
     * the age check off.
     */
    public static final String EXTRA_PLAYLIST_MANAGER_MAX_AGE_MILLISECS = "com.VelviFen.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Read only by EXPAND, and only when the filename extra is not the empty string.
     */
    public static final String EXTRA_PLAYLIST_MANAGER_SAVE_AFTER_EXPANDING = "com.VelviFen.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Each of the four resource-id extras must name a string-array resource; a missing extra reads
     * as 0.
     */
    public static final String EXTRA_PLAYLIST_MANAGER_FILES_RES_ID = "com.VelviFen.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_PLAYLIST_MANAGER_TITLES_RES_ID = "com.VelviFen.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_PLAYLIST_MANAGER_DESCRIPTIONS_RES_ID = "com.VelviFen.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_PLAYLIST_MANAGER_TRACK_TYPES_RES_ID = "com.VelviFen.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_MANAGER_PLAYLIST_ID = "com.VelviFen.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Carries the name held in the status field at the moment of the broadcast.
     */
    public static final String EXTRA_PLAYLIST_MANAGER_STATUS = "com.VelviFen.PlaylistManager.extra.STATUS";
    public static final String BROADCAST_PLAYLIST_MANAGER_PLAYLIST_LOADED = "com.VelviFen.Audio273186.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_MANAGER_PLAYLIST_SAVED = "com.VelviFen.Audio273186.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_MANAGER_PLAYLIST_NOT_LOADED = "com.VelviFen.Audio273186.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_MANAGER_PLAYLIST_EXPANDED = "com.VelviFen.Audio273186.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_MANAGER_ERROR = "com.VelviFen.Audio273186.PlaylistManager.broadcast.ERROR";
    /**
     * 24 hours in milliseconds; used when a LOAD intent has no max-age extra.
     */
    public static final long DEFAULT_PLAYLIST_MANAGER_MAX_AGE_MILLISECS = 86400000;
    /**
     * Zero makes loadPlaylist skip the age check, so a saved file is read however old its
     * timestamp is.
     */
    public static final long THIS_SESSION_PLAYLIST_MANAGER_MAX_AGE_MILLISECS = 0;
    /**
     * Static, so it is shared by every instance and by callers through the static getter and
     * setter, and it outlives each run of the service.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcaster;
    /**
     * Key that storeStatus writes and readStatus reads, inside the preferences file whose name is
     * getPrefix without its trailing dot.
     */
    private static final String PLAYLIST_MANAGER_SHARED_PREFS_STATUS = "STATUS";
    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile; it
     * mirrors the last value committed to preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; 
    /**
     * Set on the main thread by a CANCEL intent and checked by the worker between steps; it stays
     * true for the rest of this service instance.
     */
    private volatile boolean cancelled; 
    /**
     * Held in fields rather than locals so onStartCommand and onDestroy can cancel the current or
     * latest expander and loader from the main thread.
     */
    private volatile Playlist.PlaylistExpander playlistBuilder; 
    private volatile Playlist.PlaylistLoader playlistFile; 

    public Audio273186_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Audio273186_PlaylistManager.class.getSimpleName());
    }

    static Intent createLoadIntent(Context context, String filename) {
        // The max age of zero set below makes the load accept the file however old it is.
        Intent intent = new Intent(Audio273186_PlaylistManager.ACTION_PLAYLIST_MANAGER_LOAD, null, context, Audio273186_PlaylistManager.class);
        intent.putExtra(Audio273186_PlaylistManager.EXTRA_PLAYLIST_MANAGER_FILENAME, filename);
        intent.putExtra(Audio273186_PlaylistManager.EXTRA_PLAYLIST_MANAGER_MAX_AGE_MILLISECS, Audio273186_PlaylistManager.THIS_SESSION_PLAYLIST_MANAGER_MAX_AGE_MILLISECS);
        return intent;
    }

    /**
     * Returns null when the file is missing, unreadable or too old, and also when the read is
     * cancelled or fails. A cancel leaves the status as the caller set it.
     */
    private Playlist loadPlaylist(final String filename, long maxAge) {
        Playlist retval = null;
        // Kept in the field so a CANCEL on the main thread can mark this loader cancelled while
        // open or read is running.
        this.playlistFile = new Playlist.PlaylistLoader();
        if (this.playlistFile != null) {
            try {
                // Time is taken before open, so the age is measured from the start of this load.
                long now = System.currentTimeMillis();
                this.playlistFile.open(this, filename);
                if (!this.playlistFile.isCancelled() && !this.playlistFile.hasFailed()) {
                    // Example: now 10000 and timestamp 4000 give age 6000; with maxAge 5000 the
                    // file is STALE, with maxAge 0 it is read. A timestamp later than now gives a
                    // negative age, which counts as stale unless maxAge is zero or less.
                    long age = now - this.playlistFile.timestamp;
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        retval = this.playlistFile.read(this);
                        // FRESH is reached only after read returns; if read throws, the
                        // IOException handler below stores ERROR_LOADING instead.
                        this.updateStatus(PlaylistStatus.FRESH);
                    }
                    else {
                        this.updateStatus(PlaylistStatus.STALE);
                    }
                }
                else if (this.playlistFile.hasFailed()) {
                    this.updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                this.updateStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e2) {
                e2.printStackTrace();
                this.updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return retval;
    }

    /**
     * Reads the last committed status and returns UNKNOWN when none has been stored. The stored
     * string must be a PlaylistStatus constant name, as valueOf throws IllegalArgumentException
     * for any other.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus retval = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.VelviFen.Audio273186.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(Audio273186_PlaylistManager.PLAYLIST_MANAGER_SHARED_PREFS_STATUS)) {
            retval = PlaylistStatus.valueOf(prefs.getString(Audio273186_PlaylistManager.PLAYLIST_MANAGER_SHARED_PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return retval;
    }

    public static String getPrefix() {
        // Equals the preferences file name plus a dot, and is also the start of every action and
        // broadcast name.
        return "com.VelviFen.Audio273186.PlaylistManager.";
    }

    /**
     * Installs the playlist that a later EXPAND or SAVE request will use.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio273186_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename records ERROR_SAVING and broadcasts an error
        // without writing anything. On success the stored status goes SAVING, then SAVED, then the
        // saved broadcast is sent.
        if (playlist == null || filename == null || "".equals(filename)) {
            this.updateStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
        else {
            this.updateStatus(PlaylistStatus.SAVING);
            // Kept in the field so onDestroy sees it; while status is SAVING, onDestroy leaves
            // this loader alone.
            this.playlistFile = new Playlist.PlaylistLoader(playlist);
            if (this.playlistFile != null) {
                try {
                    this.playlistFile.save(this, filename);
                    this.updateStatus(PlaylistStatus.SAVED);
                    this.broadcastPlaylistSaved(filename);
                }
                catch (IOException e) {
                    e.printStackTrace();
                    this.updateStatus(PlaylistStatus.ERROR_SAVING);
                    this.broadcastError(filename, null);
                }
            }
        }
    }

    private void updateStatus(PlaylistStatus newStatus) {
        // Field and preferences are updated together, so any method that broadcasts the status
        // must call this first.
        this.status = newStatus;
        this.storeStatus(Audio273186_PlaylistManager.PLAYLIST_MANAGER_SHARED_PREFS_STATUS, newStatus);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(Audio273186_PlaylistManager.BROADCAST_PLAYLIST_MANAGER_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio273186_PlaylistManager.EXTRA_PLAYLIST_MANAGER_FILENAME, filename);
        this.broadcaster.sendBroadcast(intent);
    }

    private void storeStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = this.getSharedPreferences("com.VelviFen.Audio273186.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, value.name());
                // commit writes synchronously on the calling thread, so the new status is stored
                // before any broadcast that follows.
                prefsEditor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(Audio273186_PlaylistManager.BROADCAST_PLAYLIST_MANAGER_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends whatever status was stored just before the call; filename and playlist id are
        // added only when non-null, which tells receivers which request failed.
        intent.putExtra(Audio273186_PlaylistManager.EXTRA_PLAYLIST_MANAGER_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(Audio273186_PlaylistManager.EXTRA_PLAYLIST_MANAGER_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(Audio273186_PlaylistManager.EXTRA_PLAYLIST_MANAGER_PLAYLIST_ID, playlistId);
        }
        this.broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return Audio273186_PlaylistManager.currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        // These helpers read the stored status, not the field, so they work from any context and
        // reflect the last committed value, including one left by an earlier run.
        PlaylistStatus state = Audio273186_PlaylistManager.readStatus(context);
        return state == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus state = Audio273186_PlaylistManager.readStatus(context);
        return state == PlaylistStatus.LOADING || state == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus state = Audio273186_PlaylistManager.readStatus(context);
        return state == PlaylistStatus.SAVING || state == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // IntentService calls onCreate before it delivers any intent, so the broadcasts in
        // onHandleIntent find this set.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the loader is left untouched; otherwise a pending or running load
        // is marked cancelled by setting its state directly.
        if (this.status != PlaylistStatus.SAVING && this.playlistFile != null && (this.playlistFile.isPending() || this.playlistFile.isRunning())) {
            this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.playlistBuilder != null && (this.playlistBuilder.isPending() || this.playlistBuilder.isRunning())) {
            this.playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one intent at a time in arrival order.
        if (intent != null) {
            final String action = intent.getAction();
            if (Audio273186_PlaylistManager.ACTION_PLAYLIST_MANAGER_LOAD.equals(action)) {
                // LOADING is committed first so isLoadingOrExpanding reports true for the whole
                // load.
                this.updateStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(Audio273186_PlaylistManager.EXTRA_PLAYLIST_MANAGER_FILENAME);
                // A missing max-age extra falls back to 24 hours; intents from createLoadIntent
                // carry 0.
                final long maxAge = intent.getLongExtra(Audio273186_PlaylistManager.EXTRA_PLAYLIST_MANAGER_MAX_AGE_MILLISECS, Audio273186_PlaylistManager.DEFAULT_PLAYLIST_MANAGER_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    this.updateStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
                else {
                    Playlist playlist = this.loadPlaylist(filename, maxAge);
                    // Cancel is checked after the load returns; the builder test sees any expander
                    // left by an earlier EXPAND in this instance.
                    if (this.cancelled || (this.playlistFile != null && this.playlistFile.isCancelled()) || (this.playlistBuilder != null && this.playlistBuilder.isCancelled())) {
                        this.updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        // The audio service is told before the broadcast is sent and before
                        // currentPlaylist is replaced.
                        AudioService.onPlaylistLoaded(playlist);
                        if (playlist != null) {
                            Intent retvalIntent = new Intent();
                            retvalIntent.setAction(Audio273186_PlaylistManager.BROADCAST_PLAYLIST_MANAGER_PLAYLIST_LOADED);
                            retvalIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio273186_PlaylistManager.currentPlaylist = playlist;
                            retvalIntent.putExtra(Audio273186_PlaylistManager.EXTRA_PLAYLIST_MANAGER_FILENAME, filename);
                            retvalIntent.putExtra(Audio273186_PlaylistManager.EXTRA_PLAYLIST_MANAGER_PLAYLIST_ID, playlist.id);
                            this.broadcaster.sendBroadcast(retvalIntent);
                        }
                    }
                    else {
                        // The status extra comes from loadPlaylist: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        Intent retvalIntent = new Intent();
                        retvalIntent.setAction(Audio273186_PlaylistManager.BROADCAST_PLAYLIST_MANAGER_PLAYLIST_NOT_LOADED);
                        retvalIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        retvalIntent.putExtra(Audio273186_PlaylistManager.EXTRA_PLAYLIST_MANAGER_STATUS, this.status.name());
                        retvalIntent.putExtra(Audio273186_PlaylistManager.EXTRA_PLAYLIST_MANAGER_FILENAME, filename);
                        this.broadcaster.sendBroadcast(retvalIntent);
                    }
                }
            }
            else if (Audio273186_PlaylistManager.ACTION_PLAYLIST_MANAGER_EXPAND.equals(action)) {
                Playlist playlist = null;
                this.updateStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the playlist left by an earlier load or by
                // setCurrentPlaylist; with none, the request fails with ERROR_EXPANDING and an
                // error that carries no id.
                Playlist unexpandedPlaylist = Audio273186_PlaylistManager.currentPlaylist;
                if (unexpandedPlaylist != null) {
                    // Captured before building so the error broadcasts below can name the source
                    // playlist.
                    String unexpandedPlaylistId = unexpandedPlaylist.id;
                    int filesResId = intent.getIntExtra(Audio273186_PlaylistManager.EXTRA_PLAYLIST_MANAGER_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(Audio273186_PlaylistManager.EXTRA_PLAYLIST_MANAGER_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(Audio273186_PlaylistManager.EXTRA_PLAYLIST_MANAGER_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(Audio273186_PlaylistManager.EXTRA_PLAYLIST_MANAGER_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(Audio273186_PlaylistManager.EXTRA_PLAYLIST_MANAGER_FILENAME);
                    boolean save = false;
                    // An empty filename turns saving off; a null filename passes this test, and
                    // savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        save = intent.getBooleanExtra(Audio273186_PlaylistManager.EXTRA_PLAYLIST_MANAGER_SAVE_AFTER_EXPANDING, false);
                    }
                    // A cancel that arrived before building ends the request here, before any
                    // resources are read.
                    if (this.cancelled) {
                        this.updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, unexpandedPlaylist.id);
                        return;
                    }
                    else if (unexpandedPlaylist != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            this.playlistBuilder = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.name);
                            if (this.playlistBuilder != null) {
                                // getStringArray throws Resources.NotFoundException for an id that
                                // does not name a string-array resource.
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Owner and modes are copied from the source playlist; id and name
                                // were passed to the constructor.
                                this.playlistBuilder.ownerClassName = unexpandedPlaylist.ownerClassName;
                                this.playlistBuilder.expandMode = unexpandedPlaylist.expandMode;
                                this.playlistBuilder.shuffleMode = unexpandedPlaylist.shuffleMode;
                                this.playlistBuilder.repeatMode = unexpandedPlaylist.repeatMode;
                                playlist = this.playlistBuilder.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked again because a cancel can arrive while expand runs.
                    if (this.cancelled || (this.playlistBuilder != null && this.playlistBuilder.isCancelled())) {
                        this.updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, unexpandedPlaylistId);
                    }
                    else if (playlist != null) {
                        this.updateStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent retvalIntent = new Intent();
                            retvalIntent.setAction(Audio273186_PlaylistManager.BROADCAST_PLAYLIST_MANAGER_PLAYLIST_EXPANDED);
                            retvalIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio273186_PlaylistManager.currentPlaylist = playlist;
                            retvalIntent.putExtra(Audio273186_PlaylistManager.EXTRA_PLAYLIST_MANAGER_PLAYLIST_ID, playlist.id);
                            this.broadcaster.sendBroadcast(retvalIntent);
                        }
                        // Saving starts after the expanded broadcast, so receivers get EXPANDED
                        // first and the stored status then moves on to SAVING and then SAVED or
                        // ERROR_SAVING.
                        if (save) {
                            this.savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        this.updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, unexpandedPlaylistId);
                    }
                }
                else {
                    this.updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            }
            else if (Audio273186_PlaylistManager.ACTION_PLAYLIST_MANAGER_SAVE.equals(action)) {
                // SAVING is stored before savePlaylist checks its inputs; savePlaylist then stores
                // SAVING again or ERROR_SAVING.
                this.updateStatus(PlaylistStatus.SAVING);
                this.savePlaylist(Audio273186_PlaylistManager.currentPlaylist, intent.getStringExtra(Audio273186_PlaylistManager.EXTRA_PLAYLIST_MANAGER_FILENAME));
            }
            else if (Audio273186_PlaylistManager.ACTION_PLAYLIST_MANAGER_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so a cancel takes effect while the worker is still inside an
        // earlier intent instead of waiting behind it in the queue.
        if (intent != null && Audio273186_PlaylistManager.ACTION_PLAYLIST_MANAGER_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistFile != null) {
                this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.playlistBuilder != null) {
                this.playlistBuilder.cancel();
            }
            // stopSelf leads to onDestroy, which cancels whatever loader or expander is still
            // pending or running.
            this.stopSelf();
        }
        // The cancel intent is still passed on to the queue, where onHandleIntent does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
