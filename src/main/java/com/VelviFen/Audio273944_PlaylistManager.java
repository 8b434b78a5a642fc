/*
 * An IntentService that loads, expands and saves playlists on its worker thread, handling queued
 * intents one at a time in onHandleIntent. Each step records a PlaylistStatus both in the volatile
 * status field and in private shared preferences, so the static helpers getStatus, isLoading,
 * isSaving and isExpanding can check progress from any ContextWrapper. Results go out as
 * LocalBroadcastManager broadcasts and AudioService callbacks. The last loaded or expanded
 * playlist is kept in the static lastPlaylist, which EXPAND and SAVE read, so a LOAD or
 * setLastPlaylist call must come before them. CANCEL is handled in onStartCommand on the main
 * thread, where it raises the cancelled flag and cancels the current loader or expander.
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

// A helper class that performs playlist loading, expanding and saving on a background thread.
// Loading and saving of the playlist is not performed directly by this class but delegated, using a helper
// object, to the lower level Playlist.PlaylistLoader class.
public class Audio273944_PlaylistManager extends IntentService {
    
    // Action definitions
    private static final String ACTION_PREFIX = getActionPrefix();
    /**
     * Action names share the prefix returned by getActionPrefix; only LOAD has an intent factory
     * here, and the others must be built by callers with these exact strings.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    
    // Extra data names for Intents sent to and broadcast by the PlaylistManager
    private static final String EXTRA_PREFIX = "com.VelviFen.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    
    // Intent broadcast action definitions
    private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
    /**
     * Carries status.name() in PLAYLIST_NOT_LOADED and ERROR broadcasts, so receivers can tell,
     * for example, STALE from NOT_FOUND.
     */
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    
    /**
     * Status is stored under this file and key as the enum constant's name, and getStatus parses
     * it back with valueOf.
     */
    private static final String SHARED_PREFERENCES_NAME = "com.VelviFen.Audio273944.PlaylistManager";
    private static final String SHARED_PREFERENCES_STATUS = "STATUS";
    
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives a single service instance for as long as the process lives, and is
     * shared by every instance and caller.
     */
    private static Playlist lastPlaylist;
    
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread, and both read and write these fields.
     */
    private volatile PlaylistStatus status;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ever set to true, in onStartCommand, so once a cancel arrives every later LOAD or
     * EXPAND on this instance reports as cancelled.
     */
    private volatile boolean cancelled;
    
    /**
     * A max age of 0 turns off the age check in loadPlaylist, because it only runs when
     * maxAgeMilliSecs > 0, so the file is read however old it is; without this extra,
     * onHandleIntent falls back to 24 hours.
     */
    static Intent createLoadIntent(final Context context, final String pathname) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio273944_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, pathname);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Returns UNKNOWN when no status has ever been written, and otherwise the last value written
     * by setStatus.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(SHARED_PREFERENCES_STATUS))
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString(SHARED_PREFERENCES_STATUS, PlaylistStatus.UNKNOWN.name()));
        
        return playlistStatus;
    }
    
    /**
     * Opens the file to read its timestamp, then either rejects it as STALE or reads the body.
     * Example with a max age of 86,400,000: a timestamp 90,000,000 ms old gives STALE and null,
     * while one 1,000 ms old is read and marked FRESH. A cancelled open returns null and leaves
     * the status as it was.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
        Playlist result = null;
        
        loader = new Playlist.PlaylistLoader();
        if (loader == null)
            return result;
        
        try {
            // Taken before open, so the time spent opening is not counted in the age.
            final long currentTimeMillis = System.currentTimeMillis();
            loader.open(this, filename);
            if (!(loader.isCancelled() || loader.hasFailed())) {
                final long age = currentTimeMillis - loader.timestamp;
                // A negative age, meaning a timestamp later than now, is also treated as stale.
                if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs))
                    setStatus(PlaylistStatus.STALE);
                else {
                    result = loader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                }
            }
            else if (loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so this catch must come first to
            // report NOT_FOUND separately from other read errors.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return result;
    }
    
    /**
     * Reads the persisted status, so it reflects the service's worker thread even when called from
     * another component.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    static void setLastPlaylist(final Playlist p) {
        lastPlaylist = p;
    }
    
    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }
    
    /**
     * Reports ERROR_SAVING with an error broadcast for a null playlist or a null or empty
     * filename. Otherwise it moves through SAVING to SAVED and a saved broadcast, or to
     * ERROR_SAVING on an IOException.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        
        setStatus(PlaylistStatus.SAVING);
        
        // Stored in the loader field, so onDestroy sees this loader; its status check keeps it
        // from cancelling a save in progress.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null)
            return;
        
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    private void saveStatus(final String key, final PlaylistStatus value) {
        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so the new status is stored before the next step
                // runs on the worker thread.
                editor.commit();
            }
        }
    }
    
    public static String getActionPrefix() {
        return "com.VelviFen.Audio273944.PlaylistManager.";
    }
    
    /**
     * Keeps the field, which broadcasts read, and the stored preference, which the static queries
     * read, in step.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        saveStatus(SHARED_PREFERENCES_STATUS, status);
    }
    
    /**
     * EXPANDING counts as loading here and as saving in isSaving, since an expansion can end in a
     * save.
     */
    static boolean isLoading(final ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSaving(final ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    public Audio273944_PlaylistManager() {
        // The name is given to the IntentService's worker thread.
        super("Audio273944_PlaylistManager");
        
        status = PlaylistStatus.UNKNOWN;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        
        // Every broadcast goes through this manager, which exists once onCreate has run; the
        // system runs onCreate before any intent arrives.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A pending or running loader is marked cancelled unless a save is in progress; a pending
        // or running expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null)
            return;
        
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The default of 24 * 60 * 60 * 1000 = 86,400,000 ms applies only when the extra is
            // absent.
            final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
            // A cancel that arrives during the load overrides the result and is reported as
            // CANCELLED_LOADING instead of a not-loaded broadcast.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                // AudioService is told before the broadcast goes out. lastPlaylist is replaced so
                // later EXPAND and SAVE actions work on this playlist, and receivers can fetch it
                // through getLastPlaylist.
                AudioService.onPlaylistLoaded(playlist);
                if (playlist != null) {
                    final Intent intent2 = new Intent();
                    intent2.setAction(BROADCAST_PLAYLIST_LOADED);
                    intent2.addCategory(Intent.CATEGORY_DEFAULT);
                    lastPlaylist = playlist;
                    intent2.putExtra(EXTRA_FILENAME, filename);
                    intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(intent2);
                }
            }
            else {
                final Intent intent2 = new Intent();
                intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                intent2.addCategory(Intent.CATEGORY_DEFAULT);
                // The status here is STALE, NOT_FOUND, ERROR_LOADING, or still LOADING if the
                // header read was cancelled.
                intent2.putExtra(EXTRA_STATUS, status.name());
                intent2.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent2);
            }
        }
        else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            
            // Copying the static into a local keeps the input fixed even if setLastPlaylist is
            // called while expansion runs.
            final Playlist input = lastPlaylist;
            
            if (input == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            
            final String playlistId = input.id;
            Playlist output = null;
            
            // Each ID defaults to 0. Callers must send all four array resource IDs, because
            // getStringArray throws Resources.NotFoundException for an ID that does not exist.
            final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            
            // An empty filename turns off the save. A null filename does not, so with the flag
            // set, savePlaylist then reports ERROR_SAVING.
            final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            
            // A cancel received before expansion starts is reported with the input's id and
            // nothing is built.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, input.id);
                return;
            }
            else if (input != null) {
                final Resources resources = getResources();
                if (resources != null) {
                    expander = new Playlist.PlaylistExpander(input.id, input.name);
                    if (expander != null) {
                        final String[] files = resources.getStringArray(filesResourceId);
                        final String[] titles = resources.getStringArray(titlesResourceId);
                        final String[] descriptions = resources.getStringArray(descriptionsResourceId);
                        final String[] trackTypes = resources.getStringArray(trackTypesResourceId);
                        
                        // The owner and the expand, shuffle and repeat modes are copied, so the
                        // built output keeps the input's settings.
                        expander.ownerClassName = input.ownerClassName;
                        expander.expandMode = input.expandMode;
                        expander.shuffleMode = input.shuffleMode;
                        expander.repeatMode = input.repeatMode;
                        
                        output = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            
            // Checked before looking at output, so an expansion cancelled part way is reported as
            // cancelled even if it built something.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            
            if (output != null) {
                // The output replaces lastPlaylist below, so a later SAVE writes the expanded
                // playlist, not the one that was loaded.
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(output);
                
                if (output != null) {
                    final Intent intent2 = new Intent();
                    intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    intent2.addCategory(Intent.CATEGORY_DEFAULT);
                    
                    lastPlaylist = output;
                    
                    intent2.putExtra(EXTRA_PLAYLIST_ID, output.id);
                    broadcastManager.sendBroadcast(intent2);
                }
                
                // Runs after the expanded broadcast, so the status then moves from EXPANDED
                // through SAVING to SAVED or ERROR_SAVING.
                if (saveAfterExpanding)
                    savePlaylist(output, filename);
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        }
        else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            
            // A null lastPlaylist or a missing filename ends in ERROR_SAVING inside savePlaylist.
            savePlaylist(lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        }
        else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand
        }
    }
    
    private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Sends whatever status was set last, so callers set the status first. The filename and
     * playlist id extras are added only when they are not null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches the loader or
     * expander that is running now instead of waiting behind queued work. stopSelf then stops the
     * service, which leads to onDestroy.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
    
}
