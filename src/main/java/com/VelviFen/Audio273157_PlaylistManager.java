/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. The one working playlist sits in a static field,
 * so it outlives any single service instance: a load or setCurrentPlaylist fills it, and a later
 * expand or save reads it. Every status change is written to SharedPreferences, so the static
 * queries can report progress from any component, even while no service is running. Cancel
 * requests are caught in onStartCommand on the main thread. There they set volatile flags and mark
 * the live loader or expander cancelled while the worker is still busy.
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

/*
Launch playlist management actions by firing the relevant Intent received by onHandleIntent() below.
Expected usage is to start the service, not bind to it.
The actions and Intent Extras are private, so the load Intent is created by the static factory method
createLoadIntent().  Results are reported through local broadcasts.
*/
public class Audio273157_PlaylistManager extends IntentService {

	// playlist actions...
	private static final String I_ACTION_LOAD = "com.VelviFen.Audio273157.PlaylistManager.action.LOAD";
	private static final String I_ACTION_SAVE = "com.VelviFen.Audio273157.PlaylistManager.action.SAVE";
	private static final String I_ACTION_EXPAND = "com.VelviFen.Audio273157.PlaylistManager.action.EXPAND";
	private static final String I_ACTION_CANCEL = "com.VelviFen.Audio273157.PlaylistManager.action.CANCEL";

	/**
	 * Returns the leading text shared by every action and broadcast name declared here, so a
	 * caller can match them by prefix; the extra keys do not start with it.
	 */
	public static String getActionPrefix() {
		return "com.VelviFen.Audio273157.PlaylistManager.";
	}

	// playlist extras...
	private static final String I_EXTRA_FILENAME = "com.VelviFen.PlaylistManager.extra.FILENAME";
	private static final String I_EXTRA_FILES_RES_ID = "com.VelviFen.PlaylistManager.extra.FILES_RES_ID";
	private static final String I_EXTRA_TITLES_RES_ID = "com.VelviFen.PlaylistManager.extra.TITLES_RES_ID";
	private static final String I_EXTRA_TRACK_TYPES_RES_ID = "com.VelviFen.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String I_EXTRA_DESCRIPTIONS_RES_ID = "com.VelviFen.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String I_EXTRA_SAVE_AFTER_EXPANDING = "com.VelviFen.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String I_EXTRA_MAX_AGE_MILLISECS = "com.VelviFen.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// playlist broadcasts...
	static final String I_BROADCAST_PLAYLIST_LOADED = "com.VelviFen.Audio273157.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String I_BROADCAST_PLAYLIST_SAVED = "com.VelviFen.Audio273157.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String I_BROADCAST_PLAYLIST_NOT_LOADED = "com.VelviFen.Audio273157.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String I_BROADCAST_PLAYLIST_EXPANDED = "com.VelviFen.Audio273157.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String I_BROADCAST_ERROR = "com.VelviFen.Audio273157.PlaylistManager.broadcast.ERROR";

	// broadcast extras...
	static final String I_BROADCAST_EXTRA_FILENAME = "com.VelviFen.PlaylistManager.extra.FILENAME";
	static final String I_BROADCAST_EXTRA_PLAYLIST_ID = "com.VelviFen.PlaylistManager.extra.PLAYLIST_ID";
	static final String I_BROADCAST_EXTRA_STATUS = "com.VelviFen.PlaylistManager.extra.STATUS";

	/**
	 * The status is stored under PREFS_PLAYLIST_STATUS in this preferences file as the enum's
	 * name(), which getStatus turns back with valueOf.
	 */
	private static final String PREFS_NAME = "com.VelviFen.Audio273157.PlaylistManager";
	private static final String PREFS_PLAYLIST_STATUS = "STATUS";

	/**
	 * Volatile because the worker thread writes it while onDestroy and onStartCommand read it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private static Playlist currentPlaylist = null;
	/**
	 * Set only by a cancel intent and not reset for the rest of this instance, so any load or
	 * expand still queued on it reports cancellation.
	 */
	private volatile boolean cancelled = false;
	/**
	 * The most recently created expander and loader, kept so the main thread can cancel them
	 * mid-run.
	 */
	private volatile Playlist.PlaylistExpander expander = null;
	private volatile Playlist.PlaylistLoader loader = null;

	/**
	 * Assigned in onCreate, which runs before any intent reaches onHandleIntent.
	 */
	private LocalBroadcastManager broadcastManager = null;

	public Audio273157_PlaylistManager() {
		super("Audio273157_PlaylistManager");
	}

	/**
	 * Callers pass the result to startService; the explicit zero age overrides the default that
	 * onHandleIntent applies when the extra is absent.
	 */
	static Intent createLoadIntent(Context c, String filename) {
		Intent i = new Intent(I_ACTION_LOAD, null, c, Audio273157_PlaylistManager.class);
		i.putExtra(I_EXTRA_FILENAME, filename);
		i.putExtra(I_EXTRA_MAX_AGE_MILLISECS, 0L); // 0 disables the age check
		return i;
	}

	/**
	 * Opens the file, gives up if the loader was cancelled or failed, applies the optional age
	 * limit against loader.timestamp, then reads. Only a read sets FRESH; the other outcomes
	 * return null with STALE, ERROR_LOADING or NOT_FOUND. Example: limit 86400000 and a save two
	 * days old gives age 172800000, which exceeds the limit, so the result is STALE and null.
	 */
	private Playlist loadPlaylist(String filename, long millisecsSinceLastSave) {
		Playlist p = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// Taken before open, so a slow open does not add to the measured age.
				long now = System.currentTimeMillis();
				loader.open(this, filename);

				// Also catches a cancel from onStartCommand that arrived while open was running.
				boolean loaderCancelled = loader.isCancelled() || loader.hasFailed();

				if (!loaderCancelled) {
					long age = now - loader.timestamp;
					if (millisecsSinceLastSave > 0) {
						// A negative age means the stored timestamp is later than now, and it is
						// treated as stale too.
						if (age < 0 || age > millisecsSinceLastSave) {
							setStatus(PlaylistStatus.STALE);
							return p;
						}
					}
					p = loader.read(this);
					setStatus(PlaylistStatus.FRESH);
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				// A plain cancel leaves the status at LOADING; onHandleIntent then turns it into
				// CANCELLED_LOADING.
				return p; // if cancelled then p is null
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}

	/**
	 * Reads only the persisted value, so it works from any context. It returns UNKNOWN when
	 * nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains(PREFS_PLAYLIST_STATUS)) {
			status = PlaylistStatus.valueOf(sharedPreferences.getString(PREFS_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Lets a caller supply the playlist that a later expand or save will use, without loading it
	 * from a file.
	 */
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	/**
	 * Needs a non-null playlist and a non-empty name. On success it sets SAVED and sends
	 * PLAYLIST_SAVED. Bad input or an IOException sets ERROR_SAVING and sends an error broadcast
	 * carrying the name, which may be null.
	 */
	private void savePlaylist(Playlist p, String fn) {
		boolean saved = false;
		if (p != null && fn != null && !"".equals(fn)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(p);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, fn);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(fn);
				saved = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fn, null);
		}
	}

	/**
	 * Keeps the field and the stored copy in step, so the static queries see each transition.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREFS_PLAYLIST_STATUS, status);
	}

	private void broadcastPlaylistSaved(String fn) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(I_BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(I_BROADCAST_EXTRA_FILENAME, fn);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * commit() writes synchronously on the calling thread, so the status is stored before any
	 * broadcast that follows it.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status name so a receiver can tell which step failed; the filename and
	 * playlist id are added only when given.
	 */
	private void broadcastError(String fn, String expandingId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(I_BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		broadcastIntent.putExtra(I_BROADCAST_EXTRA_STATUS, status.name());
		if (fn != null) {
			broadcastIntent.putExtra(I_BROADCAST_EXTRA_FILENAME, fn);
		}
		if (expandingId != null) {
			broadcastIntent.putExtra(I_BROADCAST_EXTRA_PLAYLIST_ID, expandingId);
		}

		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper cw) {
		return (getStatus(cw) == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts both here and in isSaving, so during expansion both queries return true.
	 */
	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader holds the save and is left untouched; otherwise a pending or
		// running load is marked cancelled. Any pending or running expansion is cancelled either
		// way.
		if (status != PlaylistStatus.SAVING) {
			// cancel playlist loading if necessary
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}

		if (expander != null) {
			// cancel playlist expansion if necessary
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// Load: STALE, NOT_FOUND and read errors end in PLAYLIST_NOT_LOADED, a cancel ends in
			// an error broadcast, and an empty name sets ERROR_LOADING.
			if (I_ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(I_EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(I_EXTRA_MAX_AGE_MILLISECS, 86400000L); // one day
				if (filename != null && !"".equals(filename)) {
					Playlist p = loadPlaylist(filename, maxAgeMillis);
					// Checks all three cancel sources, including an expander left over from an
					// earlier expand on this instance.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (p != null) {
							// AudioService gets the playlist before currentPlaylist is replaced
							// and before receivers hear of it.
							AudioService.onPlaylistLoaded(p);
							if (p != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(I_BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

								currentPlaylist = p;
								broadcastIntent.putExtra(I_BROADCAST_EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(I_BROADCAST_EXTRA_PLAYLIST_ID, p.id);

								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(I_BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// The status here is whatever loadPlaylist set, for example STALE or
							// NOT_FOUND.
							broadcastIntent.putExtra(I_BROADCAST_EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(I_BROADCAST_EXTRA_FILENAME, filename);

							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (I_ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist p = null;
				Playlist expanded = null;
				if (currentPlaylist != null) {
					p = currentPlaylist;
					String playlistId = p.id;
					int filesResId = intent.getIntExtra(I_EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(I_EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(I_EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(I_EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(I_EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// A missing filename is null, and !"".equals(null) is true, so the save flag
					// is still read; savePlaylist then rejects the null name with ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(I_EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, p.id);
					} else if (p != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(p.id, p.name);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// Copies the owner and the three modes so the expanded playlist
								// keeps the source playlist's settings.
								expander.ownerClassName = p.ownerClassName;
								expander.expandMode = p.expandMode;
								expander.shuffleMode = p.shuffleMode;
								expander.repeatMode = p.repeatMode;
								expanded = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Covers an expander cancelled from onDestroy, or a cancel that did not set
					// the service flag. When the flag is set, the cancel was already reported at
					// the top, or nothing more is sent.
					if (!cancelled && expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (expanded != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// Receives the expanded playlist; currentPlaylist is
							// replaced just after.
							AudioService.onPlaylistExpanded(expanded);
							if (expanded != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(I_BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = expanded;
								broadcastIntent.putExtra(I_BROADCAST_EXTRA_PLAYLIST_ID, expanded.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
							// Saves under the filename from the same intent, only after the
							// expanded broadcast has gone out.
							if (saveAfterExpanding) {
								savePlaylist(expanded, filename);
							}
						} else if (!cancelled) {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					// No current playlist exists, so the error carries no id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (I_ACTION_SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds; savePlaylist sets SAVING again and reports
				// the result.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(I_EXTRA_FILENAME));
			} else if (I_ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, before it is queued for the worker, so a
		// cancel can reach a load or expand that is still running. The cancel intent is then
		// queued as usual and ignored by onHandleIntent.
		if (intent != null && I_ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;

			// cancel playlist loading
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			// cancel playlist expansion
			if (expander != null) {
				expander.cancel();
			}
			// Asks the system to stop the service, which leads to onDestroy and its own cancel
			// checks.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
