package com.VelviFen;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio273202_PlaylistManager extends IntentService {

    /**
     * Shared by every instance of this service and kept after it stops. Load and expand set it,
     * and so does setCurrentPlaylist. ACTION_EXPAND and ACTION_SAVE read it.
     */
    private static Playlist lastPlaylist = null;

    private static final String ACTION_PREFIX = "com.VelviFen.Audio273202.PlaylistManager.";

    /**
     * Extra keys use a different prefix than actions. Receivers must read the exact constants
     * below.
     */
    private static final String EXTRA_PREFIX = "com.VelviFen.PlaylistManager.";

    /**
     * Calling getActionPrefix() during static initialisation is safe because ACTION_PREFIX is a
     * compile-time constant, so it already holds its value here.
     */
    private static final String BROADCAST_ACTION_PREFIX = getActionPrefix() + "broadcast.";

    private static final String USER_ACTION_PREFIX = getActionPrefix() + "action.";

    private static final String ACTION_LOAD = USER_ACTION_PREFIX + "LOAD";

    private static final String ACTION_SAVE = USER_ACTION_PREFIX + "SAVE";

    private static final String ACTION_EXPAND = USER_ACTION_PREFIX + "EXPAND";

    private static final String ACTION_CANCEL = USER_ACTION_PREFIX + "CANCEL";


    /**
     * The Playlist has been saved to the file whose name is contained in an Intent extra.
     */
    private static final String ACTION_PLAYLIST_SAVED =
            BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";

    /**
     * The Playlist has been loaded from a file whose name is contained in an Intent extra.
     */
    private static final String ACTION_PLAYLIST_LOADED =
            BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";

    /**
     * The Playlist couldn't be loaded from a file whose name is contained in an Intent extra.
     */
    private static final String ACTION_PLAYLIST_NOT_LOADED =
            BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";

    /**
     * The Playlist has been expanded.
     */
    private static final String ACTION_PLAYLIST_EXPANDED =
            BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";

    /**
     * There was an error during play list loading/saving.
     */
    private static final String ACTION_ERROR =
            BROADCAST_ACTION_PREFIX + "ERROR";


    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

    private static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";


    /**
     * The status is stored in preferences so the static isLoading, isBusy and isExpanding checks
     * work without a service instance.
     */
    private static final String PREFS_NAME = "com.VelviFen.Audio273202.PlaylistManager";

    private static final String PREF_STATUS = "STATUS";



    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /** volatile because checked across multiple threads */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** volatile because checked across multiple threads */
    private volatile Playlist.PlaylistLoader loader;

    /** volatile because checked across multiple threads */
    private volatile Playlist.PlaylistExpander expander;

    /** volatile because checked across multiple threads */
    private volatile boolean cancelled;



    /**
     * A max age of 0 turns off the staleness check, so the file loads however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(ACTION_LOAD, null, context,
                Audio273202_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE, 0l);

        return result;
    }

    /**
     * Loads the specified play list from a file.
     *
     * @param filename Playlist filename
     * @param maxAge Maximum age in milliseconds; not checked if not positive.
     * @return Playlist instance, or null if something went wrong.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;

        // The loader is kept in a field so onStartCommand and onDestroy can cancel it from the
        // main thread while this worker thread is still loading.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is read before loading, so time spent reading the file does not count
                // toward the playlist's age.
                long now = System.currentTimeMillis();

                // load the playlist from a file
                loader.open(this, filename);
                // A cancelled load returns null with the status still LOADING; a failed one sets
                // ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // A timestamp in the future (negative age) counts as stale. Example: with
                    // maxAge 86400000 (one day), a file saved 90000000 ms ago is STALE.
                    if (maxAge > 0l && ((age < 0l ) || (age > maxAge))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException exFileNotFound) {
                // A missing file gets its own status, so receivers can tell it apart from a read
                // error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Returns the status of the Playlist stored in shared preferences.
     * @param contextWrapper The current context.
     * @return A Playlist status value.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs =
                contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // With no stored value the result stays UNKNOWN. setStatus stores the enum's name(), which
        // valueOf maps back.
        if ((prefs != null) && prefs.contains(PREF_STATUS)) {
            result = PlaylistStatus.valueOf(prefs.getString(
                    PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    /**
     * Returns the action prefix common to all broadcast intents sent by this service.
     *
     * @return An action prefix.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    public Audio273202_PlaylistManager() {
        super("Audio273202_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish, so the file is not left half written. Load and
        // expand work is stopped.
        if (status != PlaylistStatus.SAVING) {
            // if the playlist hasn't been fully loaded, signal the
            // loader to stop
            if ((loader != null) && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Updates the status of the Playlist and stores it in shared preferences.
     * @param status The new status.
     */
    private void setStatus(PlaylistStatus status) {
        // The field feeds the status extra of broadcasts. The preference feeds the static checks.
        // Both must change together.
        this.status = status;

        saveStatus(PREF_STATUS, status);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // now loading
                setStatus(PlaylistStatus.LOADING);

                // action
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent the default is one day (24 × 60 × 60 × 1000 = 86400000
                // ms). createLoadIntent always sends 0 instead.
                final long maxAge =
                        intent.getLongExtra(EXTRA_MAX_AGE, 24l * 60l * 60l * 1000l);

                // here is the work
                if ((filename != null) && !"".equals(filename)) {
                    Playlist playList = loadPlaylist(filename, maxAge);

                    // Cancellation wins over any result. The expander left from an earlier expand
                    // on this instance is checked too.
                    if (cancelled ||
                            ((loader != null) && loader.isCancelled()) ||
                            ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playList != null) {
                        AudioService.onPlaylistLoaded(playList);
                        if (playList != null) {
                            // tell everyone about the playlist
                            Intent result = new Intent();
                            result.setAction(ACTION_PLAYLIST_LOADED);
                            result.addCategory(Intent.CATEGORY_DEFAULT);

                            // save as current playlist
                            lastPlaylist = playList;

                            // we loaded the playlist corresponding to this filename
                            result.putExtra(EXTRA_FILENAME, filename);

                            // include playlist ID
                            result.putExtra(EXTRA_PLAYLIST_ID, playList.id);

                            broadcastManager.sendBroadcast(result);
                        }
                    } else {
                        // indicate that the playlist couldn't be loaded
                        Intent result = new Intent();
                        result.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        result.addCategory(Intent.CATEGORY_DEFAULT);

                        // When no playlist is returned, the status says why: STALE, NOT_FOUND,
                        // ERROR_LOADING, or LOADING if the loader was cancelled.
                        result.putExtra(EXTRA_STATUS, status.name());

                        // the playlist couldn't be loaded from this filename
                        result.putExtra(EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(result);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on the playlist from the last load, or the one set through
                // setCurrentPlaylist. Without one it fails at once.
                Playlist playList = lastPlaylist;

                // here is the work
                if (playList != null) {
                    // The id is taken before expanding, so error broadcasts name the playlist that
                    // was asked for.
                    final String originalPlaylistId = playList.id;

                    // action
                    final int filesResId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test. savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename)) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playList.id);
                    } else if (playList != null) {
                        // load the string arrays
                        Resources resources = getResources();
                        if (resources != null) {
                            // Kept in a field so a cancel request can reach the expansion while it
                            // runs.
                            expander = new Playlist.PlaylistExpander(
                                    playList.id, playList.name);
                            if (expander != null) {
                                // Each array id defaults to 0 when its extra is missing, so
                                // callers must supply all four.
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Metadata is copied over so the expanded playlist keeps the
                                // source's author, version, comment and date.
                                expander.ownerClassName = playList.ownerClassName;
                                expander.expandMode = playList.expandMode;
                                expander.shuffleMode = playList.shuffleMode;
                                expander.repeatMode = playList.repeatMode;

                                // expand the list
                                expandedPlaylist = expander
                                        .expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel that arrives during expansion is checked after it returns, so a
                    // cancelled result is thrown away.
                    if (cancelled || ((expander != null) && expander.isCancelled())) {
                        if (status != PlaylistStatus.CANCELLED_EXPANDING) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, originalPlaylistId);
                        }
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        // tell everyone about the playlist
                        if (expandedPlaylist != null) {
                            Intent result = new Intent();
                            result.setAction(
                                    ACTION_PLAYLIST_EXPANDED);
                            result.addCategory(Intent.CATEGORY_DEFAULT);

                            // save as current playlist
                            lastPlaylist = expandedPlaylist;

                            // include playlist ID
                            result.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                            broadcastManager.sendBroadcast(result);
                        }

                        // save after expanding
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // now saving
                setStatus(PlaylistStatus.SAVING);

                // action
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Saves whatever was loaded or expanded last. With none, the save fails with
                // ERROR_SAVING.
                savePlaylist(lastPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, a null or empty filename, and an IOException all end in the single
        // failure path below.
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            // save the playlist
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    // Returning here skips the error status and error broadcast.
                    return;
                } catch (IOException ex) {
                    ex.printStackTrace();
                }

            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Broadcasts an error message.
     * <p>At least one of the <code>filename</code> and <code>playlistId</code>
     * parameters should be not null.</p>
     * @param filename Filename of the playlist to which the current message
     * refers to; null if unknown.
     * @param playlistId Id of the playlist to which the current message
     * refers to; null if unknown.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent result = new Intent();
        result.setAction(ACTION_ERROR);
        result.addCategory(
                Intent.CATEGORY_DEFAULT);

        // include the current status
        result.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            result.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            result.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(result);
    }

    /**
     * Broadcasts that the playlist was saved successfully.
     * @param filename Filename of the playlist that has been saved.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent result = new Intent();
        result.setAction(
                ACTION_PLAYLIST_SAVED);
        result.addCategory(Intent.CATEGORY_DEFAULT);

        // tell the receivers where the list was saved
        result.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(result);
    }

    static Playlist getCurrentPlaylist() {
        return lastPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is handled here, on the main thread, because onHandleIntent runs queued intents
        // one at a time. A cancel placed in that queue would only run after the work it should
        // stop.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (loader != null) {
                // cancel the loader
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                // cancel the expansion
                expander.cancel();
            }

            // The cancel intent is still passed to super and queued. onHandleIntent ignores it.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Saves a status to the service's preferences.
     *
     * @param statusName Status preference name.
     * @param status Status value.
     */
    private void saveStatus(String statusName, PlaylistStatus status) {
        SharedPreferences prefs =
                getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(statusName, status.name());
                // commit() writes synchronously, so the static status checks see the new value as
                // soon as this returns.
                editor.commit();
            }
        }
    }

    /**
     * Checks if the Playlist is being expanded.
     * @param contextWrapper The current context.
     * @return True if the Playlist manager is expanding a playlist, false
     * otherwise.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        boolean result = (readStatus(contextWrapper) ==
                PlaylistStatus.EXPANDING);
        return result;
    }

    /**
     * Returns true if a Playlist is being loaded.
     *
     * @param contextWrapper The current context wrapper.
     *
     * @return true if a Playlist is being loaded, false otherwise.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // Expanding counts as loading as well.
        return  (status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true if the Playlist service is currently saving or
     * expanding a Playlist.
     *
     * @param contextWrapper The current context.
     *
     * @return true if the Playlist service is busy, false otherwise.
     */
    static boolean isBusy(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // Expanding counts as busy, but loading does not.
        return  (status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING);
    }
}
