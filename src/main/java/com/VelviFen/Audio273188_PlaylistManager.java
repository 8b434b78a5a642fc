/*
 * Runs playlist load, save and expand requests one intent at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. Every step records a PlaylistStatus
 * in a volatile field and in SharedPreferences, so static helpers such as isLoading and isBusy can
 * read it through any ContextWrapper. A loaded or expanded playlist goes first to AudioService and
 * then into the static currentPlaylist, which later save and expand requests read. Cancel intents
 * are acted on in onStartCommand: they set a flag and mark the active loader and expander
 * cancelled, and the worker checks for this after its work returns.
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
 * An {@link IntentService} subclass for handling asynchronous load/save
 * requests in a service. Requests are sent using the
 * {@link #newLoadIntent(android.content.Context, String)}, which returns the Intent
 * to use to initiate an asynchronous load.
 */
public class Audio273188_PlaylistManager extends IntentService {
    /**
     * Volatile because onStartCommand and onDestroy read it while the worker thread replaces it.
     * It holds the loader of the latest load or save, so a cancel marks whichever of the two is
     * active.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Static, so it outlives any one service instance in the process. It is set after a successful
     * load or expansion, and save and expand requests read it as their input.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcastManager;
    /**
     * Only a cancel intent in onStartCommand sets this. loadFile and expand check it, and nothing
     * in this class sets it back to false.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the value that setStatus last wrote to SharedPreferences. sendError and the
     * not-loaded broadcast send its name to receivers.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    public Audio273188_PlaylistManager() {
        super("Audio273188_PlaylistManager");
    }

    /**
     * Each action and broadcast name is the shared prefix plus a suffix, for example the prefix
     * followed by "action.LOAD".
     */
    private static final String ACTION_LOAD =
            getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND =
            getActionPrefix() + "action.EXPAND";
    private static final String ACTION_CANCEL =
            getActionPrefix() + "action.CANCEL";
    private static final String ACTION_SAVE =
            getActionPrefix() + "action.SAVE";
    private static final String BROADCAST_PLAYLIST_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED =
            getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            getActionPrefix() + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

    private static final String EXTRA_FILENAME = "com.VelviFen.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.VelviFen.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.VelviFen.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.VelviFen.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.VelviFen.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.VelviFen.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.VelviFen.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_PLAYLIST_ID = "com.VelviFen.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_STATUS = "com.VelviFen.PlaylistManager.extra.STATUS";

    private static final String PREFS_NAME = "com.VelviFen.Audio273188.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms. onHandleIntent uses it as the maximum age only when a
     * load intent has no age extra.
     */
    private static final long MILLISECS_IN_DAY = 24 * 60 * 60 * 1000;

    /**
     * Creates an Intent (to start the Service with) that loads the
     * specified playlist (file).
     * @param context the Context for sending the intent.
     * @param filename file to load.
     * @return The Intent to use to start the requested load.
     */
    static Intent newLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio273188_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 disables the age check.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Opens the file, stops if the loader was cancelled or failed, compares the loader's timestamp
     * with the time taken just before opening, and reads the playlist only if it passes. It
     * returns null whenever nothing was read, and the status it sets gives the reason.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist pl = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                boolean loaded = !loader.isCancelled() && !loader.hasFailed();
                if (loaded) {
                    long age = now - loader.timestamp;
                    // If we have a maximum age, check it
                    if (((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis)))) {
                        setStatus(PlaylistStatus.STALE);
                        loaded = false;
                    }
                    if (loaded) {
                        pl = loader.read(this);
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
        return pl;
    }

    /**
     * Returns UNKNOWN when no status has been stored. valueOf throws IllegalArgumentException if
     * the stored string is not the name of a constant.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs =
                cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains(PREFS_STATUS))) {
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, status.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return "com.VelviFen.Audio273188.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    /**
     * Saves only when the playlist is non-null and the filename is non-empty. In any other case,
     * or on an IOException, the status becomes ERROR_SAVING and an error broadcast carries the
     * filename, which may be null.
     */
    private void savePlaylist(Playlist p, String filename) {
        boolean ok = (p != null) && (filename != null) && (!"".equals(filename));
        if (ok) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the shared loader field. onDestroy checks for SAVING and does not mark this
            // loader cancelled, but a cancel intent still does.
            loader = new Playlist.PlaylistLoader(p);
            if (loader == null) {
                return;
            }
            if (ok) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    sendPlaylistSaved(filename);
                    ok = true;
                } catch (IOException e) {
                    e.printStackTrace();
                    ok = false;
                }
            }
        }
        if (!ok) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendError(filename, null);
        }
    }

    /**
     * Updates the field and then the preferences. Because commit() writes synchronously, static
     * readers see the new status once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREFS_STATUS, status);
    }

    private void sendPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        //Create or retrieve the shared preference object
        SharedPreferences prefs =
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stores the enum's name, which readStatus turns back into a constant with
                // valueOf.
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status name, so callers set the status before calling. The
     * filename and playlist id are added only when they are non-null.
     */
    private void sendError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Counts EXPANDING as loading, and reads the persisted value rather than the instance field.
     */
    static boolean isLoading(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Counts SAVING and EXPANDING as busy, but not LOADING.
     */
    static boolean isBusy(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager. onCreate runs before onStartCommand and
        // onHandleIntent, so it is ready for any request.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While SAVING, the loader is left unmarked so a write in progress is not flagged
        // cancelled. A pending or running load or expansion is cancelled.
        if ((status != PlaylistStatus.SAVING) && (loader != null) &&
                (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if ((playlistExpander != null) &&
                (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handle action Load in the provided background thread with the provided
     * parameters.
     */
    private void loadFile(String filename, long maxAgeMillis) {
        // LOADING is set first so that isLoading is true for other components while the file is
        // opened and read.
        setStatus(PlaylistStatus.LOADING);
        if ((filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_LOADING);
            sendError(filename, null);

            return;
        }
        Playlist pl = loadPlaylist(filename, maxAgeMillis);

        // This runs after loadPlaylist returns and looks at three things: the service-wide flag,
        // the loader's own state, and an expander cancelled by an earlier request. Any one of them
        // gives CANCELLED_LOADING and an error broadcast, even when a playlist was read.
        if (cancelled || ((loader != null) && loader.isCancelled()) ||
                ((playlistExpander != null) && playlistExpander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            sendError(filename, null);

            return;
        }

        if (pl != null) {
            // AudioService gets the playlist before currentPlaylist is replaced and before
            // receivers are told.
            AudioService.onPlaylistLoaded(pl);
            if (pl != null) {
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_LOADED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = pl;
                intent.putExtra(EXTRA_FILENAME, filename);
                intent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                broadcastManager.sendBroadcast(intent);
            }
        } else {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Receivers learn the reason: STALE, NOT_FOUND or ERROR_LOADING. It stays LOADING when
            // the loader itself reported cancel.
            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Handle action Expand with the provided parameters.
     */
    private void expand(Intent intent) {
        Playlist pl, expanded;

        // Takes currentPlaylist as input, so a load or setCurrentPlaylist must come first, or this
        // ends in ERROR_EXPANDING.
        setStatus(PlaylistStatus.EXPANDING);
        pl = currentPlaylist;
        if (pl == null) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            sendError(null, null);

            return;
        }
        // Kept before expansion so the error broadcasts name the source playlist.
        String playlistId = pl.id;

        // Get intent parameters. The 'title' and 'description' strings are passed
        // as resource IDs, not as the strings themselves
        int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // A null filename passes this test because "".equals(null) is false. savePlaylist then
        // rejects it and ends in ERROR_SAVING.
        boolean saveAfterExpanding =
                !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

        expanded = null;
        if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            sendError(null, pl.id);
            return;
        } else if (pl != null) {
            // All four ids must name string array resources. getStringArray throws
            // Resources.NotFoundException for an id that does not exist, such as the default 0.
            Resources res = getResources();
            if (res != null) {
                playlistExpander =
                        new Playlist.PlaylistExpander(pl.id, pl.name);
                if (playlistExpander != null) {
                    // Retrieve resources
                    String[] files = res.getStringArray(filesResId);
                    String[] titles = res.getStringArray(titlesResId);
                    String[] descriptions = res.getStringArray(descriptionsResId);
                    String[] trackTypes = res.getStringArray(trackTypesResId);

                    // Passes the source playlist's owner and its expand, shuffle and repeat modes
                    // to the expander.
                    playlistExpander.ownerClassName = pl.ownerClassName;
                    playlistExpander.expandMode = pl.expandMode;
                    playlistExpander.shuffleMode = pl.shuffleMode;
                    playlistExpander.repeatMode = pl.repeatMode;

                    expanded = (playlistExpander.expand(files, titles, descriptions,
                            trackTypes)).build();
                }
            }
        }
        // Cancellation is checked before the result, so a cancel during expansion wins even when a
        // playlist was built.
        if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            sendError(null, playlistId);

        } else if (expanded != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService receives the expanded playlist. currentPlaylist switches to the
            // expanded one just after.
            AudioService.onPlaylistExpanded(expanded);

            if (expanded != null) {
                Intent expandedIntent = new Intent();
                expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = expanded;
                expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                broadcastManager.sendBroadcast(expandedIntent);
            }

            // The save runs after the expanded broadcast, so receivers see EXPANDED before the
            // status moves to SAVING and then SAVED or ERROR_SAVING.
            if (saveAfterExpanding) {
                savePlaylist(expanded, filename);
            }
        } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            sendError(null, playlistId);

        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        long maxAgeMillis;
        String filename;

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is missing. newLoadIntent puts
                // 0, which turns the age check off.
                maxAgeMillis =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_IN_DAY);
                loadFile(filename, maxAgeMillis);
            } else if (ACTION_SAVE.equals(action)) {
                // Set here so the status reads SAVING even when savePlaylist rejects its input and
                // goes straight to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_EXPAND.equals(action)) {
                expand(intent);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread while onHandleIntent may be busy on the worker,
        // so a cancel acts here instead of waiting in the queue. The intent still goes to super,
        // which queues it, and onHandleIntent then does nothing with it.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // stopSelf() asks the service to stop. When it does, onDestroy repeats the cancel for
            // any loader or expander that is still pending or running.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
