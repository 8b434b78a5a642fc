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
 * Service that loads, expands and saves playlists, represented by
 * Playlist objects, in the background. Results and errors are sent back to
 * the client as local broadcasts, and the current status of the service is
 * kept in shared preferences. Loading is done by a PlaylistLoader and
 * expanding by a PlaylistExpander.
 */
public class Audio273951_PlaylistManager extends IntentService {

    /**
     * Constant defining the action intent to load a new playlist. The
     * filename extra must be provided. The maximum age of the playlist file in
     * milliseconds may also be provided.
     */
    public static final String ACTION_LOAD =
            getPackagePrefix() + "action.LOAD";

    /**
     * Constant defining the the action intent to save a playlist. The
     * filename extra must be provided.
     */
    public static final String ACTION_SAVE =
            getPackagePrefix() + "action.SAVE";

    /**
     * Constant defining the action intent to expand a playlist by adding files
     * from one or more lists of local file resources. The expanded playlist is
     * presented to the client when finished, but no filename is provided for it
     * by the PlaylistManager. The extras FILES_RES_ID, TITLES_RES_ID,
     * DESCRIPTIONS_RES_ID and TRACK_TYPES_RES_ID must be provided. The extras
     * FILENAME and SAVE_AFTER_EXPANDING must be provided if the expanded
     * playlist is to be saved under the name specified by FILENAME after
     * expanding, otherwise neither extra is needed.
     */
    public static final String ACTION_EXPAND =
            getPackagePrefix() + "action.EXPAND";

    /**
     * Constant defining the action intent to cancel expansion or loading of
     * the playlist. No extras are needed for this intent.
     */
    public static final String ACTION_CANCEL =
            getPackagePrefix() + "action.CANCEL";

    /**
     * Constant defining the extra intent information for the name of a
     * playlist file.
     */
    public static final String EXTRA_FILENAME =
            "com.VelviFen.PlaylistManager.extra.FILENAME";

    /**
     * Constant defining the extra intent information for the maximum allowed
     * age of a playlist file - if the file is older, it cannot be loaded by the
     * PlaylistManager.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.VelviFen.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Constant defining the extra intent information for saving a playlist
     * after expanding it with local file resources.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.VelviFen.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Constant defining the extra intent information for the resource ID of an
     * array of local file URIs as strings, in the order that the local files
     * will appear in the playlist.
     */
    public static final String EXTRA_FILES_RES_ID =
            "com.VelviFen.PlaylistManager.extra.FILES_RES_ID";

    /**
     * Constant defining the extra intent information for the resource ID of an
     * array of local file titles as strings, in the order that the local files
     * will appear in the playlist.
     */
    public static final String EXTRA_TITLES_RES_ID =
            "com.VelviFen.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * Constant defining the extra intent information for the resource ID of an
     * array of local file descriptions as strings, in the order that the local
     * files will appear in the playlist.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.VelviFen.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * Constant defining the extra intent information for the resource ID of an
     * array of local file types as strings, in the order that the local files
     * will appear in the playlist.
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.VelviFen.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Constant defining the extra intent information for the ID of the
     * playlist.
     */
    public static final String EXTRA_PLAYLIST_ID =
            "com.VelviFen.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Constant defining the extra intent information for current state of the
     * PlaylistManager.
     */
    public static final String EXTRA_STATUS =
            "com.VelviFen.PlaylistManager.extra.STATUS";

    /**
     * Constant defining the action broadcast on successfully loading a
     * playlist. Includes extras EXTRA_FILENAME and EXTRA_PLAYLIST_ID.
     */
    public static final String PLAYLIST_LOADED =
            getPackagePrefix() + "broadcast.PLAYLIST_LOADED";

    /**
     * Constant defining the action broadcast on successfully expanding a
     * playlist. Includes extra EXTRA_PLAYLIST_ID.
     */
    public static final String PLAYLIST_EXPANDED =
            getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Constant defining the action broadcast on successfully saving a
     * playlist. Includes extra EXTRA_FILENAME.
     */
    public static final String PLAYLIST_SAVED =
            getPackagePrefix() + "broadcast.PLAYLIST_SAVED";

    /**
     * Constant defining the action broadcast on error while loading, saving or
     * expanding a playlist. Includes extras EXTRA_STATUS, EXTRA_FILENAME and
     * EXTRA_PLAYLIST_ID.
     */
    public static final String ERROR =
            getPackagePrefix() + "broadcast.ERROR";

    /**
     * Constant defining the action broadcast when a playlist fails to load.
     * Includes extras EXTRA_FILENAME and EXTRA_STATUS.
     */
    public static final String PLAYLIST_NOT_LOADED =
            getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    /* The state of the PlaylistManager, as broadcast to listeners */
    private volatile PlaylistStatus status;

    /* Flag indicating whether loading or expanding should be cancelled */
    private volatile boolean cancelled;

    /* Broadcaster for status messages */
    private LocalBroadcastManager broadcastManager;

    /* The currently loaded playlist */
    private static Playlist loadedPlaylist;

    /* Loader instance used to load playlists */
    private volatile Playlist.PlaylistLoader loader;

    /* Expander instance used for expanding playlists */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Class constructor.
     */
    public Audio273951_PlaylistManager() {
        // The name labels the IntentService worker thread; status stays UNKNOWN until the first
        // intent sets it.
        super("Audio273951_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Create an Intent to load a new playlist from the name specified in
     * filename. No maximum age is set for the file.
     * @param context the context of the client.
     * @param filename the filename of the playlist to load.
     * @return the Intent to load the playlist.
     */
    static Intent newLoadIntent(Context context, String filename) {
        Intent intent = new Intent(
                ACTION_LOAD, null, context, Audio273951_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 turns off the age check in loadPlaylist. An intent without this extra
        // gets a one-day limit in onHandleIntent instead.
        intent.putExtra(
                EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads filename with a new loader, and returns the loaded playlist or
     * null on error. A playlist file older than maxAgeMillisec milliseconds
     * cannot be loaded, unless maxAgeMillisec is 0 or less. The status is set
     * to FRESH, STALE, NOT_FOUND or ERROR_LOADING.
     * @param filename the name of the playlist file to load.
     * @param maxAgeMillisec the maximum age of the playlist to load in
     * milliseconds.
     * @return the new playlist, or null if unable to load.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisec) {
        Playlist playlist;

        // A new loader is made for each load. Keeping it in a volatile field lets onStartCommand
        // and onDestroy cancel it from the main thread while it runs on the worker thread.
        loader = new Playlist.PlaylistLoader();
        if (loader == null) { return null; }
        playlist = null;
        try {
            long start;

            // The start time is taken before loading, so time spent reading the file does not
            // count toward its age.
            start = System.currentTimeMillis();
            loader.open(this, filename);
            // On cancel the status is left as the caller set it (LOADING), and the caller decides
            // what to broadcast. A failure sets ERROR_LOADING.
            if (loader.isCancelled()) { return null; }
            if (loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }
            // reject files older than the maximum age, if one is given
            if (maxAgeMillisec > 0) {
                long age;

                // For example, with a limit of 86,400,000 ms and a file written two hours before
                // the start, the age is 7,200,000 ms and the playlist is FRESH.
                age = start - loader.timestamp;
                // A timestamp later than the start gives a negative age, which counts as STALE
                // just like an age over the limit.
                if (age >= 0L && age <= maxAgeMillisec) {
                    playlist = loader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                } else {
                    // The playlist stays null, so the caller broadcasts PLAYLIST_NOT_LOADED with
                    // status STALE.
                    setStatus(PlaylistStatus.STALE);
                }
            } else {
                playlist = loader.read(this);
                setStatus(PlaylistStatus.FRESH);
            }
        } catch (FileNotFoundException fne) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Get the current status of the PlaylistManager from shared preferences.
     * @return the current PlaylistStatus.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // This preferences name must match the one in putStatus, or status reads always return
        // UNKNOWN.
        SharedPreferences prefs = context.getSharedPreferences(
                "com.VelviFen.Audio273951.PlaylistManager",
                Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
            // constant.
            status = PlaylistStatus.valueOf(
                    prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Get the package prefix for the intents of this class.
     * @return the package prefix String.
     */
    public static String getPackagePrefix() {
        return "com.VelviFen.Audio273951.PlaylistManager.";
    }

    /**
     * Set the currently loaded playlist.
     * @param playlist the loaded playlist.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Save playlist to filename.
     * On success the status is set to SAVED and the saving is broadcast,
     * otherwise the status is set to ERROR_SAVING and an error is broadcast.
     * @param playlist the playlist to save.
     * @param filename the name of the playlist file to save to.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty filename, or no playlist, fails before the status becomes SAVING.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The loader field is reused for saving, which is why onDestroy checks for SAVING before
        // cancelling it.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) { return; }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Set and persist the status of this PlaylistManager service.
     * @param newStatus the current PlaylistStatus.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // The status is persisted so the static isLoading, isSaving and isExpanding calls can read
        // it from any context. The field copy is what broadcastError sends.
        putStatus("STATUS", newStatus);
    }

    /**
     * Notify listeners of saving a playlist.
     * @param filename the name of the playlist saved.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();

        intent.setAction(PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Put a string in shared preferences for this service.
     * @param name the name (identifier) for the preference.
     * @param status the PlaylistStatus enumeration constant to save.
     */
    private void putStatus(String name, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(
                "com.VelviFen.Audio273951.PlaylistManager",
                Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                // commit writes synchronously, so a client calling getStatus sees the new value
                // once setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * Notify listeners of a loading, saving or expanding error.
     * @param filename the name of the playlist that had the error.
     * @param playlistId the ID of the playlist that had the error.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();

        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // This sends the current status field, so callers must call setStatus before
        // broadcastError.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) { intent.putExtra(EXTRA_FILENAME, filename); }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Get the currently loaded playlist.
     * @return the loaded playlist, null if none.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Returns true if this PlaylistManager is currently expanding a playlist,
     * false otherwise.
     * @param context the context of the client
     * @return true if currently expanding a playlist, false otherwise.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true if this PlaylistManager is currently loading or in the
     * state of expanding a playlist, false otherwise.
     * @param context the context of the client
     * @return true if currently loading or expanding a playlist, false
     * otherwise.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true if this PlaylistManager is currently saving or expanding a
     * playlist, false otherwise.
     * @param context the context of the client
     * @return true if currently saving or expanding a playlist, false
     * otherwise.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is not cancelled here; only pending or running loads are
        // stopped.
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                // With no extra, the default limit is 24*60*60*1000 = 86,400,000 ms, or one day.
                long maxAge =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                24*60*60*1000L);
                // The status moves from LOADING to ERROR_LOADING before the broadcast, so the
                // error carries the right status.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist =
                        loadPlaylist(filename, maxAge);
                // A cancel may arrive from onStartCommand while loadPlaylist runs. That is checked
                // after it returns so a cancel is reported as CANCELLED_LOADING, not as a missing
                // playlist.
                if (cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    AudioService.onPlaylistLoaded(playlist);
                    if (playlist != null) {
                        Intent loadedIntent = new Intent();

                        loadedIntent.setAction(PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // loadedPlaylist is static, so it is shared across service instances and
                        // static callers. It is kept after the service is destroyed, within the
                        // same process.
                        loadedPlaylist = playlist;
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID,
                                playlist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                } else {
                    Intent loadedIntent = new Intent();

                    loadedIntent.setAction(PLAYLIST_NOT_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells the client why loading failed: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    loadedIntent.putExtra(EXTRA_STATUS, status.name());
                    loadedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(loadedIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the playlist from an earlier load or from setLoadedPlaylist.
                // With none, it fails at once.
                Playlist playlist = loadedPlaylist;
                Playlist expandedPlaylist = null;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlist.id;
                // Missing resource IDs default to 0, and getStringArray throws
                // Resources.NotFoundException for an ID that does not exist.
                int filesId =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int typesId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                // A null filename still passes this test when the flag is set, and savePlaylist
                // then reports ERROR_SAVING.
                boolean save = (
                        !("".equals(filename)) &&
                        intent.getBooleanExtra(
                        EXTRA_SAVE_AFTER_EXPANDING, false) ? true : false);
                // The cancelled flag is only ever set to true, so once a cancel arrives every
                // later intent handled by this instance sees it.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else {
                    Resources res = getResources();
                    if (res != null) {
                        // The expander is kept in a field so a cancel on the main thread can reach
                        // it during addTracks.
                        expander = new Playlist.PlaylistExpander(
                                playlist.id, playlist.name);
                        if (expander != null) {
                            String[] fileArray = res.getStringArray(filesId);
                            String[] titleArray = res.getStringArray(titlesId);
                            String[] descriptionArray = res.getStringArray(descriptionsId);
                            String[] typeArray = res.getStringArray(typesId);
                            expander.ownerClassName = playlist.ownerClassName;
                            expander.expandMode = playlist.expandMode;
                            expander.shuffleMode = playlist.shuffleMode;
                            expander.repeatMode = playlist.repeatMode;
                            // The four arrays are read in parallel. Tracks are added in the order
                            // of the files array, after the existing playlist details are copied.
                            expandedPlaylist = expander.expand(
                                    fileArray, titleArray, descriptionArray,
                                    typeArray).build();
                        }
                    }
                }
                // This catches a cancel that arrived while addTracks was running, after the
                // cancelled check above had passed.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent expandedIntent = new Intent();

                        expandedIntent.setAction(
                                PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(
                                Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the loaded one before listeners are told,
                        // so a client reacting to the broadcast gets it from getLoadedPlaylist.
                        loadedPlaylist = expandedPlaylist;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID,
                                expandedPlaylist.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                    }
                    // Saving comes after the expanded broadcast and overwrites EXPANDED with SAVED
                    // or ERROR_SAVING.
                    if (save) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here too, so an early failure in savePlaylist still moves from
                // SAVING to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(loadedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread, so a cancel acts at once instead of waiting
            // in the queue behind the running load or expansion.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy, which cancels anything still pending or running.
                stopSelf();
            }
        }

        // The cancel intent is still queued to onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
