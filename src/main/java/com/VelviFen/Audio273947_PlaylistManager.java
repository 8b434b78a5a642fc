/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It reports each outcome through local broadcasts that carry the filename, playlist id or status
 * name. A load reads a file into the static currentPlaylist, an expand rebuilds currentPlaylist
 * from four string-array resources and can save it, and a save writes currentPlaylist to a file.
 * Each status change goes both into a field and into private shared preferences, so other
 * components can query it through the static read helpers. Cancel intents are caught in
 * onStartCommand on the main thread, which flags the work and stops the service.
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
 * An {@link IntentService} subclass for handling asynchronous requests in a service on a separate handler thread.
 */
public class Audio273947_PlaylistManager extends IntentService
{

	// prefix of the action, broadcast and preference names
	public static String getActionPrefix()
	{
		return "com.VelviFen.Audio273947.PlaylistManager.";
	}

	/**
	 * Set on the main thread by a cancel intent and read on the worker thread, hence volatile; it
	 * is checked after a load and before an expand starts.
	 */
	private volatile boolean cancelled;

	/**
	 * Assigned in onCreate, which runs before any intent is handled, so every broadcast helper can
	 * use it.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Requests this service accepts; the constants below whose names contain broadcast name the
	 * local broadcasts it sends back.
	 */
	static final String LOAD_ACTION = getActionPrefix() + "action.LOAD";
	static final String EXPAND_ACTION = getActionPrefix() + "action.EXPAND";
	static final String SAVE_ACTION = getActionPrefix() + "action.SAVE";
	private static final String CANCEL_ACTION = getActionPrefix() + "action.CANCEL";

	static final String PLAYLIST_SAVED_ACTION = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String ERROR_ACTION = getActionPrefix() + "broadcast.ERROR";
	private static final String PLAYLIST_LOADED_ACTION = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED_ACTION = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXPANDED_ACTION = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

	// play list file extra intent constants
	private static final String FILENAME_EXTRA = "com.VelviFen.PlaylistManager.extra.FILENAME";
	private static final String MAX_AGE_MILLISECS_EXTRA = "com.VelviFen.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String SAVE_AFTER_EXPANDING_EXTRA = "com.VelviFen.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String FILES_RES_ID_EXTRA = "com.VelviFen.PlaylistManager.extra.FILES_RES_ID";
	private static final String TITLES_RES_ID_EXTRA = "com.VelviFen.PlaylistManager.extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID_EXTRA = "com.VelviFen.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID_EXTRA = "com.VelviFen.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	// play list extra intent constants
	static final String PLAYLIST_ID_EXTRA = "com.VelviFen.PlaylistManager.extra.PLAYLIST_ID";
	static final String PLAYLIST_STATUS_EXTRA = "com.VelviFen.PlaylistManager.extra.STATUS";

	/**
	 * Last status set by this instance; the error and not-loaded broadcasts copy its name, so it
	 * must be set before they are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Loader of the current load or save, kept in a field so onStartCommand and onDestroy can mark
	 * it cancelled from the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;

	/**
	 * Static so the loaded or expanded playlist outlives the service instance, which stops once
	 * its queue is empty; expand and save both start from it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Expander of the current expand request, kept so a cancel intent or onDestroy can stop it.
	 */
	private volatile Playlist.PlaylistExpander playlistBuilder;

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist)
	{
		Audio273947_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * A max age of 0 turns the age check in loadPlaylist off, so this intent reads the file
	 * however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent loadIntent = new Intent(LOAD_ACTION, null, context, Audio273947_PlaylistManager.class);

		loadIntent.putExtra(FILENAME_EXTRA, filename);
		loadIntent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);

		return loadIntent;
	}

	/**
	 * Returns a playlist only when the file opens and is fresh enough; otherwise it returns null
	 * and leaves the reason in status as STALE, NOT_FOUND or ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
	{
		Playlist loadedPlaylist = null;

		playlistFile = new Playlist.PlaylistLoader();

		if (playlistFile != null)
		{
			try
			{
				long now = System.currentTimeMillis();

				this.playlistFile.open(this, filename);

				// Sets ERROR_LOADING and returns; the caller reports a cancel as CANCELLED_LOADING
				// and decides what to broadcast.
				if (playlistFile.isCancelled() || playlistFile.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}

				// The loader's timestamp is compared with the time taken before open. For example,
				// now 10000 and timestamp 4000 give an age of 6000, and with a max age of 5000 the
				// result is STALE and nothing is read.
				long ageMilliseconds = now - this.playlistFile.timestamp;

				// A max age of zero or less accepts any age; otherwise a negative age, from a
				// timestamp later than now, also counts as stale.
				if (maxAgeMilliseconds <= 0 || ageMilliseconds >= 0 && ageMilliseconds <= maxAgeMilliseconds)
				{
					loadedPlaylist = this.playlistFile.read(this);

					setStatus(PlaylistStatus.FRESH);
				}
				else
				{
					setStatus(PlaylistStatus.STALE);
				}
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
		}

		return loadedPlaylist;
	}

	/**
	 * A null playlist or a missing or empty filename gives ERROR_SAVING without touching a file;
	 * success broadcasts PLAYLIST_SAVED with the filename.
	 */
	private void savePlaylist(Playlist playlistToSave, String filename)
	{
		if (playlistToSave == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// Replaces the loader field, so a cancel arriving during the save reaches the saving
		// loader, while onDestroy leaves it alone as long as status is SAVING.
		this.playlistFile = new Playlist.PlaylistLoader(playlistToSave);

		if (this.playlistFile == null)
		{
			return;
		}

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

	/**
	 * Yields "com.VelviFen.Audio273947.PlaylistManager", without the trailing dot.
	 */
	private static final String PLAYLIST_SHARED_PREFERENCES = getActionPrefix().substring(0, getActionPrefix().length() - 1);
	private static final String PLAYLIST_STATUS = "STATUS";

	/**
	 * Returns UNKNOWN when nothing has been stored yet; otherwise the stored enum name is turned
	 * back into its constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences = context.getSharedPreferences(PLAYLIST_SHARED_PREFERENCES, Context.MODE_PRIVATE);

		if (preferences != null && preferences.contains(PLAYLIST_STATUS))
		{
			status = PlaylistStatus.valueOf(preferences.getString(PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * These helpers read the persisted status rather than the field, so any component with a
	 * context can call them without this service instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);

		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);

		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);

		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * The field and the stored copy change together; commit writes synchronously, so readers see
	 * the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;

		saveStatus(PLAYLIST_STATUS, status);
	}

	private void saveStatus(String name, PlaylistStatus status)
	{
		SharedPreferences preferences = getSharedPreferences(PLAYLIST_SHARED_PREFERENCES, Context.MODE_PRIVATE);

		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null)
			{
				editor.putString(name, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status name tells the receiver which failure or cancel happened; filename and id are
	 * added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();

		broadcastIntent.setAction(ERROR_ACTION);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(PLAYLIST_STATUS_EXTRA, status.name());

		if (filename != null)
		{
			broadcastIntent.putExtra(FILENAME_EXTRA, filename);
		}

		if (playlistId != null)
		{
			broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		}

		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent broadcastIntent = new Intent();

		broadcastIntent.setAction(PLAYLIST_SAVED_ACTION);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(FILENAME_EXTRA, filename);

		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * creates an instance of {@link Audio273947_PlaylistManager}
	 */
	public Audio273947_PlaylistManager()
	{
		super("Audio273947_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();

			if (LOAD_ACTION.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(FILENAME_EXTRA);

				// When the extra is absent the limit is 86,400,000 ms; createLoadIntent always
				// supplies 0 instead.
				long maxAgeMilliseconds = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, 24 * 60 * 60 * 1000L); // 24
																												// hours

				if (filename != null && !"".equals(filename))
				{
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliseconds);

					// Cancellation is tested before the result, so a cancel reports
					// CANCELLED_LOADING even if a playlist was read, and it replaces the
					// ERROR_LOADING set inside loadPlaylist.
					if (this.cancelled
							|| (this.playlistFile != null && this.playlistFile.isCancelled() || (this.playlistBuilder != null && this.playlistBuilder.isCancelled())))
					{
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (loadedPlaylist != null)
					{
						// AudioService is told before currentPlaylist is replaced and before the
						// loaded broadcast goes out.
						AudioService.onPlaylistLoaded(loadedPlaylist);
						if (loadedPlaylist != null)
						{
							Intent broadcastIntent = new Intent();

							broadcastIntent.setAction(PLAYLIST_LOADED_ACTION);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							currentPlaylist = loadedPlaylist;

							broadcastIntent.putExtra(FILENAME_EXTRA, filename);
							broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, loadedPlaylist.id);

							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						// Covers STALE, NOT_FOUND and ERROR_LOADING; the status name in the extra
						// tells receivers which one.
						Intent broadcastIntent = new Intent();

						broadcastIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(PLAYLIST_STATUS_EXTRA, this.status.name());
						broadcastIntent.putExtra(FILENAME_EXTRA, filename);

						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (EXPAND_ACTION.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// expand play list
				Playlist loadedPlaylist = null;
				Playlist expandedPlaylist = null;

				// Expansion starts from whatever the last load or expand left here; with nothing
				// loaded the request ends as ERROR_EXPANDING with an error broadcast carrying no
				// id.
				loadedPlaylist = currentPlaylist;

				if (loadedPlaylist != null)
				{
					String loadedPlaylistId = loadedPlaylist.id;

					int filesResId = 0;
					int titlesResId = 0;
					int descriptionsResId = 0;
					int trackTypesResId = 0;
					String filename = null;
					boolean savePlaylist = false;

					// The four resource ids name string arrays that are passed together to expand
					// as files, titles, descriptions and track types.
					filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);

					titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);

					descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);

					trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);

					filename = intent.getStringExtra(FILENAME_EXTRA);

					// Saving needs both the flag and a filename other than the empty string.
					savePlaylist = !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);

					Resources resources = null;

					// A cancel that arrived before expansion stops the request here, before
					// anything is built.
					if (this.cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						return;
					}
					else if (loadedPlaylist != null && (resources = getResources()) != null)
					{
						playlistBuilder = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);

						if (playlistBuilder != null)
						{
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);

							// The expanded playlist keeps the owner class and the expand, shuffle
							// and repeat modes of the playlist it comes from.
							this.playlistBuilder.ownerClassName = loadedPlaylist.ownerClassName;
							this.playlistBuilder.expandMode = loadedPlaylist.expandMode;
							this.playlistBuilder.shuffleMode = loadedPlaylist.shuffleMode;
							this.playlistBuilder.repeatMode = loadedPlaylist.repeatMode;

							expandedPlaylist = this.playlistBuilder.expand(files, titles, descriptions, trackTypes).build();
						}
					}

					// Checked after expand returns, so a cancel during expansion reports
					// CANCELLED_EXPANDING and the result is dropped.
					if (playlistBuilder != null && playlistBuilder.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylistId);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						// Receives the expanded playlist, before currentPlaylist is replaced by
						// it.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null)
						{
							Intent broadcastIntent = new Intent();

							broadcastIntent.setAction(PLAYLIST_EXPANDED_ACTION);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							currentPlaylist = expandedPlaylist;

							broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, expandedPlaylist.id);

							broadcastManager.sendBroadcast(broadcastIntent);
						}

						// savePlaylist then moves the status on from EXPANDED to SAVING and then
						// to SAVED or ERROR_SAVING, each with its own broadcast.
						if (savePlaylist)
						{
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, loadedPlaylistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (SAVE_ACTION.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME_EXTRA));
			}
			else if (CANCEL_ACTION.equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches work already
	 * running; the cancel intent is still queued by the superclass, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{

		if (intent != null)
		{
			String action = intent.getAction();

			if (CANCEL_ACTION.equals(action))
			{
				this.cancelled = true;

				if (this.playlistFile != null)
				{
					this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (this.playlistBuilder != null)
				{
					this.playlistBuilder.cancel();
				}

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{
		// While saving, the loader is left alone so destroying the service does not cancel a save
		// in progress; a running or pending load is marked cancelled.
		if (status != PlaylistStatus.SAVING && playlistFile != null && (this.playlistFile.isRunning() || this.playlistFile.isPending()))
		{
			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (playlistBuilder != null && (this.playlistBuilder.isRunning() || this.playlistBuilder.isPending()))
		{
			playlistBuilder.cancel();
		}

		super.onDestroy();
	}
}
