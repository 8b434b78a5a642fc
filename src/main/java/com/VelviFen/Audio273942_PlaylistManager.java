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

// Loads, expands and saves playlists as services in the background.
// Sends broadcasts indicating the status of the loading, expanding or saving.
public class Audio273942_PlaylistManager extends IntentService
{
	
	// Current status of this service.  Also persisted in the SharedPreferences, see getStatus().
	// Volatile because this is written by the IntentService and read from other threads.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// Current PlaylistLoader object.  Volatile because onDestroy() needs to cancel it.
	private volatile Playlist.PlaylistLoader loader;
	
	// Current PlaylistExpander object.  Volatile because onDestroy() needs to cancel it.
	private volatile Playlist.PlaylistExpander expander;
	
	// Set by onStartCommand() upon receiving a CANCEL intent.
	private volatile boolean cancelRequested;
	
	// sends broadcasts
	private LocalBroadcastManager broadcastManager;
	
	// The Playlist most recently loaded or expanded by this service.
	private static Playlist currentPlaylist;
	
	/**
	 * IntentService runs every request on one worker thread in arrival order, so load, expand and
	 * save requests never overlap each other.
	 */
	public Audio273942_PlaylistManager()
	{
		// set the name of this service for debug output
		super("Audio273942_PlaylistManager");
	}


	// Intent action identifiers
	
	
	// Identifies an Intent as a request to load a playlist
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	
	
	// Identifies an Intent as a request to expand a playlist
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	
	
	// The file name extra on an Intent
	private static final String COM_MANELEVECHI_PLAYLISTMANAGER_EXTRA_FILENAME = 
		"com.VelviFen.PlaylistManager.extra.FILENAME";
	
	
	// Maximum age of the playlist file that may still be loaded.
	// Used as an extra for the ACTION_LOAD intent.
	private static final String EXTRA_MAX_AGE_MILLISECS = 
		"com.VelviFen.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	
	// Identifies an Intent as a request to save a playlist
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	
	
	// Identifies an Intent as a request to cancel loading and expanding
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	
	
	// Array resource containing the file names to download.
	// Used as Extra for an ACTION_EXPAND request.
    private final static String EXTRA_FILES_RES_ID = 
    		"com.VelviFen.PlaylistManager.extra.FILES_RES_ID";
    
    
	// Array resource containing the titles of the files to download.
	// Used as Extra for an ACTION_EXPAND request.
    private final static String EXTRA_TITLES_RES_ID = 
    		"com.VelviFen.PlaylistManager.extra.TITLES_RES_ID";
    
    
	// Array resource containing the descriptions of the files to download.
	// Used as Extra for an ACTION_EXPAND request.
    private final static String EXTRA_DESCRIPTIONS_RES_ID = 
    		"com.VelviFen.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    
    
	// Array resource containing the track types of the files to download.
	// Used as Extra for an ACTION_EXPAND request.
    private final static String EXTRA_TRACK_TYPES_RES_ID = 
    		"com.VelviFen.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	
	// Boolean extra that indicates whether the expanded playlist should immediately be saved.
	// Used as Extra for an ACTION_EXPAND request.
    private final static String EXTRA_SAVE_AFTER_EXPANDING = 
    		"com.VelviFen.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
		
	
    
    // Extras on broadcast intents
    
	// Indicates the status of the service at the time of sending a notification
	private static final String COM_MANELEVECHI_PLAYLISTMANAGER_EXTRA_STATUS = 
		"com.VelviFen.PlaylistManager.extra.STATUS";
	
	
	// Playlist ID.  Identifies the playlist this notification is about.
	private static final String EXTRA_PLAYLIST_ID = 
		"com.VelviFen.PlaylistManager.extra.PLAYLIST_ID";
	
	
	// Broadcast when the playlist has been loaded
	private static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	
	
	// Broadcast when the playlist has not been loaded
	private static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	
	
	// Broadcast when the playlist has been expanded
	private static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	
	
	// Broadcast when the playlist has been saved
	private static final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	
	
	// Broadcast when an error occurred
	private static final String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";
	
	
	
	// Creates an Intent that requests this service to load the given playlist file.
	static Intent createLoadIntent(Context context, String playlistFileName)
	{
		// Explicit component, so only this service receives the request.
		Intent intent = new Intent(ACTION_LOAD, 
				null/*data*/, 
				context,
				Audio273942_PlaylistManager.class);
		intent.putExtra(COM_MANELEVECHI_PLAYLISTMANAGER_EXTRA_FILENAME, playlistFileName);
		
		// a zero max age disables the check for a stale playlist file
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		
		return intent;
	}


	@Override
	public void onCreate() 
	{
		super.onCreate();
		
		// Set once here. onCreate() always runs before the worker thread handles an intent, so
		// every broadcast below can use this field.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Runs when the queue is done or after stopSelf() from a CANCEL request. A loader is left
	 * alone while the status is SAVING. A started or running expander is always cancelled.
	 */
	@Override
	public void onDestroy() 
	{
		// do not cancel the loader in the middle of saving
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null)
			{
				if (loader.isPending() || loader.isRunning())
				{
					// The loader is cancelled by setting its mode rather than by a method, the
					// same way as in onStartCommand().
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null)
		{
			if (expander.isPending() || expander.isRunning())
			{
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	

	/**
	 * Runs on the worker thread. Each branch sets its starting status first, so getStatus()
	 * callers see the service as busy before any file or resource is touched. A null intent or an
	 * unknown action does nothing.
	 */
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		String action;
		if (intent != null)
		{
			action = intent.getAction();	
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING); // set loading status from within this thread
				
				String playlistFileName = intent.getStringExtra(COM_MANELEVECHI_PLAYLISTMANAGER_EXTRA_FILENAME);
				
				// The 86400000 ms (24 h) default applies only when the extra is absent.
				// createLoadIntent() always puts 0, which turns the age check off.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
				
				// A null or empty file name fails at once. With a null name, the error broadcast
				// carries no file name extra.
				if (playlistFileName == null || "".equals(playlistFileName))
				{
					setStatus(PlaylistStatus.ERROR_LOADING); 
					broadcastError(playlistFileName, null);
					return;
				}
				
				Playlist p = loadPlaylist(playlistFileName, maxAge);
				
				// Checked after loadPlaylist() returns, so a CANCEL that arrived during the load
				// takes priority over its result, even if a playlist was read.
				if (cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING); 
					broadcastError(playlistFileName, null);
					return;
				}
				
				if (p != null)
				{
					AudioService.onPlaylistLoaded(p);
					if (p != null)
					{
						// new intent
						Intent intentBroadcast = new Intent();
						// broadcast an action indicating that the playlist has been loaded
						intentBroadcast.setAction(ACTION_PLAYLIST_LOADED);
						intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before the PLAYLIST_LOADED intent is handed on. Later EXPAND and
						// SAVE requests take their playlist from this field.
						currentPlaylist = p;
						intentBroadcast.putExtra(COM_MANELEVECHI_PLAYLISTMANAGER_EXTRA_FILENAME, playlistFileName);
						intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, p.id);
						broadcastManager.sendBroadcast(intentBroadcast);
					}
				}
				else // playlist not loaded: stale, not found or failed
				{	
					// new intent
					Intent intentBroadcast = new Intent();
					// broadcast an action indicating that the playlist has not been loaded
					intentBroadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
					intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Receivers tell the reason apart by this extra: STALE, NOT_FOUND,
					// ERROR_LOADING, or LOADING when the loader reported cancellation after
					// open().
					intentBroadcast.putExtra(COM_MANELEVECHI_PLAYLISTMANAGER_EXTRA_STATUS, status.name());
					intentBroadcast.putExtra(COM_MANELEVECHI_PLAYLISTMANAGER_EXTRA_FILENAME, playlistFileName);
					broadcastManager.sendBroadcast(intentBroadcast);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING); // set expanding status from within this thread
				// Expanding uses the playlist left by the last load, the last expand or
				// setCurrentPlaylist(). Without one, the request fails with ERROR_EXPANDING.
				Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistIdForBroadcast = sourcePlaylist.id; // id of the playlist being expanded
				
				// read extras required for expanding the playlist
				int filesArrayRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				// Each of these four falls back to resource id 0 when absent, and getStringArray()
				// below throws Resources.NotFoundException for id 0.
				int titlesArrayRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsArrayRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesArrayRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				
				// read extras optionally indicating where to save the playlist to file after expanding
				String playlistFileName = intent.getStringExtra(COM_MANELEVECHI_PLAYLISTMANAGER_EXTRA_FILENAME);
				// A null file name still passes the empty check. savePlaylist() then reports
				// ERROR_SAVING for it.
				boolean saveIt = (!"".equals(playlistFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				
				// the expanded playlist, or null if cancelled or an error occurred while expanding
				Playlist p = null;
				
				if (cancelRequested) // cancelled before expanding started
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING); 
					broadcastError(null, sourcePlaylist.id);
					return;
				}
				else if (sourcePlaylist != null)
				{
					Resources resources = getResources();
					if (resources != null)
					{
		
						// A new expander for each request, kept in the field so that onDestroy()
						// and onStartCommand() cancel the one currently working.
						expander = new Playlist.PlaylistExpander(
								sourcePlaylist.id, 
								sourcePlaylist.name);
						if (expander != null)
						{	
							// read arrays out of resources
				            String[] files = resources.getStringArray(filesArrayRes);
				            String[] titles = resources.getStringArray(titlesArrayRes);
				            String[] descriptions = resources.getStringArray(descriptionsArrayRes);
				            String[] trackTypes = resources.getStringArray(trackTypesArrayRes);
				            
				            // copy properties to expander from source playlist
				            expander.ownerClassName = sourcePlaylist.ownerClassName;
				            expander.expandMode = sourcePlaylist.expandMode;
				            expander.shuffleMode = sourcePlaylist.shuffleMode;
				            expander.repeatMode = sourcePlaylist.repeatMode;
				            
				            // expand the playlist and wait for the result
			            	p = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// Checked before the result, so a CANCEL during expand() reports
				// CANCELLED_EXPANDING even if a playlist came back.
				if (expander != null && expander.isCancelled()) // cancelled while expanding
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING); 
					broadcastError(null, playlistIdForBroadcast);
					return;
				}

				if (p != null) // successful and completed
				{
					setStatus(PlaylistStatus.EXPANDED); 
					
					AudioService.onPlaylistExpanded(p);
					
					if (p != null)
					{
						// new intent
						Intent intentBroadcast = new Intent();
						// broadcast an action indicating that the playlist has been expanded
						intentBroadcast.setAction(ACTION_PLAYLIST_EXPANDED);
						intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// current playlist was expanded: update its variable
						currentPlaylist = p;
						intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, p.id);
						broadcastManager.sendBroadcast(intentBroadcast);
					}
	
					// save to disk if requested
					if (saveIt)
					{
						// Runs after the EXPANDED broadcast. savePlaylist() moves the status on to
						// SAVING, then to SAVED or ERROR_SAVING.
						savePlaylist(p, playlistFileName);
					}
				}
				else // playlist not expanded due to an error
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistIdForBroadcast);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING); // set saving status from within this thread
				Playlist p = currentPlaylist;
				String playlistFileName = intent.getStringExtra(COM_MANELEVECHI_PLAYLISTMANAGER_EXTRA_FILENAME);
				// With no current playlist or no file name, this ends in ERROR_SAVING.
				savePlaylist(p, playlistFileName);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// handled in onStartCommand()
			}
		}
	}


	/**
	 * Runs on the main thread for every start request. CANCEL is still passed to super and queued,
	 * and onHandleIntent() ignores it when it arrives. stopSelf() without an id stops the service
	 * even while requests are still queued.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		// cancel the current work as soon as the request arrives, not when it is dequeued
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			// Volatile, because the worker thread reads it after load or expand returns.
			cancelRequested = true;
			if (loader != null)
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null)
			{
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	
	// sets the PlaylistManager status 
	// using a SharedPreference that can persist and be queried outside this thread
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		storeStatus("STATUS", status);
	}
	
	
	// Returns the PlaylistManager status stored in the SharedPreferences,
	// or UNKNOWN if none is stored.
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// get a SharedPreferences object
		SharedPreferences sharedPreferences = context.getSharedPreferences("com.VelviFen.Audio273942.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			if (sharedPreferences.contains("STATUS"))
			{
				// valueOf() throws IllegalArgumentException if the stored name is no longer a
				// PlaylistStatus constant.
				status =
						PlaylistStatus.valueOf(
						sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	
	private void storeStatus(String key, PlaylistStatus value)
	{
		// get a SharedPreferences object
		SharedPreferences sharedPreferences = getSharedPreferences("com.VelviFen.Audio273942.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
			if (sharedPreferencesEditor != null)
			{
				sharedPreferencesEditor.putString(key, value.name());
				// commit() writes synchronously on the calling thread, so a getStatus() that
				// follows sees the new value.
				sharedPreferencesEditor.commit();
			}
		}
	}


	/**
	 * Sends ACTION_ERROR with the current status name. The file name and playlist id extras are
	 * added only when non-null, so receivers must allow for either to be absent.
	 */
	private void broadcastError(String response, String playlistId)
	{
		// new intent
		Intent intentBroadcast = new Intent();
		// broadcast an action indicating that an error occurred
		intentBroadcast.setAction(ACTION_ERROR);
		intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
				
		intentBroadcast.putExtra(COM_MANELEVECHI_PLAYLISTMANAGER_EXTRA_STATUS, status.name());
		if (response != null)
		{
			intentBroadcast.putExtra(COM_MANELEVECHI_PLAYLISTMANAGER_EXTRA_FILENAME, response);
		}
		if (playlistId != null)
		{
			intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intentBroadcast);
	}


	// Loads the playlist from the given file and sets the status.
	// Returns null if the file is not found, cannot be read, is older than maxAge
	// (when maxAge is positive), or if loading was cancelled or failed.
	private Playlist loadPlaylist(String playlistFileName, long maxAge)
	{
		Playlist p = null;
		
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null)
		{
			try 
			{
				// Taken before open(), so the age is measured from before the file was opened.
				long now = System.currentTimeMillis(); 
				loader.open(this, playlistFileName);
				
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					// Example: with maxAge 86400000, a timestamp 90000000 ms old gives STALE. A
					// negative age, meaning a timestamp in the future, is also STALE.
					long age = now - loader.timestamp; 
							// age in milliseconds
					if (maxAge > 0 && (age < 0 || age > maxAge))
					{
						// outdated
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						p = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} 
			catch (FileNotFoundException e) 
			{
				// FileNotFoundException is a subclass of IOException, so this catch must stay
				// first.
				setStatus(PlaylistStatus.NOT_FOUND);
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}


	
	
	// Saves the playlist to the given file.
	// When the new status is a result of an error, it is published via ACTION_ERROR.
	// Otherwise, it is broadcast via ACTION_PLAYLIST_SAVED.
	private void savePlaylist(Playlist playlist, String outputFileName) 
	{
		if (playlist == null || outputFileName == null || "".equals(outputFileName))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(outputFileName, null);
			return;
		}
		
		try 
		{
			setStatus(PlaylistStatus.SAVING);
			
			// Replaces the loader field. While the status is SAVING, onDestroy() leaves this
			// loader alone.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				loader.save(this, outputFileName);
			}
			else
			{
				return;
			}
			
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(outputFileName);
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(outputFileName, null);
		}
	}
	
	
	private void broadcastSaved(String outputFileName)
	{
		// new intent
		Intent intentReturnSaveStatus = new Intent();
		// broadcast an action indicating that the playlist has been saved to disk
		intentReturnSaveStatus.setAction(ACTION_PLAYLIST_SAVED);
		intentReturnSaveStatus.addCategory(Intent.CATEGORY_DEFAULT);
		intentReturnSaveStatus.putExtra(COM_MANELEVECHI_PLAYLISTMANAGER_EXTRA_FILENAME, outputFileName);
		broadcastManager.sendBroadcast(intentReturnSaveStatus);
	}
	
	
	// Returns the playlist most recently loaded or expanded by this service,
	// or the one last set by setCurrentPlaylist(Playlist).
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	
	// Replaces the current playlist.
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}


	// Prefix of the actions of the intents handled and broadcast by this service.
	public static String getActionPrefix()
	{
		return "com.VelviFen.Audio273942.PlaylistManager.";
	}
	
	
	/**
	 * These read the persisted status, so they report whatever was stored last, even by an earlier
	 * process.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	
	
}
