/*
 * Runs playlist work on an IntentService worker thread: a LOAD intent reads a saved playlist and
 * checks its age, an EXPAND intent builds a larger playlist from the current one plus four
 * string-array resources, and a SAVE intent writes the current playlist. Each step records a
 * PlaylistStatus through setStatus, both in the status field and in shared preferences, where
 * readStatus and the is* helpers can read it from any Context. Results go out as local broadcasts,
 * and the loaded or expanded playlist is stored in a static field that later EXPAND and SAVE
 * intents read. A CANCEL intent is acted on in onStartCommand, and onHandleIntent checks for it
 * after each step.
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

public class Audio273956_PlaylistManager
  extends IntentService
{
  /**
   * Set only by a CANCEL intent. Nothing here clears it, so any LOAD or EXPAND that this same
   * instance handles later also ends as cancelled.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
  /**
   * Kept in a field so that onStartCommand and onDestroy can cancel it. savePlaylist also puts its
   * saving loader here.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Static, so it is shared by every instance. It is set only when a loaded or expanded broadcast
   * is sent, and it is read by EXPAND and SAVE.
   */
  private static Playlist currentPlaylist;
  /**
   * Holds the last status set. Its name is sent as EXTRA_STATUS in error and not-loaded
   * broadcasts, so it must be set before those are sent.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Audio273956_PlaylistManager()
  {
	    super("Audio273956_PlaylistManager");
  }
  
  @Override
  public void onCreate()
  {
	    super.onCreate();
	    
	    // Every send method uses this manager. onCreate runs before any intent is handled, so it
	    // is always ready by then.
	    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override 
  public void onDestroy() 
  {
	  // While saving, the loader field holds the loader that is writing the file, so it is not
	  // marked cancelled here.
	  if (status != PlaylistStatus.SAVING) {
		  if ( (loader != null) && 
			   ( ( loader.isPending() ) || ( loader.isRunning() ) ) ) {
			  loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		  }
	  }
	  
	  if ( (expander != null) && 
		   ( ( expander.isPending() ) || ( expander.isRunning() ) ) ) {
		  expander.cancel();
	  }
	  
	  super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent) 
  {
	  
	  if (intent == null) return;
	  
	  final String action = intent.getAction();
	  if (ACTION_LOAD.equals(action)) 
	  {
		  setStatus(PlaylistStatus.LOADING);
		  final String fileName = intent.getStringExtra(EXTRA_FILENAME);
		  // When the extra is absent the limit is one day (86400000 ms). createLoadIntent passes
		  // 0, which turns the age check off.
		  final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
				  												86400000L);
		  // A missing or empty name fails at once with ERROR_LOADING and no filename extra.
		  if ( (fileName == null) || 
			   ("".equals(fileName)) )
		  {
			  setStatus(PlaylistStatus.ERROR_LOADING);
			  sendErrorBroadcast(fileName, null);
			  return;
		  }
		  
		  final Playlist p = loadPlaylist(fileName, maxAgeMillis);
		  // Checked after the read, so a playlist that loaded is dropped if a cancel came in
		  // meanwhile. The status then becomes CANCELLED_LOADING.
		  if ( cancelled || 
			   ( ( loader != null ) && loader.isCancelled() ) || 
			   ( ( expander != null ) && expander.isCancelled() ) )
		  {
			  setStatus(PlaylistStatus.CANCELLED_LOADING);
			  sendErrorBroadcast(fileName, null);
			  return;
		  }
		  
		  if ( p != null) 
		  {
			  // AudioService is told before the broadcast. sendLoadedBroadcast also makes p the
			  // current playlist.
			  AudioService.onPlaylistLoaded(p);
			  if (p != null) sendLoadedBroadcast(fileName, p);
			  
		  } else 
		  {
			  // EXTRA_STATUS tells receivers why nothing was loaded: STALE, NOT_FOUND or
			  // ERROR_LOADING.
			  Intent i = new Intent();
			  i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			  i.addCategory(Intent.CATEGORY_DEFAULT);
			  i.putExtra(EXTRA_STATUS, status.name());
			  i.putExtra(EXTRA_FILENAME, fileName);
			  broadcastManager.sendBroadcast(i);
		  }

	  } else if (ACTION_EXPAND.equals(action)) 
	  {
		  setStatus(PlaylistStatus.EXPANDING);
		  // EXPAND needs a playlist that an earlier load or expand made current. Without one it
		  // fails with no extras.
		  final Playlist currentP = getCurrentPlaylist();
		  if (currentP == null) 
		  {
			  setStatus(PlaylistStatus.ERROR_EXPANDING);
	          sendErrorBroadcast(null, null);
			  return;
		  }
		  final String id = currentP.id;
		  
		  // Each ID is 0 when its extra is absent. All four go to getStringArray, so callers must
		  // set every one.
		  int tracksResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		  int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		  int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		  int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		  final String fileName = intent.getStringExtra(EXTRA_FILENAME);
		  boolean saveAfterExpanding = false;
		  // A null fileName passes this test too, because "".equals(null) is false. If the flag is
		  // true, savePlaylist then rejects the null name with ERROR_SAVING.
		  if (!"".equals(fileName)) saveAfterExpanding 
		  		= intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		  
		  Playlist extended = null;
		  // A cancel that arrived before this point skips the resource reads and the expansion.
		  if (cancelled) 
		  {
			  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	          sendErrorBroadcast(null, currentP.id);
			  return;
		  } 
		  else if (currentP != null)
		  {
			  Resources r = getResources();
			  if (r != null)
			  {
				  expander = new Playlist.PlaylistExpander(currentP.id,
				  								 currentP.name);
				  if (expander != null) 
				  {
					  String[] tracks = r.getStringArray(tracksResId);
					  String[] titles = r.getStringArray(titlesResId);
					  String[] descriptions = r.getStringArray(descResId);
					  String[] types = r.getStringArray(typesResId);
					  expander.ownerClassName = currentP.ownerClassName;
					  // The mode settings are copied so the expanded playlist keeps the current
					  // playlist's owner and modes.
					  expander.expandMode = currentP.expandMode;
					  expander.shuffleMode = currentP.shuffleMode;
					  expander.repeatMode = currentP.repeatMode;
					  extended = expander.expand(tracks, titles, descriptions, types).build();
				  }
			  }
		  } 
		  
		  // onStartCommand or onDestroy may cancel the expander while expand runs. The result is
		  // then dropped, even if it was built.
		  if ( ( expander != null ) && ( expander.isCancelled() ) )
		  {
			  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	          sendErrorBroadcast(null, id);
			  return;
		  }
		  
		  if (extended != null)
		  {
			  setStatus(PlaylistStatus.EXPANDED);
			  // AudioService gets the expanded playlist. sendExpandedBroadcast
			  // is what makes the expanded one current.
			  AudioService.onPlaylistExpanded(extended);
			  if (extended != null) sendExpandedBroadcast(extended);
			  // Saves the expanded playlist, not the one that was current before, under the name
			  // from the intent.
			  if (saveAfterExpanding) 
				  savePlaylist(extended, fileName);
			  
		  } else {
			  setStatus(PlaylistStatus.ERROR_EXPANDING);
	          sendErrorBroadcast(null, id);
		  }
		  
	  } else if (ACTION_SAVE.equals(action)) 
	  {
		  // SAVE writes whatever playlist is current. With none, savePlaylist reports
		  // ERROR_SAVING.
		  setStatus(PlaylistStatus.SAVING);
		  final String fileName = intent.getStringExtra(EXTRA_FILENAME);
		  final Playlist p = getCurrentPlaylist();
		  savePlaylist(p, fileName);
	  } else if (ACTION_CANCEL.equals(action)) 
	  {
		  // cancelling is handled in onStartCommand
	  }
  }
   
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
	  // Runs on the main thread as each intent arrives, before the intent joins the worker's
	  // queue, so a cancel can act while the worker is still busy with an earlier intent.
	  if (intent != null)
	  {
		  if ( ACTION_CANCEL.equals(intent.getAction()) )
		  {
			  cancelled = true;
			  
			  if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			  
			  if (expander != null) expander.cancel();
			  
			  stopSelf();
		  }
	  }
	  
	  // The superclass still queues the CANCEL intent, which then reaches the empty branch in
	  // onHandleIntent.
	  return super.onStartCommand(intent, flags, startId);
  }
  
  /**
   * Returns null with status STALE, NOT_FOUND or ERROR_LOADING, or with the status left at LOADING
   * when the loader was cancelled during open. A non-null result comes with FRESH.
   */
  private Playlist loadPlaylist(String fileName, final long maxAgeMillis)
  {
	  Playlist result = null;
	  
	  loader = new Playlist.PlaylistLoader();
	  if (loader == null) return result;
	  
	  try 
	  {
		  // now is taken before the read, so reading time does not add to the age.
		  final long now = System.currentTimeMillis();
		  loader.open(this, fileName);
			
		  // open can leave the loader cancelled or failed. A cancelled loader sets no status here,
		  // and the caller finds it through isCancelled.
		  if ( !loader.isCancelled() && !loader.hasFailed() )
		  {
			  // Example: now = 10000 and timestamp = 4000 give age 6000; with a max age of 5000
			  // that is STALE. A negative age (timestamp in the future) is also STALE.
			  final long age = now - loader.timestamp;
			  // A limit of 0 or less turns the check off. For example, with a limit of 0, a file
			  // of any age is read.
			  if ( ( maxAgeMillis > 0L ) && 
					 ( ( age < 0L ) || ( age > maxAgeMillis) ) ) 
			  {
				  setStatus(PlaylistStatus.STALE);
				  return result;
			  }
				
			  result = loader.read(this);
			  setStatus(PlaylistStatus.FRESH);
		  }
		  else if (loader.hasFailed())
		  {
			  setStatus(PlaylistStatus.ERROR_LOADING);
		  }
	  } catch (FileNotFoundException e) {
		  setStatus(PlaylistStatus.NOT_FOUND);
	  } catch (IOException e) {
		  e.printStackTrace();
		  setStatus(PlaylistStatus.ERROR_LOADING);
	  } 
	  
	  return result;
  }

  private void savePlaylist(final Playlist p, final String fileName)
  {
	    if ( ( p == null ) || 
			     ( fileName == null )  || 
			     ( "".equals(fileName) ) )
	    {
		    setStatus(PlaylistStatus.ERROR_SAVING);
		    sendErrorBroadcast(fileName, null);
		    return;
	    }

	    setStatus(PlaylistStatus.SAVING);
	    // Saving replaces the loader field, which is why onDestroy leaves the loader alone while
	    // the status is SAVING.
	    loader = new Playlist.PlaylistLoader(p);
	    if (loader == null) return;

	    try 
	    {
		loader.save(this, fileName);
		setStatus(PlaylistStatus.SAVED);
		sendSavedBroadcast(fileName);
	    } catch (IOException e) {
		e.printStackTrace();
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(fileName, null);		
	    } 
  }

  /**
   * Receivers learn the cause from EXTRA_STATUS, which is the status set just before. The filename
   * and ID extras are added only when they are non-null.
   */
  private void sendErrorBroadcast(String fileName, String id)
  {
	    Intent i = new Intent();
	    i.setAction(BROADCAST_ERROR);
	    i.addCategory(Intent.CATEGORY_DEFAULT);
	    i.putExtra(EXTRA_STATUS, status.name());
	    if (fileName != null) i.putExtra(EXTRA_FILENAME, fileName);
	    if (id != null) i.putExtra(EXTRA_PLAYLIST_ID, id);
	    broadcastManager.sendBroadcast(i);
  }

  private void sendLoadedBroadcast(final String fileName, final Playlist p)
  {
	  Intent i = new Intent();
	  i.setAction(BROADCAST_PLAYLIST_LOADED);
	  i.addCategory(Intent.CATEGORY_DEFAULT);

	  // The playlist becomes current before the broadcast goes out, so a receiver that calls
	  // getCurrentPlaylist sees the new one.
	  setCurrentPlaylist(p);
	  i.putExtra(EXTRA_FILENAME, fileName);
	  i.putExtra(EXTRA_PLAYLIST_ID, p.id);
	  broadcastManager.sendBroadcast(i);
  }

  private void sendSavedBroadcast(final String fileName)
  {
	  Intent i = new Intent();
	  i.setAction(BROADCAST_PLAYLIST_SAVED);
	  i.addCategory(Intent.CATEGORY_DEFAULT);
	  i.putExtra(EXTRA_FILENAME, fileName);
	  broadcastManager.sendBroadcast(i);
  }

  private void sendExpandedBroadcast(final Playlist p)
  {
	  Intent i = new Intent();
	  i.setAction(BROADCAST_PLAYLIST_EXPANDED);
	  i.addCategory(Intent.CATEGORY_DEFAULT);

	  setCurrentPlaylist(p);
	  i.putExtra(EXTRA_PLAYLIST_ID, p.id);
	  broadcastManager.sendBroadcast(i);
  }

  /**
   * Keeps the in-memory value and the saved copy the same. readStatus reads only the saved copy.
   */
  private void setStatus(PlaylistStatus status)
  {
	  this.status = status;
	  saveStatus(PLAYLIST_MANAGER_STATUS, status);
  }

  private void saveStatus(String pref, PlaylistStatus status)
  {

	  SharedPreferences p 
		  = getSharedPreferences(PLAYLIST_MANAGER_ACTION_PREFIX, MODE_PRIVATE);
	  if (p != null)
	  {
		  SharedPreferences.Editor ed = p.edit();
		  if (ed != null)
		  {
			  // commit writes at once on the calling thread, so a readStatus that comes after sees
			  // the new value.
			  ed.putString(pref, status.name());
			  // currently, we're not going to check the return value
			  ed.commit();
		  }
	  }
  }

  
  /**
   * Serves both as the prefix for actions and broadcasts and as the name of the shared-preferences
   * file that holds the status.
   */
  public static final String 
  		PLAYLIST_MANAGER_ACTION_PREFIX = "com.VelviFen.Audio273956.PlaylistManager"; 
  public static final String 
  		PLAYLIST_MANAGER_STATUS = "STATUS"; 
  
  public static final String
		ACTION_LOAD = PLAYLIST_MANAGER_ACTION_PREFIX + ".action.LOAD";
  public static final String
		ACTION_EXPAND = PLAYLIST_MANAGER_ACTION_PREFIX + ".action.EXPAND";
  public static final String
		ACTION_SAVE = PLAYLIST_MANAGER_ACTION_PREFIX + ".action.SAVE";
  public static final String
  	ACTION_CANCEL = PLAYLIST_MANAGER_ACTION_PREFIX + ".action.CANCEL";
  
  public static final String
  		BROADCAST_PLAYLIST_LOADED = PLAYLIST_MANAGER_ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED";
  public static final String
  		BROADCAST_PLAYLIST_NOT_LOADED = PLAYLIST_MANAGER_ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
  public static final String
  		BROADCAST_PLAYLIST_EXPANDED = PLAYLIST_MANAGER_ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
  public static final String
  		BROADCAST_PLAYLIST_SAVED = PLAYLIST_MANAGER_ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED";
  public static final String
  		BROADCAST_ERROR = PLAYLIST_MANAGER_ACTION_PREFIX + ".broadcast.ERROR";
  
  private static final String 
		 EXTRA_PREFIX = "com.VelviFen.PlaylistManager.extra";
  public static final String 
  		EXTRA_FILENAME = EXTRA_PREFIX +  ".FILENAME"; 
  /**
   * if the age of the playlist is larger than this, it is considered stale
   */
  public static final String
	  	EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".MAX_AGE_MILLISECS";
  /**
   * the IDs of the resources we use to expand the playlist
   */
  public static final String
		EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".FILES_RES_ID";
  public static final String
		EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".TITLES_RES_ID";  
  public static final String
		EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";  
  public static final String
		EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";
  public static final String 
  		EXTRA_STATUS = EXTRA_PREFIX + ".STATUS";
  public static final String
  	EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";
  public static final String 
		EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".PLAYLIST_ID";
  

  static Playlist getCurrentPlaylist() 
  {
      return currentPlaylist;
  }
  
  static void setCurrentPlaylist(Playlist p) 
  {
      currentPlaylist = p;
  }

  /**
   * These checks read the saved status. Only setStatus replaces it, so a LOADING or EXPANDING
   * value stays until some later step writes a new one.
   */
  static boolean isExpanding(ContextWrapper context)
  {
	  return readStatus(context) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
	  PlaylistStatus status = readStatus(context);
	  return ( ( status == PlaylistStatus.LOADING ) || 
			         ( status == PlaylistStatus.EXPANDING ) );
  }
  
  static boolean isSavingOrExpanding(ContextWrapper context)
  {
	  PlaylistStatus status = readStatus(context);
	  return ( ( status == PlaylistStatus.SAVING ) || 
			         ( status == PlaylistStatus.EXPANDING ) );
  }

  
  /**
   * Returns UNKNOWN if the key was never written. valueOf throws for any name that is not a
   * PlaylistStatus constant, and here only saveStatus writes this key.
   */
  static PlaylistStatus readStatus(ContextWrapper context)
  {
	  PlaylistStatus s = PlaylistStatus.UNKNOWN;
	  
	  SharedPreferences p 
		  = context.getSharedPreferences(PLAYLIST_MANAGER_ACTION_PREFIX, MODE_PRIVATE);
	  if (p != null)
	  {
		  if ( p.contains(PLAYLIST_MANAGER_STATUS) )
		  {
			  String name = p.getString(PLAYLIST_MANAGER_STATUS, 
			  						  PlaylistStatus.UNKNOWN.name());
			  s = PlaylistStatus.valueOf(name);
		  }
	  }
	  return s;
  }
  
  
  /**
   * Sets a max age of 0, so the load skips the staleness check and reads the file whatever its
   * timestamp.
   */
  static Intent createLoadIntent(Context context, 
		  								final String filename)
  {
	  Intent intent = new Intent(ACTION_LOAD, null, 
			                     context, Audio273956_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, filename);
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
      return intent;
  }

  
  /**
   * The prefix with a trailing dot, for example to match actions by prefix.
   */
  public static String getActionPrefix()
  {
	  return PLAYLIST_MANAGER_ACTION_PREFIX + ".";
  }

}
