/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent action. Each step records a PlaylistStatus twice: in a volatile
 * field and in a private SharedPreferences file, so other components can poll progress through
 * readStatus and its helpers. Results go out as local broadcasts carrying the filename, the
 * playlist id or the status name. The static currentPlaylist links the actions: a successful load
 * sets it, expand reads and replaces it, and save writes it out. Cancel requests are caught in
 * onStartCommand before queueing, which flags the loader, the expander and the cancelled field
 * that the worker checks after its long steps.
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

public class Audio273958_PlaylistManager extends IntentService {
    /**
     * Request actions that onHandleIntent switches on; CANCEL is also intercepted in
     * onStartCommand so it can act while another request is running.
     */
    private static final String ACTION_LOAD = "com.VelviFen.Audio273958.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.VelviFen.Audio273958.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.VelviFen.Audio273958.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.VelviFen.Audio273958.PlaylistManager.action.CANCEL";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this app process get
     * them.
     */
    private static final String ACTION_BROADCAST_LOADED = "com.VelviFen.Audio273958.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_EXPANDED = "com.VelviFen.Audio273958.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_SAVED = "com.VelviFen.Audio273958.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_NOT_LOADED = "com.VelviFen.Audio273958.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_ERROR = "com.VelviFen.Audio273958.PlaylistManager.broadcast.ERROR";

    /**
     * Keys shared by request intents and outgoing broadcasts; EXTRA_STATUS holds a PlaylistStatus
     * name that receivers can turn back with valueOf.
     */
    public static final String EXTRA_FILENAME = "com.VelviFen.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.VelviFen.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "com.VelviFen.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.VelviFen.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.VelviFen.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.VelviFen.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.VelviFen.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MSECS = "com.VelviFen.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.VelviFen.PlaylistManager.extra.STATUS";

    /**
     * The status is stored under PREF_STATUS as the enum constant's name and parsed back by
     * readStatus.
     */
    private static final String PREF_FILE_NAME = "com.VelviFen.Audio273958.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Everything before "action", here "com.VelviFen.Audio273958.PlaylistManager.". The
     * broadcast actions begin with it too, but the extra keys do not.
     */
    public static String getActionPrefix() { return ACTION_LOAD.substring(0, ACTION_LOAD.indexOf("action")); }

    /**
     * Replaced by each load or save; volatile because onStartCommand and onDestroy touch these
     * fields on the main thread while onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader storage;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel request; the load and expand branches read it to report a cancelled
     * result.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Assigned in onCreate; every broadcast helper depends on it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so the playlist outlives the service instance, which IntentService stops once its
     * queue is empty.
     */
    static void setCurrentPlaylist(Playlist p) { currentPlaylist = p; }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    private static Playlist currentPlaylist;

    public Audio273958_PlaylistManager() {
        super("Audio273958_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, unlike the one-day default
     * used when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio273958_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MSECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader in use for a save is left alone; otherwise a pending or running load is marked
        // cancelled by setting its state directly.
        if (status != PlaylistStatus.SAVING && storage != null && (storage.isPending() || storage.isRunning()))
            storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        final String action = intent.getAction();

        if (action == null)
            return;

        if (ACTION_LOAD.equals(action)) {
            status = PlaylistStatus.LOADING;
            putStatus(PREF_STATUS, status);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // defaults to one day
            final long maxAgeMsecs = intent.getLongExtra(EXTRA_MAX_AGE_MSECS, 86400000L);

            // A null or empty name ends as ERROR_LOADING; for null, broadcastError sends no
            // filename extra.
            if (filename == null || "".equals(filename)) {
                status = PlaylistStatus.ERROR_LOADING;
                putStatus(PREF_STATUS, status);

                broadcastError(filename, null);
                return;
            }

            final Playlist p = loadPlaylist(filename, maxAgeMsecs);

            // Any of the three cancel signals overrides even a successful read. The expander check
            // also sees an expander left cancelled by an earlier expand on this same instance.
            if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
                status = PlaylistStatus.CANCELLED_LOADING;
                putStatus(PREF_STATUS, status);

                broadcastError(filename, null);

            } else {
                // Null means not found, stale, failed, or a cancel that left the loader state
                // unnoticed; loadPlaylist has already set the status that the NOT_LOADED broadcast
                // carries.
                if (p != null) {
                    // AudioService gets the playlist first; broadcastLoaded then stores it as
                    // currentPlaylist.
                    AudioService.onPlaylistLoaded(p);
                    broadcastLoaded(p, filename);

                } else {
                    broadcastNotLoaded(filename);
                }
            }

        } else if (ACTION_EXPAND.equals(action)) {
            status = PlaylistStatus.EXPANDING;
            putStatus(PREF_STATUS, status);

            final Playlist p = currentPlaylist;

            if (p == null) {
                status = PlaylistStatus.ERROR_EXPANDING;
                putStatus(PREF_STATUS, status);

                broadcastError(null, null);
                return;
            }

            final String playlistId = p.id;

            final Playlist expanded;
            // The ids default to 0, so callers must supply all four string-array resource ids for
            // getStringArray to find them.
            final int filesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Only an empty name forces false here. A null name with the flag set still reaches
            // savePlaylist, which rejects it with ERROR_SAVING.
            boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            if (cancelled) {
                status = PlaylistStatus.CANCELLED_EXPANDING;
                putStatus(PREF_STATUS, status);

                broadcastError(null, p.id);
                return;

            } else if (p == null) {
                expanded = null;

            } else {
                Resources r = getResources();
                if (r != null) {
                    expander = new Playlist.PlaylistExpander(p.id, p.name);
                    if (expander != null) {
                        String[] files = r.getStringArray(filesRes);
                        String[] titles = r.getStringArray(titlesRes);
                        String[] descriptions = r.getStringArray(descriptionsRes);
                        String[] trackTypes = r.getStringArray(trackTypesRes);

                        // Copies owner and playback modes so the expanded playlist keeps the
                        // current one's settings.
                        expander.ownerClassName = p.ownerClassName;
                        expander.expandMode = p.expandMode;
                        expander.shuffleMode = p.shuffleMode;
                        expander.repeatMode = p.repeatMode;

                        // The four arrays are passed as parallel lists to the expander, and build
                        // returns a new Playlist rather than changing p.
                        expanded = expander.expand(files, titles, descriptions, trackTypes).build();

                    } else {
                        expanded = null;
                    }

                } else {
                    expanded = null;
                }
            }

            // A cancel that arrived during expand wins, even if expand returned a playlist.
            if (expander != null && expander.isCancelled()) {
                status = PlaylistStatus.CANCELLED_EXPANDING;
                putStatus(PREF_STATUS, status);

                broadcastError(null, playlistId);
                return;
            }

            if (expanded != null) {
                status = PlaylistStatus.EXPANDED;
                putStatus(PREF_STATUS, status);

                // AudioService receives the expanded playlist before broadcastExpanded makes it
                // the current one.
                AudioService.onPlaylistExpanded(expanded);
                broadcastExpanded(expanded);

            } else {
                status = PlaylistStatus.ERROR_EXPANDING;
                putStatus(PREF_STATUS, status);

                broadcastError(null, playlistId);
                return;
            }

            // Saving after the EXPANDED status is written moves the stored status on to SAVING and
            // then SAVED or ERROR_SAVING.
            if (saveAfterExpanding) {
                savePlaylist(expanded, filename);
            }

        } else if (ACTION_SAVE.equals(action)) {
            status = PlaylistStatus.SAVING;
            putStatus(PREF_STATUS, status);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);

            // Saves whatever is current; if nothing has been loaded, savePlaylist reports
            // ERROR_SAVING.
            savePlaylist(currentPlaylist, filename);

        } else if (ACTION_CANCEL.equals(action)) {
            // cancellation is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, which lets a cancel reach work
        // already running on the worker thread.
        String action = intent != null ? intent.getAction() : null;

        if (ACTION_CANCEL.equals(action)) {
            cancelled = true;

            if (storage != null) {
                storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            // The intent is still passed to super.onStartCommand, and the CANCEL branch of
            // onHandleIntent does nothing with it.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns UNKNOWN when no status has ever been written; putStatus stores only enum names, so
     * valueOf can parse them.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * These helpers read the persisted status, so any Context can query progress without holding
     * the service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    private Playlist loadPlaylist(String filename, long max_age_msecs) {
        Playlist playlist = null;

        storage = new Playlist.PlaylistLoader();

        if (storage != null) {
            try {
                // Taken before open, so the age counts from when this call started.
                long now = System.currentTimeMillis();
                storage.open(this, filename);

                if (!storage.isCancelled() && !storage.hasFailed()) {
                    long age = now - storage.timestamp;

                    // Example: with the one-day limit of 86400000 and a timestamp 90000000 ms old,
                    // age exceeds the limit, so the status is STALE and null is returned without
                    // reading. A future timestamp (negative age) is stale too; a max of 0 skips
                    // this test.
                    if (max_age_msecs > 0 && (age < 0 || age > max_age_msecs)) {
                        status = PlaylistStatus.STALE;
                        putStatus(PREF_STATUS, status);

                    } else {
                        playlist = storage.read(this);

                        status = PlaylistStatus.FRESH;
                        putStatus(PREF_STATUS, status);
                    }
                } else if (storage.hasFailed()) {
                    status = PlaylistStatus.ERROR_LOADING;
                    putStatus(PREF_STATUS, status);
                }

            } catch (FileNotFoundException notFound) {
                status = PlaylistStatus.NOT_FOUND;
                putStatus(PREF_STATUS, status);

            } catch (IOException e) {
                e.printStackTrace();

                status = PlaylistStatus.ERROR_LOADING;
                putStatus(PREF_STATUS, status);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Preconditions: a playlist and a non-empty name; otherwise ERROR_SAVING goes out with no
        // save attempted.
        if (playlist == null || filename == null || "".equals(filename)) {
            status = PlaylistStatus.ERROR_SAVING;
            putStatus(PREF_STATUS, status);

            broadcastError(filename, null);
            return;
        }

        status = PlaylistStatus.SAVING;
        putStatus(PREF_STATUS, status);

        // Kept in storage so a cancel request can reach it; onDestroy skips it while the status is
        // SAVING.
        storage = new Playlist.PlaylistLoader(playlist);

        if (storage != null) {
            try {
                storage.save(this, filename);

                status = PlaylistStatus.SAVED;
                putStatus(PREF_STATUS, status);

                broadcastSaved(filename);

            } catch (IOException e) {
                e.printStackTrace();

                status = PlaylistStatus.ERROR_SAVING;
                putStatus(PREF_STATUS, status);

                broadcastError(filename, null);
            }

        } else {
            return;
        }
    }

    /**
     * Besides broadcasting, this sets currentPlaylist, which is how a successful load becomes the
     * playlist that expand and save use.
     */
    private void broadcastLoaded(Playlist p, String filename) {
        if (p != null) {
            Intent i = new Intent();
            i.setAction(ACTION_BROADCAST_LOADED);
            i.addCategory(Intent.CATEGORY_DEFAULT);

            currentPlaylist = p;

            i.putExtra(EXTRA_FILENAME, filename);
            i.putExtra(EXTRA_PLAYLIST_ID, p.id);

            broadcastManager.sendBroadcast(i);
        }
    }

    private void broadcastExpanded(Playlist expanded) {
        if (expanded != null) {
            Intent i = new Intent();
            i.setAction(ACTION_BROADCAST_EXPANDED);
            i.addCategory(Intent.CATEGORY_DEFAULT);

            // The expanded playlist replaces the current one. AudioService above is handed the
            // expanded playlist as well.
            currentPlaylist = expanded;

            i.putExtra(EXTRA_PLAYLIST_ID, expanded.id);

            broadcastManager.sendBroadcast(i);
        }
    }

    private void broadcastSaved(String filename) {
        Intent i = new Intent();
        i.setAction(ACTION_BROADCAST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(i);
    }

    private void broadcastNotLoaded(String filename) {
        Intent i = new Intent();
        i.setAction(ACTION_BROADCAST_NOT_LOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);

        // Carries the status set by loadPlaylist, such as NOT_FOUND, STALE or ERROR_LOADING, so
        // receivers can tell why nothing loaded.
        i.putExtra(EXTRA_STATUS, status.name());
        i.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(i);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(ACTION_BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);

        // The status name lets receivers tell which phase failed or was cancelled; filename and id
        // are added only when present.
        i.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(i);
    }

    /**
     * commit writes synchronously, so a readStatus call made after this returns sees the new
     * value; the key comes in through the extra parameter.
     */
    private void putStatus(String extra, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(extra, status.name());
                editor.commit();
            }
        }
    }
}
