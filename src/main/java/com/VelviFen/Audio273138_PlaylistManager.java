/*
 * Runs playlist jobs one at a time on an IntentService worker thread: it loads a playlist from a
 * file, expands the shared playlist from string-array resources, and saves a playlist. Each job
 * reports its result as a local broadcast. Each job also records its progress in the volatile
 * status field and in SharedPreferences under "STATUS", so other components can query it through
 * readStatus and the isLoading, isSaving and isExpanding helpers. The static sharedPlaylist
 * carries a playlist from one job to the next: a successful load or expand replaces it, and expand
 * and save read it. A cancel intent is caught on the main thread in onStartCommand, which flags
 * the running loader or expander so the worker finds the cancellation once its current call
 * returns.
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

public class Audio273138_PlaylistManager extends IntentService {
	// Actions handled by this service, the broadcasts it sends and the extras
	// carried by both.
	private static final String ACTION_PM_LOAD = "com.VelviFen.Audio273138.PlaylistManager.action.LOAD";
	private static final String ACTION_PM_EXPAND = "com.VelviFen.Audio273138.PlaylistManager.action.EXPAND";
	private static final String ACTION_PM_SAVE = "com.VelviFen.Audio273138.PlaylistManager.action.SAVE";
	private static final String ACTION_PM_CANCEL = "com.VelviFen.Audio273138.PlaylistManager.action.CANCEL";
	private static final String BROADCAST_ACTION_PLAYLIST_LOADED = "com.VelviFen.Audio273138.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.VelviFen.Audio273138.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.VelviFen.Audio273138.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ACTION_PLAYLIST_SAVED = "com.VelviFen.Audio273138.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ACTION_ERROR_PLAYLIST_MANAGER = "com.VelviFen.Audio273138.PlaylistManager.broadcast.ERROR";
	private static final String EXTRA_FILES_RES_ID = "com.VelviFen.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.VelviFen.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.VelviFen.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.VelviFen.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.VelviFen.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.VelviFen.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILENAME = "com.VelviFen.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.VelviFen.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Read only by LOAD; when the extra is absent onHandleIntent uses one day, and 0 or a negative
	 * value means the file's age is never checked.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.VelviFen.PlaylistManager.extra.MAX_AGE_MILLISECS";

	//-----------------------------------------------------------------------------------
	private LocalBroadcastManager broadcastManager;
	/**
	 * These four are volatile because onStartCommand writes or reads them on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives each service instance and is shared by every job in the process.
	 */
	private static Playlist sharedPlaylist;
	
	// ---------------------------------------------------------------------------------
	static Intent createActionLoadIntent(Context ctx, String filename) {
		// The explicit component makes the intent start this service, where onHandleIntent matches
		// the LOAD action.
		Intent intent = new Intent(ACTION_PM_LOAD, null, ctx, Audio273138_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Max age is set to 0 so that the playlist will definitely be loaded
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);

		return intent;
	}

	// ---------------------------------------------------------------------------------
	public Audio273138_PlaylistManager() {
		// The name is given to the IntentService's worker thread.
		super("Audio273138_PlaylistManager");
	}

	// ---------------------------------------------------------------------------------
	private Playlist loadPlaylist(String filename, long maxAge) {
		// Stored in the field before opening so that a cancel arriving through onStartCommand can
		// mark this loader while open runs.
		playlistFile = new Playlist.PlaylistLoader();

		if (playlistFile == null) {
			return null;
		}

		Playlist loadedPlaylist = null;
		try {
			long now = System.currentTimeMillis();
			playlistFile.open(this, filename);
			if (!(playlistFile.isCancelled() || playlistFile.hasFailed())) {

				// now was taken before open, so the time spent opening is not counted. Example:
				// with maxAge 86,400,000 and a timestamp 90,000,000 ms earlier, timePast exceeds
				// maxAge and the file is STALE; a timestamp in the future gives a negative
				// timePast and is also STALE.
				long timePast = now - playlistFile.timestamp;
				// See whether the max period for which the playlist may pre-exist has expired
				// (only if there's a non-zero value) and compare the age of the file with this
				if (!(maxAge <= 0) && (timePast < 0 || timePast > maxAge)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					loadedPlaylist = playlistFile.read(this);
					setStatus(PlaylistStatus.FRESH);
				}
			} else if (playlistFile.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException fe) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return loadedPlaylist;
	}

	// ---------------------------------------------------------------------------------
	public static String getPackagePrefix() {
		return "com.VelviFen.Audio273138.PlaylistManager.";
	}

	// ---------------------------------------------------------------------------------
	static void setSharedPlaylist(Playlist playlist) {
		Audio273138_PlaylistManager.sharedPlaylist = playlist;
	}

	// ---------------------------------------------------------------------------------
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Kept in playlistFile as well; onDestroy does not mark it cancelled while status is
			// SAVING.
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile == null) {
				return;
			}

			try {
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				sendSavedBroadcast(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				sendErrorBroadcast(filename, null);
			}
		}
	}

	// ---------------------------------------------------------------------------------
	// The default shared playlist object which may or may not have been
	// successfully retrieved
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	// ---------------------------------------------------------------------------------
	private void sendErrorBroadcast(String filename, String playlistId) {
		// In the case of an error, some information about the status will
		// be transmitted to allow the receiver to determine the nature of any
		// problem.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Audio273138_PlaylistManager.BROADCAST_ACTION_ERROR_PLAYLIST_MANAGER);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(broadcastIntent);
	}

	// ---------------------------------------------------------------------------------
	private void persistStatus(String key, PlaylistStatus status) {
		SharedPreferences sp = getSharedPreferences("com.VelviFen.Audio273138.PlaylistManager",
				Audio273138_PlaylistManager.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor spe = sp.edit();
			if (spe != null) {
				spe.putString(key, status.name());
				spe.commit();
			}
		}
	}

	// ---------------------------------------------------------------------------------
	private void sendSavedBroadcast(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Audio273138_PlaylistManager.BROADCAST_ACTION_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Add a little information
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	// ---------------------------------------------------------------------------------
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Persist the status so that it can be read back by readStatus.
		persistStatus("STATUS", status);
	}

	// ---------------------------------------------------------------------------------
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences("com.VelviFen.Audio273138.PlaylistManager",
				MODE_PRIVATE);
		if ((sp != null) && sp.contains("STATUS")) {
			status = PlaylistStatus.valueOf(sp.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	// ---------------------------------------------------------------------------------
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	// ---------------------------------------------------------------------------------
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	// ---------------------------------------------------------------------------------
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	// ---------------------------------------------------------------------------------
	// Overrides
	// ---------------------------------------------------------------------------------
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancellation is handled here rather than in onHandleIntent, which only
		// sees an intent once the ones before it have been processed.
		if ((intent != null)
				&& Audio273138_PlaylistManager.ACTION_PM_CANCEL.equals(intent.getAction())) {
			// Nothing shown resets this flag, so it stays set for the rest of this service
			// instance.
			cancelled = true;
			if (playlistFile != null) {
				// Setting the state directly makes the loader's isCancelled report true for the
				// checks in loadPlaylist and onHandleIntent.
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}

			// stopSelf() without a start id stops the service even if other start requests are
			// queued, which leads to onDestroy. The cancel intent is still passed on below, and
			// onHandleIntent ignores it.
			stopSelf();
		}
		// In this particular case, the default return value is used
		return super.onStartCommand(intent, flags, startId);
	}

	// ---------------------------------------------------------------------------------
	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent carries no action, so nothing is done and no status changes.
		if (intent == null) {
			return;
		}
		
		final String action = intent.getAction();
		if (Audio273138_PlaylistManager.ACTION_PM_LOAD.equals(action)) {
			// This will be set to FRESH as soon as the playlist is successfully loaded
			setStatus(PlaylistStatus.LOADING);
			// createActionLoadIntent always supplies max age 0, so its loads are never judged
			// stale.
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The maximum age allowed for the playlist before it will be reloaded. If it is 0,
			// the playlist will be reloaded regardless of age. 1000 * 60 * 60 * 24 ms = 1 day
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (1000 * 60 * 60 * 24));

			// An empty or absent filename fails before any loader is created.
			if ((filename == null) || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				sendErrorBroadcast(filename, null);
				return;
			}

			// Load the playlist
			Playlist pl = loadPlaylist(filename, maxAge);

			// Checked even when pl is not null, so a cancel that lands just after the read still
			// discards the playlist and reports CANCELLED_LOADING. The expander check can also
			// pick up a cancelled expander left by an earlier EXPAND job in this instance.
			if (cancelled || ((playlistFile != null) && playlistFile.isCancelled())
					|| ((expander != null) && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				sendErrorBroadcast(filename, null);
			} else {
				// The status extra says why, e.g. STALE or NOT_FOUND, or FRESH if read returned
				// null.
				if (pl == null) {
					Intent playlistLoadingResult = new Intent();
					playlistLoadingResult.setAction(Audio273138_PlaylistManager.BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
					playlistLoadingResult.addCategory(Intent.CATEGORY_DEFAULT);
					playlistLoadingResult.putExtra(EXTRA_STATUS, status.name());
					playlistLoadingResult.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(playlistLoadingResult);
				} else {
					// The playlist has been loaded, so send this event with
					// some data to allow receivers to determine whether this
					// is the playlist in which they're interested.

					if (pl != null) {
						// AudioService is told before sharedPlaylist is replaced and before
						// receivers get the broadcast.
						AudioService.onPlaylistLoaded(pl);
						Intent playlistLoadingResult = new Intent();
						playlistLoadingResult.setAction(Audio273138_PlaylistManager.BROADCAST_ACTION_PLAYLIST_LOADED);
						playlistLoadingResult
								.addCategory(Intent.CATEGORY_DEFAULT);
						// Later EXPAND and SAVE jobs work on this playlist.
						Audio273138_PlaylistManager.sharedPlaylist = pl;

						playlistLoadingResult.putExtra(EXTRA_FILENAME,
								filename);
						playlistLoadingResult.putExtra(EXTRA_PLAYLIST_ID,
								pl.id);
						broadcastManager.sendBroadcast(playlistLoadingResult);
					}
				}
			}
		} else if (Audio273138_PlaylistManager.ACTION_PM_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Reads the static once, so this job keeps using the same playlist even after the
			// field is replaced further down.
			Playlist sharedPlaylist = Audio273138_PlaylistManager.sharedPlaylist;
			if (sharedPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendErrorBroadcast(null, null);
				return;
			}
			String playlistId = sharedPlaylist.id;
	
			// Resource ids of the string arrays from which the playlist is expanded
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// If the filename is an empty string then there's no point in saving the playlist.
			boolean shouldSave = !("".equals(filename))
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			Playlist loadedPlaylist = null;
			// This catches a cancel that arrived before expansion began; a cancel arriving during
			// expansion is caught by the expander check further down.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				sendErrorBroadcast(null, sharedPlaylist.id);
				return;
			} else if (sharedPlaylist != null) {
				Resources res = getResources();
				if (res != null) {
					// Stored in the field before expanding so that onStartCommand and onDestroy
					// can cancel it mid-run.
					expander = new Playlist.PlaylistExpander(
							sharedPlaylist.id, sharedPlaylist.name);
					if (expander != null) {
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);
						Playlist.PlaylistExpander playlistExpander = expander;
						// Copies the owner and the expand, shuffle and repeat modes so the
						// expanded playlist keeps the settings of the one it replaces.
						playlistExpander.ownerClassName = sharedPlaylist.ownerClassName;
						playlistExpander.expandMode = sharedPlaylist.expandMode;
						playlistExpander.shuffleMode = sharedPlaylist.shuffleMode;
						playlistExpander.repeatMode = sharedPlaylist.repeatMode;
						loadedPlaylist = playlistExpander.expand(files, titles, descriptions,
								trackTypes).build();
					}
				}
			}

			// The expander's own flag is checked here, so a cancel during expand reports
			// CANCELLED_EXPANDING even if a playlist was built.
			if ((expander != null) && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				sendErrorBroadcast(null, playlistId);
			} else {
				if (loadedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, playlistId);
				} else {
					// The order is: status EXPANDED, AudioService told, sharedPlaylist replaced,
					// broadcast sent, and then an optional save that moves status on to SAVING and
					// SAVED or ERROR_SAVING.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(loadedPlaylist);

					if (loadedPlaylist != null) {
						Intent playlistExpandingResult = new Intent();
						playlistExpandingResult.setAction(Audio273138_PlaylistManager.BROADCAST_ACTION_PLAYLIST_EXPANDED);
						playlistExpandingResult.addCategory(Intent.CATEGORY_DEFAULT);
						Audio273138_PlaylistManager.sharedPlaylist = loadedPlaylist;

						playlistExpandingResult.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
						broadcastManager.sendBroadcast(playlistExpandingResult);
					}
					if (shouldSave) {
						savePlaylist(loadedPlaylist, filename);
					}
				}
			}
		} else if (Audio273138_PlaylistManager.ACTION_PM_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saves whatever sharedPlaylist holds at this moment, which may be a playlist set
			// through setSharedPlaylist.
			savePlaylist(Audio273138_PlaylistManager.sharedPlaylist, filename);
		} else if (Audio273138_PlaylistManager.ACTION_PM_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand.
		}
	}

	// ---------------------------------------------------------------------------------
	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled, so every broadcast method can rely on it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	// ---------------------------------------------------------------------------------
	@Override
	public void onDestroy() {
		// While a save is in progress its loader is left alone; otherwise a loader that is still
		// pending or running is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if ((playlistFile != null)
					&& (playlistFile.isPending() || playlistFile.isRunning())) {
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		// A pending or running expansion is stopped on destroy.
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}
}
