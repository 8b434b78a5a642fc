/*
 * Loads, saves and expands playlists one request at a time on the IntentService worker thread,
 * persists each step's status in private SharedPreferences and reports outcomes through
 * LocalBroadcastManager. onHandleIntent dispatches LOAD, SAVE and EXPAND intents, while CANCEL is
 * acted on in onStartCommand on the main thread by marking the shared volatile loader and expander
 * cancelled. The static current playlist holds the last loaded or expanded playlist, and SAVE and
 * EXPAND read it, so one of those must have succeeded first. Other components poll the persisted
 * status through the static readers without binding to the service.
 */
package com.VelviFen;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio168289_PlaylistManager extends IntentService
{
	
	/**
	 * Written on the worker thread and cancelled from onStartCommand or onDestroy on the main
	 * thread, hence volatile.
	 */
	private		volatile Playlist.PlaylistLoader playlistFile;
	private		volatile Playlist.PlaylistExpander expander;
	
	/**
	 * In-memory copy of the last status; setStatus keeps it equal to the persisted value, and
	 * broadcasts read it.
	 */
	private		volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private		android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives each service instance for as long as the process runs.
	 */
	private		static Playlist currentPlaylist;
	/**
	 * Set only by a CANCEL intent; onHandleIntent checks it after a load and before an expansion.
	 */
	private		volatile boolean cancelled;

	public Audio168289_PlaylistManager()
	{
		super("Audio168289_PlaylistManager");
	}

	/**
	 * Passing 0 explicitly turns off the age check in loadPlaylist, instead of the one-day default
	 * used when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent("com.VelviFen.Audio168289" + ".PlaylistManager.action.LOAD",
				null, context, Audio168289_PlaylistManager.class);
		intent.putExtra("com.VelviFen.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.VelviFen.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns null unless the file opened, was neither cancelled nor failed, and is young enough.
	 * With a max age of 86400000 ms, a file written 2 hours ago gives a diff of 7200000, so it is
	 * read (FRESH). One written 2 days ago, or with a future timestamp (negative diff), gives
	 * STALE and null.
	 */
	private Playlist loadPlaylist(String playlistFileName, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		
		playlistFile = new Playlist.PlaylistLoader();
		
		if (playlistFile != null)
		{
			try
			{
				// Taken before open, so time spent opening does not add to the file's age.
				long now = System.currentTimeMillis();
				playlistFile.open(this, playlistFileName);
				
				// A cancel without failure sets no status, leaving LOADING; the caller's cancel
				// check handles it.
				if ( ! playlistFile.isCancelled() && ! playlistFile.hasFailed())
				{
					long diff = now - playlistFile.timestamp;
					
					if (maxAgeMillisecs <= 0 || (diff >= 0 && diff <= maxAgeMillisecs))
					{
						playlist = playlistFile.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (playlistFile.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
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
		
		return playlist;
	}
	
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus stat = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.VelviFen.Audio168289.PlaylistManager", MODE_PRIVATE);
		
		if (prefs != null)
		{
			if (prefs.contains("STATUS"))
			{
				// valueOf throws IllegalArgumentException for a stored name that matches no
				// constant, so renaming a constant breaks previously stored values.
				stat = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return stat;
	}
	
	public static String getActionPrefix()
	{
		return "com.VelviFen.Audio168289" + ".PlaylistManager.";
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(ContextWrapper contextWrapper)
	{
		PlaylistStatus stat = readStatus(contextWrapper);
		// EXPANDING counts as both loading here and busy in isBusy.
		return stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING;
	}
	
	static boolean isBusy(ContextWrapper contextWrapper)
	{
		PlaylistStatus stat = readStatus(contextWrapper);
		return stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Sets SAVING itself because it also runs after an expansion, not only from the SAVE action.
	 * Invalid arguments report ERROR_SAVING without touching any file.
	 */
	private void savePlaylist(Playlist playlist, String playlistFileName)
	{
		if (playlist == null || playlistFileName == null || "".equals(playlistFileName))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFileName, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			
			playlistFile = new Playlist.PlaylistLoader(playlist);
			
			if (playlistFile != null)
			{
				try
				{
					playlistFile.save(this, playlistFileName);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(playlistFileName);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(playlistFileName, null);
				}
			}
		}
	}
	
	private void setStatus(PlaylistStatus stat)
	{
		// commit writes synchronously, so readStatus elsewhere sees the new value once this
		// returns.
		status = stat;
		saveStatus("STATUS", stat);
	}
	
	private void saveStatus(String key, PlaylistStatus stat)
	{
		SharedPreferences prefs = getSharedPreferences("com.VelviFen.Audio168289.PlaylistManager", MODE_PRIVATE);
		
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null)
			{
				editor.putString(key, stat.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Receivers tell failures apart by the STATUS extra; filename and id are added only when
	 * non-null, and expansion errors pass just the id.
	 */
	private void broadcastError(String playlistFileName, String playlistId)
	{
	    Intent intent = new Intent();
	    intent.setAction(getActionPrefix() + "broadcast.ERROR");
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra("com.VelviFen.PlaylistManager.extra.STATUS", status.name());
	    
	    if (playlistFileName != null)
	    {
			intent.putExtra("com.VelviFen.PlaylistManager.extra.FILENAME", playlistFileName);
		}
	    
	    if (playlistId != null)
	    {
	    	intent.putExtra("com.VelviFen.PlaylistManager.extra.PLAYLIST_ID", playlistId);
	    }
	    
	    broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistSaved(String playlistFileName)
	{
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra("com.VelviFen.PlaylistManager" + ".extra.FILENAME", playlistFileName);
	    broadcastManager.sendBroadcast(intent);
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A running write is left to finish rather than being cut off, while an expansion is
		// cancelled in any state.
		if (status != PlaylistStatus.SAVING)
		{
			if (playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending()))
			{
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if (expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			// Handled here because onHandleIntent processes queued intents one by one, so a CANCEL
			// queued behind a long LOAD would only arrive after it. The intent still goes to super
			// and is queued, where its branch does nothing.
			if ((getActionPrefix() + "action.CANCEL").equals(intent.getAction()))
			{
				cancelled = true;
				
				if (playlistFile != null)
				{
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (expander != null)
				{
					expander.cancel();
				}
				
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns, IntentService
	 * stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if ((getActionPrefix() + "action.LOAD").equals(action))
			{
				// Persisted before reading the extras, so pollers see LOADING at once.
				setStatus(PlaylistStatus.LOADING);
				final String playlistFileName = intent.getStringExtra("com.VelviFen.PlaylistManager" + ".extra.FILENAME");
				// The default is one day, 86400000 ms.
				final long maxAgeMillisecs = intent.getLongExtra("com.VelviFen.PlaylistManager" + ".extra.MAX_AGE_MILLISECS", 1 * 24 * 60 * 60 * 1000L);
				
				if (playlistFileName == null || "".equals(playlistFileName))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFileName, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(playlistFileName, maxAgeMillisecs);
					
					// Checked before the result, so a cancelled load reports CANCELLED_LOADING
					// even if a playlist was read.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFileName, null);
					}
					else if (playlist != null)
					{
						// AudioService is told before the playlist becomes current and the
						// broadcast goes out.
						AudioService.onPlaylistLoaded(playlist);
						if (playlist != null)
						{
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							loadedIntent.putExtra("com.VelviFen.PlaylistManager.extra.FILENAME", playlistFileName);
							loadedIntent.putExtra("com.VelviFen.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(loadedIntent);
						}
					}
					else
					{
						// STATUS here is STALE, NOT_FOUND or ERROR_LOADING. It stays LOADING if
						// the loader reported cancel without throwing.
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra("com.VelviFen.PlaylistManager.extra.STATUS", status.name());
						notLoadedIntent.putExtra("com.VelviFen.PlaylistManager.extra.FILENAME", playlistFileName);
						broadcastManager.sendBroadcast(notLoadedIntent);
					}
				}
			}
			else if ((getActionPrefix() + "action.SAVE").equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever is current; if nothing has been loaded or expanded, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.VelviFen.PlaylistManager" + ".extra.FILENAME"));
			}
			else if ((getActionPrefix() + "action.EXPAND").equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist source = getCurrentPlaylist();
				String sourceId = null;
				
				if (source != null)
				{
					sourceId = source.id;
					// Each id defaults to 0, which is not a valid resource, so getStringArray
					// would throw; callers must supply all four.
					int filesResId = intent.getIntExtra("com.VelviFen.PlaylistManager." + "extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.VelviFen.PlaylistManager." + "extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.VelviFen.PlaylistManager." + "extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.VelviFen.PlaylistManager." + "extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.VelviFen.PlaylistManager." + "extra.FILENAME");
					// An empty filename disables saving, but a null one passes this test and
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = ! "".equals(filename) && intent.getBooleanExtra("com.VelviFen.PlaylistManager" + ".extra.SAVE_AFTER_EXPANDING", false);
					Playlist result = null;
	
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						return;
					}
					else if (source != null)
					{
						Resources res = getResources();
						
						if (res != null)
						{
							// Kept in the field so CANCEL or onDestroy can cancel it during
							// expand.
							expander = new Playlist.PlaylistExpander(source.id, source.name);
							
							if (expander != null)
							{
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
		
								// The expanded playlist keeps the source's owner and playback
								// modes.
								expander.ownerClassName = source.ownerClassName;
								expander.expandMode = source.expandMode;
								expander.shuffleMode = source.shuffleMode;
								expander.repeatMode = source.repeatMode;
								
								result = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// Checked before the result, because a cancelled expansion may still have
					// built one.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourceId);
					}
					else if (result != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(result);
	
						if (result != null)
						{
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(result);
							expandedIntent.putExtra("com.VelviFen.PlaylistManager.extra.PLAYLIST_ID", result.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}
						
						if (saveAfterExpanding)
						{
							// Replaces EXPANDED with SAVING and then SAVED or ERROR_SAVING, and
							// sends its own broadcast.
							savePlaylist(result, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourceId);
					}
				}
				else
				{
					// With no current playlist, the id sent is null.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, sourceId);
				}
			}
			else if ((getActionPrefix() + "action.CANCEL").equals(action))
			{
			}
		}
	}
}
