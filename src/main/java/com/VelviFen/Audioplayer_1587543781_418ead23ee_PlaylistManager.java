/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time. LOAD reads a
 * playlist file, EXPAND builds a larger playlist from string-array resources, and SAVE writes a
 * playlist to a file; each ends in a local broadcast carrying the file name, the playlist id or
 * the status. The static current playlist links the actions: a successful LOAD or EXPAND replaces
 * it, and EXPAND and SAVE read it. Every status change goes both to a volatile field and to
 * private shared preferences, which other components query through the static readStatus helpers.
 * A CANCEL intent is handled on the main thread in onStartCommand, which flags the loader and
 * expander that the worker checks after each step.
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

// PlaylistManager is an IntentService. Each time it is started with an Intent carrying an action of
// either "LOAD", "EXPAND" or "SAVE", it handles the action in background and broadcasts a result message.
// A "CANCEL" action stops the operation in progress.

// The current status of PlaylistManager is kept in shared preferences, so that other components
// can read it.

public class Audioplayer_1587543781_418ead23ee_PlaylistManager extends IntentService
{
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
     * its name is also copied into error and not-loaded broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Volatile like the two fields below, since onStartCommand and onDestroy on the main thread
     * mark these objects cancelled while the worker thread uses them; the loader is replaced on
     * each load and save.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;

    /**
     * Static, so it outlives a single service instance; LOAD and EXPAND assign it only on success,
     * and only after AudioService has been told.
     */
    private static Playlist currentPlaylist;

    // intent to load a playlist from a file

    static Intent createLoadIntent(Context context, String playlistFile)
    {
        // An explicit component intent, so it starts this service; a max age of 0 turns off the
        // staleness check in loadPlaylist, while an intent without the extra gets one day.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1587543781_418ead23ee_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFile);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the read playlist or null. On null, the status field tells why (ERROR_LOADING, STALE
     * or NOT_FOUND), except after a cancelled open, which leaves LOADING unchanged.
     */
    private Playlist loadPlaylist(String playlistFile, long maxAgeMilliseconds)
    {
        this.playlistFile = new Playlist.PlaylistLoader();

        Playlist loadedPlaylist = null;

        if (this.playlistFile == null)
            return loadedPlaylist;

        try
        {
            // The time is taken before open, so the age measure does not include the time spent
            // opening.
            long timeNowMilliseconds = System.currentTimeMillis();
            this.playlistFile.open(this, playlistFile);

            // A cancelled open returns null without changing the status; a failed one sets ERROR_LOADING.
            if (this.playlistFile.isCancelled() || this.playlistFile.hasFailed())
            {
                if (!this.playlistFile.isCancelled())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                return loadedPlaylist;
            }

            // Example: with a max age of 86,400,000 and a file timestamp two days old, the
            // difference is 172,800,000, which is over the limit, so the status is STALE; a
            // timestamp later than now gives a negative difference and is also STALE.
            long timeDifference = timeNowMilliseconds - this.playlistFile.timestamp;

            if (maxAgeMilliseconds > 0 && (timeDifference < 0 || timeDifference > maxAgeMilliseconds))
            {
                // too old playlist (older than MAX_AGE_MILLISECS)
                setStatus(PlaylistStatus.STALE);
                return loadedPlaylist;
            }

            // Only reached when the file is open and fresh enough; FRESH is set after read returns
            // without an exception.
            loadedPlaylist = this.playlistFile.read(this);
            setStatus(PlaylistStatus.FRESH);
        }
        catch (FileNotFoundException e)
        {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return loadedPlaylist;
    }

    // shared preferences holding the status of the operations
    private final static String SHARED_PREFS = "com.VelviFen.Audioplayer_1587543781_418ead23ee.PlaylistManager";
    private final static String STATUS = "STATUS";

    /**
     * Returns UNKNOWN when no status has been stored yet; the string is turned back into the enum
     * by name, matching the name() written by saveStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(STATUS))
        {
            String strPlaylistStatus = sharedPreferences.getString(STATUS, PlaylistStatus.UNKNOWN.name());
            playlistStatus = PlaylistStatus.valueOf(strPlaylistStatus);
        }

        return playlistStatus;
    }

    public Audioplayer_1587543781_418ead23ee_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1587543781_418ead23ee_PlaylistManager");
    }

    /**
     * Called from the static initializers of the action and broadcast constants, so it must not
     * rely on instance state.
     */
    public static String getActionPrefix()
    {
        return "com.VelviFen.Audioplayer_1587543781_418ead23ee.PlaylistManager.";
    }

    // -------------- start current playlist

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    // -------------- end current playlist

    // -------------- start PlaylistManager.action
    public final static String ACTION_LOAD = getActionPrefix()+"action.LOAD";
    public final static String ACTION_EXPAND = getActionPrefix()+"action.EXPAND";
    public final static String ACTION_SAVE = getActionPrefix()+"action.SAVE";
    public final static String ACTION_CANCEL = getActionPrefix()+"action.CANCEL";

    // -------------- end PlaylistManager.action



    // -------------- start extras common to all actions
    public final static String EXTRA_FILENAME = "com.VelviFen.PlaylistManager.extra.FILENAME";
    // -------------- end extras common to all actions

    // -------------- start LOAD action
    private final static String EXTRA_MAX_AGE_MILLISECS = "com.VelviFen.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Default max age for a LOAD intent without the extra: 24*60*60*1000 = 86,400,000 ms, with the
     * cast making the product a long.
     */
    private final static long MILLISECS_PER_DAY = (long)24*60*60*1000;
    // -------------- end LOAD action

    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist or a null or empty file name reports ERROR_SAVING with the file name in
        // the error broadcast. Otherwise the status moves from SAVING to SAVED or ERROR_SAVING,
        // and only success broadcasts PLAYLIST_SAVED.
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // A new loader wraps the playlist; storing it in the shared field lets onDestroy see it,
        // though onDestroy leaves it alone while the status is SAVING.
        playlistFile = new Playlist.PlaylistLoader(playlist);

        if (playlistFile == null)
            return; // nothing to do

        try
        {
            playlistFile.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    // -------------- start Broadcasts
    public final static String ACTION_PLAYLIST_LOADED = getActionPrefix()+"broadcast.PLAYLIST_LOADED";
    public final static String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix()+"broadcast.PLAYLIST_NOT_LOADED";
    public final static String ACTION_PLAYLIST_EXPANDED = getActionPrefix()+"broadcast.PLAYLIST_EXPANDED";
    public final static String ACTION_PLAYLIST_SAVED = getActionPrefix()+"broadcast.PLAYLIST_SAVED";
    public final static String ACTION_ERROR = getActionPrefix()+"broadcast.ERROR";

    /**
     * Sends ACTION_ERROR with the current status name, so receivers learn which operation failed
     * and how; the file name and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    public final static String EXTRA_STATUS = "com.VelviFen.PlaylistManager.extra.STATUS";
    // -------------- end Broadcasts

    // -------------- start EXPAND action
    public final static String ACTION_EXPAND_SAVE_AFTER_EXPANDING = "com.VelviFen.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    // -------------- end EXPAND action

    // -------------- start extras common to each broadcast
    public static final String EXTRA_PLAYLIST_ID = "com.VelviFen.PlaylistManager.extra.PLAYLIST_ID";
    // -------------- end extras common to each broadcast

    private void setStatus(PlaylistStatus newStatus)
    {
        // The field is set first, then the preferences, so the broadcasts that follow and
        // readStatus callers see the same value.
        status = newStatus;
        saveStatus(STATUS, newStatus);
    }

    private void saveStatus(String key, PlaylistStatus playlistStatus)
    {
        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        if (sharedPreferences == null)
            return;

        SharedPreferences.Editor sharedPrefsEditor = sharedPreferences.edit();
        if (sharedPrefsEditor == null)
            return;

        sharedPrefsEditor.putString(key, playlistStatus.name());
        // commit writes synchronously on the worker thread, so the stored status is updated before
        // any broadcast that follows.
        sharedPrefsEditor.commit();
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus playlistStatus = readStatus(context);
        return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus playlistStatus = readStatus(context);
        return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
    }

    // ----------- start overridden events

    // called by the system once, the first time the service is created
    @Override
    public void onCreate()
    {
        super.onCreate();
        // Created here because every broadcast uses it, and onHandleIntent only runs after
        // onCreate.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While saving, the loader is not marked cancelled, so a running save is left to finish; a
        // pending or running expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING)
        {
            if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning()))
            {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    // PlaylistManager handles operations in background, not performed at the same time
    // so action processing is serialized by the IntentService
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
            return;

        final String action = intent.getAction();

        // LOAD sets LOADING first, so isLoadingOrExpanding reports it during the file work.
        if (ACTION_LOAD.equals(action))
        {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing extra falls back to one day; createLoadIntent always puts 0, which
            // disables the age check.
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);

            // A null or empty file name gives ERROR_LOADING and an error broadcast without
            // creating a loader.
            if (filename == null || "".equals(filename))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // get the intended playlist
            Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);

            // a CANCEL action cancels loading
            if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
                    (expander != null && expander.isCancelled()))
            {
                // Any one of the cancelled flag from onStartCommand, a cancelled loader or a
                // cancelled expander counts as a cancel; it wins over a loaded playlist, which is
                // then dropped.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // nothing was loaded or an error occurred
            if (loadedPlaylist == null)
            {
                Intent outgoingInfoIntent = new Intent();
                outgoingInfoIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                outgoingInfoIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                // ERROR_LOADING.
                outgoingInfoIntent.putExtra(EXTRA_STATUS, status.name());
                outgoingInfoIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(outgoingInfoIntent);
                return;
            }

            if (loadedPlaylist != null)
            {
                // AudioService gets the playlist before currentPlaylist is replaced and before
                // PLAYLIST_LOADED receivers are told.
                AudioService.onPlaylistLoaded(loadedPlaylist);
                Intent outgoingInfoIntent = new Intent();
                outgoingInfoIntent.setAction(ACTION_PLAYLIST_LOADED);
                outgoingInfoIntent.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = loadedPlaylist;
                outgoingInfoIntent.putExtra(EXTRA_FILENAME, filename);
                outgoingInfoIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                broadcaster.sendBroadcast(outgoingInfoIntent);
            }

            return;
        }

        if (ACTION_EXPAND.equals(action))
        {
            // EXPANDING is set even when there is no current playlist; that case ends in
            // ERROR_EXPANDING with neither a file name nor an id.
            setStatus(PlaylistStatus.EXPANDING);

            // Read once, so the whole branch works on one playlist even if the static field is
            // reassigned meanwhile.
            Playlist localCurrentPlaylist = currentPlaylist;
            if (localCurrentPlaylist != null)
            {
                // Kept for the error broadcasts, so they name the playlist that was to be
                // expanded.
                String origId = localCurrentPlaylist.id;

                // All four ids default to 0 when absent; the arrays are read with getStringArray,
                // which needs existing array resources, so callers must pass all four.
                int filesResId = intent.getIntExtra("com.VelviFen.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.VelviFen.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.VelviFen.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.VelviFen.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs both the flag and a file name other than the empty string; a null
                // name with the flag set still reaches savePlaylist, which reports ERROR_SAVING.
                boolean saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra(ACTION_EXPAND_SAVE_AFTER_EXPANDING, false);

                Playlist expandedPlaylist = null;

                // A cancel that arrived before expansion starts skips the resource work.
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, localCurrentPlaylist.id);
                    return;
                }
                else
                {
                    Resources resources = getResources();
                    if (resources != null)
                    {
                        expander = new Playlist.PlaylistExpander(localCurrentPlaylist.id, localCurrentPlaylist.name);
                        if (expander != null)
                        {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // the expanded playlist keeps the properties of the current one
                            Playlist.PlaylistExpander localExpander = expander;
                            localExpander.ownerClassName = localCurrentPlaylist.ownerClassName;
                            localExpander.expandMode = localCurrentPlaylist.expandMode;
                            localExpander.shuffleMode = localCurrentPlaylist.shuffleMode;
                            localExpander.repeatMode = localCurrentPlaylist.repeatMode;
                            // The four arrays are passed to expand in matching order, and build
                            // returns the new playlist.
                            expandedPlaylist = localExpander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // a CANCEL action cancels expanding
                if (expander != null && expander.isCancelled())
                {
                    // A cancel during expansion is reported with the original id even if a
                    // playlist was built, and currentPlaylist keeps the old playlist.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, origId);
                }
                else
                {
                    if (expandedPlaylist == null)
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, origId);
                    }
                    else // (expandedPlaylist != null) // no errors occurred
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist;
                        // currentPlaylist is replaced only afterwards.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null)
                        {
                            Intent outgoingInfoIntent = new Intent();
                            outgoingInfoIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            outgoingInfoIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            outgoingInfoIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(outgoingInfoIntent);
                        }

                        // Runs after the EXPANDED broadcast, so the status later moves on to
                        // SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                            savePlaylist(expandedPlaylist, filename);
                    }
                }
            }
            else // localCurrentPlaylist == null
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }

            return;
        }

        if (ACTION_SAVE.equals(action))
        {
            // savePlaylist sets SAVING again; with no current playlist it reports ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            return;
        }

        if (ACTION_CANCEL.equals(action))
        {
            return; // cancelling is done in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // a CANCEL action stops any operation already in progress
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            // Runs on the main thread while the worker may be busy; these are volatile fields the
            // worker reads after loading, and before and after expanding.
            cancelled = true;
            if (playlistFile != null)
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
                expander.cancel();
            // Asks the system to stop the service, which leads to onDestroy.
            stopSelf();
        }
        // IntentService still queues the CANCEL intent, and onHandleIntent returns at once when it
        // arrives.
        return super.onStartCommand(intent, flags, startId);
    }

}
