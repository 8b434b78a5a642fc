/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread. A
 * cancel request is caught in onStartCommand on the main thread, where it flags the running loader
 * or expander. Each step records its status both in a volatile field and in private shared
 * preferences, so the static helpers such as readStatus can answer from any context. A
 * successfully loaded or expanded playlist is kept in a static field, which later expand and save
 * requests read, so both expect an earlier successful load. Each outcome goes out as a local
 * broadcast carrying the filename, the playlist id or the status name.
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
 * an <code>IntentService</code> that loads, expands and saves a Playlist; the current status is kept in the
 * shared preferences and the results are reported through local broadcasts
 */

public class Audio273940_PlaylistManager extends IntentService {
	// static members
	private static final String ACTION_LOAD		= "com.VelviFen.Audio273940.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND	= "com.VelviFen.Audio273940.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE    	= "com.VelviFen.Audio273940.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL	= "com.VelviFen.Audio273940.PlaylistManager.action.CANCEL";

	private static final String EXTRA_FILENAME				= "com.VelviFen.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE				= "com.VelviFen.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_DESCRIPTIONS_RES_ID	= "com.VelviFen.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_FILES_RES_ID			= "com.VelviFen.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID			= "com.VelviFen.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID	= "com.VelviFen.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING	= "com.VelviFen.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Each broadcast action is getActionPrefix() plus a suffix, so receivers can build the action
	 * strings from that public prefix.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED		= getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED	= getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED		= getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED		= getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR					= getActionPrefix() + "broadcast.ERROR";

	private static final String PREF_STATUS					= "STATUS";
	private static final String PREFS_NAME					= "com.VelviFen.Audio273940.PlaylistManager";

	private static final String EXTRA_PLAYLIST_ID	= "com.VelviFen.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS		= "com.VelviFen.PlaylistManager.extra.STATUS";

	/**
	 * Holds the last value passed to setStatus; it is volatile because onDestroy reads it on the
	 * main thread while onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Both are replaced on each load, save or expand, and are reached from onStartCommand and
	 * onDestroy on the main thread to stop work in progress.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel request and never cleared here, so any later load or expand handled by
	 * the same service instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives a single intent and a single service instance; expand and save read
	 * it instead of taking a playlist in the intent.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * A max age of 0 turns off the age check in loadPlaylist; an intent without this extra gets
	 * one day instead (24*60*60*1000 = 86,400,000 ms).
	 */
	static Intent createLoadIntent(Context context, String playlistFilename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio273940_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		intent.putExtra(EXTRA_MAX_AGE, (long) 0);

		return intent;
	}

	/**
	 * Always carries the current status name; the filename and playlist id are added only when
	 * non-null.
	 */
	private void broadcastError(String playlistFilename, String newPlaylistId) {
		Intent broadcast = new Intent();

		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());

		if (playlistFilename != null) {
			broadcast.putExtra(EXTRA_FILENAME, playlistFilename);
		}

		if (newPlaylistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylistId);
		}

		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastPlaylistSaved(String playlistFilename) {
		Intent broadcast = new Intent();

		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, playlistFilename);

		broadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored; a stored string that is not a PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus statusPref = PlaylistStatus.UNKNOWN;

		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null && settings.contains(PREF_STATUS)) {
			statusPref = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return statusPref;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	public Audio273940_PlaylistManager() {
		super("Audio273940_PlaylistManager");
	}

	public static String getActionPrefix() {
		return "com.VelviFen.Audio273940.PlaylistManager.";
	}

	/**
	 * Returns null on every path except a fresh read, leaving the reason in status (STALE,
	 * NOT_FOUND or ERROR_LOADING); if the loader ends cancelled without failing, status is left
	 * unchanged.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMillisecs) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			long currentTime = 0;

			try {
				currentTime = System.currentTimeMillis();

				// loader.load() will throw an IOException if the file was not found or if it couldn't be read
				loader.open(this, playlistFilename);

				if (!loader.isCancelled() && !loader.hasFailed()) {
					// bail if the playlist timestamp is too old
					long timeAdjustment = currentTime - loader.timestamp;

					// Example: currentTime 100,000, timestamp 40,000 and max age 50,000 give an
					// age of 60,000, which is over the limit, so the result is STALE; a timestamp
					// in the future gives a negative age and is also stale.
					if (maxAgeMillisecs > 0 && (timeAdjustment < 0 || timeAdjustment > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);

						return playlist;
					}

					playlist = loader.read(this); // creates a Playlist instance from the loaded data
					setStatus(PlaylistStatus.FRESH);
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				// This handler comes before the IOException one because FileNotFoundException is a
				// subclass, so a missing file reports NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void putStatus(String key, PlaylistStatus value) {
		final SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();

			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes before it returns, so the status is stored once setStatus returns;
				// its boolean result is not checked.
				editor.commit();
			}
		}
	}

	private void savePlaylist(Playlist playlist, String playlistFilename) {
		boolean errorSaving = false;

		// A missing playlist or a null or empty filename skips writing and goes straight to
		// ERROR_SAVING, with an error broadcast that may carry a null filename.
		if (playlist == null || playlistFilename == null || "".equals(playlistFilename)) {
			errorSaving = true;
		}
		else {
			setStatus(PlaylistStatus.SAVING);

			// create a PlaylistLoader (actually a saver in this case) instance from a Playlist instance
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader != null) {
				try {
					// loader.save() will throw an IOException if the file couldn't be written
					loader.save(this, playlistFilename);
					// SAVED and its broadcast follow only a save that threw nothing.
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(playlistFilename);
				}
				catch (IOException e) {
					e.printStackTrace();
					errorSaving = true;
				}
			}
		}

		if (errorSaving) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
		}
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;

		putStatus(PREF_STATUS, status);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// ensure that loading/expanding has stopped
		if (status != PlaylistStatus.SAVING) {
			// While status is SAVING the loader is doing the write, so it is not marked cancelled;
			// any other pending or running loader is.
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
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

				final String playlistFilename	= intent.getStringExtra(EXTRA_FILENAME);
				final long   maxAgeMillisecs	= intent.getLongExtra(EXTRA_MAX_AGE, 24 * 60 * 60 * 1000);
				Intent broadcast = null;
				Playlist playlist = null;

				if (playlistFilename == null || "".equals(playlistFilename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
				}
				else {
					playlist = loadPlaylist(playlistFilename, maxAgeMillisecs);

					// Cancellation is checked first, so a load that was cancelled reports
					// CANCELLED_LOADING even if a playlist came back.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename, null);
					}
					else if (playlist != null) {
						// AudioService is told before the static playlist is replaced and before
						// the broadcast goes out.
						AudioService.onPlaylistLoaded(playlist);
						broadcast = playlist != null ? new Intent() : null;

						if (broadcast != null) {
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist changes only on success here, so a failed or
							// cancelled load keeps whatever playlist was loaded before.
							loadedPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, playlistFilename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						}

						if (broadcast != null) {
							broadcastManager.sendBroadcast(broadcast);
						}
					}
					else {
						// status here is whatever loadPlaylist() left: STALE, NOT_FOUND,
						// or ERROR_LOADING
						broadcast = new Intent();

						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());

						broadcast.putExtra(EXTRA_FILENAME, playlistFilename);

						broadcastManager.sendBroadcast(broadcast);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Copied to a local, so the whole expansion works on one playlist even if the
				// static field changes meanwhile.
				final Playlist initialPlaylist = loadedPlaylist;

				if (initialPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					final String  initialPlaylistId		= initialPlaylist.id;
					// If any of these extras is missing, 0 reaches getStringArray, which throws
					// Resources.NotFoundException for that id.
					final int     tracksDescriptionsResId		= intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int     tracksFilesResId			    = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int     tracksTitlesResId		    = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int     tracksTypesResId		    = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String  playlistFilename			= intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off; a null filename passes this test, and
					// savePlaylist then rejects it with ERROR_SAVING.
					final boolean saveAfterExpanding		= !"".equals(playlistFilename) &&
														      intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist finalPlaylist = null;

					// A cancel that arrived before expansion starts returns here without creating
					// an expander.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, initialPlaylist.id);
						return;
					}
					else if (initialPlaylist != null) {
						final Resources resources = getResources();

						if (resources != null) {
							String[]           trackDescriptions;
							String[]           trackFiles;
							String[]           trackTitles;
							String[]           trackTypes;

							expander = new Playlist.PlaylistExpander(initialPlaylist.id, initialPlaylist.name);

							if (expander != null) {
								trackFiles		  = resources.getStringArray(tracksFilesResId);
								trackTitles		  = resources.getStringArray(tracksTitlesResId);
								trackDescriptions = resources.getStringArray(tracksDescriptionsResId);
								trackTypes  	  = resources.getStringArray(tracksTypesResId);

								// The owner and the three modes are copied from the loaded
								// playlist, so the expanded playlist keeps them.
								expander.ownerClassName = initialPlaylist.ownerClassName;
								expander.expandMode      = initialPlaylist.expandMode;
								expander.shuffleMode    = initialPlaylist.shuffleMode;
								expander.repeatMode   = initialPlaylist.repeatMode;

								finalPlaylist = expander.expand(trackFiles, trackTitles, trackDescriptions, trackTypes) // builds the tracks from the resource arrays
										   .build();                                                                    // and creates the expanded Playlist instance
							}
						}
					}

					// A cancel seen during expansion wins over a built playlist, reporting
					// CANCELLED_EXPANDING with the original id.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, initialPlaylistId);
					}
					else if (finalPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(finalPlaylist);

						Intent broadcast = finalPlaylist != null ? new Intent() : null;

						if (broadcast != null) {
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the loaded one, so a later save
							// request writes the expanded version.
							loadedPlaylist = finalPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, finalPlaylist.id);
						}

						if (broadcast != null) {
							broadcastManager.sendBroadcast(broadcast);
						}

						// Saving runs after the expanded broadcast, so receivers get EXPANDED
						// first and then SAVED or an error.
						if (saveAfterExpanding) {
							savePlaylist(finalPlaylist, playlistFilename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, initialPlaylistId);
					}
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// Saves the static playlist; the intent supplies only the filename.
				final Playlist playlist = loadedPlaylist;
				final String   playlistFilename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlist, playlistFilename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();

			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// reaches the loader or expander while another intent is still being handled.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (loader != null) { // ensure that loading is actually interrupted
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expander != null) { // ensure that expanding is actually interrupted
					expander.cancel();
				}

				stopSelf();
			}
		}

		// The cancel intent is still passed on and queued; onHandleIntent takes no action for it.
		return super.onStartCommand(intent, flags, startId);
	}
}
