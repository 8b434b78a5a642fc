/*
 * Runs a playlist screen: it shows the tracks in a RecyclerView under a bar of playback controls,
 * and sends play, pause, seek and cache requests to AudioService and AudioCacheService over bound
 * connections and started-service intents. The playlist is either built at once from resource
 * arrays or loaded and expanded by Audio273956_PlaylistManager, which answers through local
 * broadcasts that replace the playlist field and sync it into the audio service. Binding and
 * receiver registration happen in onStart and are undone in onStop, so audioService may be null at
 * almost any point and most paths check it. Shuffle and repeat modes persist in a named preference
 * file, while the list scroll position uses the activity's own preferences. Setting a track as a
 * ringtone, notification or alarm sound first needs write-settings access and then storage
 * permission, and pendingType with pendingRequest carry the request across the dialogs and result
 * callbacks.
 */
package com.VelviFen;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons, and it receives row clicks and
 * row context menus from PlaylistAdapter; refreshList passes this activity three times to the
 * adapter constructor.
 */
public class Audio273956 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Sound kinds sent to SetRingtoneService and named by getSetTypeName; they are not the same
	 * numbers as the PERMISSION_ constants, so PERMISSION_ALARM (3) must be mapped to TYPE_ALARM
	 * (4) and never passed on as it is.
	 */
	private static final int TYPE_RINGTONE = 1;
	private static final int TYPE_NOTIFICATION = 2;
	private static final int TYPE_ALARM = 4;

	/**
	 * Request code for the system write-settings screen; onActivityResult matches on it, and it
	 * stays apart from the permission request codes 1 to 3 that arrive in
	 * onRequestPermissionsResult.
	 */
	private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

	/**
	 * Context menu group ids; onContextItemSelected switches on the group id, while the item id of
	 * each entry carries the list index of the row.
	 */
	private static final int MENU_RINGTONE = 1;
	private static final int MENU_NOTIFICATION = 2;
	private static final int MENU_ALARM = 3;
	private static final int MENU_SHARE = 4;

	private static final int MENU_TRACK_INFO = 6;

	private static final int MENU_STREAM_OFFLINE = 11;
	private static final int MENU_CACHE_OFFLINE = 12;
	private static final int MENU_REMOVE_OFFLINE = 13;
	private static final int MENU_PLAY_NOW = 14;
	private static final int MENU_PLAY_NEXT = 15;
	private static final int MENU_PAUSE_TRACK = 16;
	private static final int MENU_STOP_TRACK = 17;
	private static final int MENU_RESTART_TRACK = 18;
	private static final int MENU_DELETE_CACHED_FILE = 19;

	/**
	 * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_PROGRESS = 3;

	/**
	 * Kinds of sound request; each is also used as the request code of requestPermissions, so
	 * onRequestPermissionsResult can tell which sound was asked for.
	 */
	private static final int PERMISSION_RINGTONE = 1;
	private static final int PERMISSION_NOTIFICATION = 2;
	private static final int PERMISSION_ALARM = 3;

	private static final String WRITE_EXTERNAL_STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";

	private static boolean active = true;
	/**
	 * Shared by all instances; isParentReachable asks it whether a parent screen can be reached.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	private int toolbarColor;
	/**
	 * Last text given to setTrackTitle, kept even while no title view is found; it is saved in the
	 * instance state and compared with R.string.no_track to decide whether a title may be cleared.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Background cache reconciliation task; onStop cancels it and drops the reference.
	 */
	private CacheSyncTask cacheTask;
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the track info dialog, saved across recreation and reapplied by a
	 * posted scrollTo in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * Texts shown by the track info dialog; a null or empty value hides the heading, line and text
	 * of its section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose details are being fetched behind the progress dialog; it is saved as a
	 * parcelable so a recreated activity can restart the fetch when the dialog is prepared again.
	 */
	AudioItem pendingItem;
	/**
	 * Running details task, cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	InfoTask infoTask;
	/**
	 * Stream URL that isNewHtml compares against; when a live stream's URL equals it, no download
	 * is started and empty stream info is shown. volatile makes a write visible to every thread
	 * that reads it.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the playlist comes through the playlist manager; it gates saving in onStop and
	 * reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next service connection or refreshList starts track 0, unless an autoplay
	 * index is pending.
	 */
	private boolean needsRefresh;
	/**
	 * Set when the non-configuration instance is retained and cleared again in onPause.
	 */
	private boolean retained;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh menu entry used for the progress action view; null before the menu exists or when
	 * the refresh action was removed.
	 */
	private MenuItem refreshItem;
	/**
	 * True when a refresh animation was asked for before the menu entry existed;
	 * onCreateOptionsMenu starts it once the entry is found.
	 */
	private boolean progressActive;
	/**
	 * Keeps the refresh entry in the options menu; it is only needed for playlists that the
	 * manager expands.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is meant to be on screen; saved so the dialog content is
	 * filled again after recreation.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private AdController adController;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 means the app name resource has not been looked up yet; onCreate resolves it once.
	 */
	int appNameResId = -1;
	/**
	 * Sound kind and list index of a set-as-sound request waiting for a permission answer; -1
	 * means no request is pending.
	 */
	private int pendingType = -1;
	private int pendingRequest = -1;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Reused so that a quick series of messages replaces the shown text instead of stacking
	 * toasts.
	 */
	private Toast toast = null;
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * serviceBound is true between connect and disconnect; bindRequested covers the gap after
	 * bindService before the connection arrives, so onStart does not bind twice and onStop still
	 * unbinds.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean titleVisible = false;
	/**
	 * Created with the activity, so runnables posted to it run on the main thread, where dialogs
	 * may be removed and shown.
	 */
	private final Handler handler = new Handler();
	private int rotation = -1;
	/**
	 * Track index from the launch intent's AutoPlayTrack extra, or -1 for none; it is used once,
	 * either when the service connects or in refreshList, and then reset.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Connection to AudioService; on connect it reconciles this screen's playlist with the one
	 * already in the service and runs any pending autoplay.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder holds a reference to the service; get() may give null, which is why
			// audioService is checked again below.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			// Refreshes the controls before the playlists are reconciled, so a screen showing the
			// playlist that is already playing gets its seek bar and title at once.
			updatePlayerUi();

			// Start blinking if playback is paused
			if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
			{
				startBlink();
			}

			if ((playlist != null) && (audioService != null))
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
				{
					// When the service already holds this same playlist, the service's instance is
					// adopted so the current index and state match what is playing; a different
					// playlist in the service is left alone so connecting never interrupts other
					// playback.
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					// Copy current playlist to audio service
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
				}

				// Start playing requested track if requested
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					needsRefresh = false;
				}
				else if (needsRefresh)
				{
					playTrack(0);
					needsRefresh = false;
				}
			}

			// Called outside the playlist check so the indicators follow the stored modes even
			// when no playlist has been built yet.
			updateIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	/**
	 * Connection to AudioCacheService; on connect it switches the service to the shared cache file
	 * and queues the screen-specific cache file to be merged into it and deleted.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			cacheService.switchCacheFile("audio_cache.dat");
			cacheService.queueMergeAndDelete("Audio273956_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			adController = null;
		}
	};

	/**
	 * Blinks the current-time text while playback is paused; each run flips its visibility and
	 * titleVisible holds the state to apply next time. stopBlink forces the text back to visible.
	 */
	private Blinker blinkRunner = new Blinker(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				// Toggle visibility
				if (titleVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				titleVisible = !titleVisible;
			}
		}
	});

	/**
	 * Updates the seek bar and elapsed time once a second while the service is playing; it reposts
	 * itself only while playing and only while a seek bar exists, so pausing or onStop (which
	 * nulls seekBar) ends the chain.
	 */
	private Runnable progressRunner = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int progress = audioService.getPosition();
					// A position of -1 means the service has no position yet; SeekBar clamps the
					// value into its range and the label falls back to 0:00.
					if (progress != -1)
					{
						seekBar.setProgress(progress);
						setCurrentTimeText(TimeFormatter.format(progress));
					}
					else
					{
						seekBar.setProgress(progress);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						// Post again
						seekBar.postDelayed(progressRunner, 1000L);
					}
				}
			}
		}
	};

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.VelviFen.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.VelviFen.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Receives audio service broadcasts and updates the controls; everything is skipped unless
	 * this screen's playlist is the one in the service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Ignore broadcasts for other playlists
			if (!isPlayingThisPlaylist())
			{
				return;
			}

			if ("com.VelviFen.broadcast.STATE_CHANGED".equals(action))
			{
				String stateString = intent.getStringExtra("com.VelviFen.extra.STATE");
				intent.getIntExtra("com.VelviFen.extra.PLAYER_TYPE", 0);
				// The STATE extra must hold the exact name of an AudioService.PlaybackState
				// constant, as valueOf accepts nothing else.
				switch (AudioService.PlaybackState.valueOf(stateString))
				{
					case Preparing:
					{
						// Preparing a new track: show its title, show the pause button, stop
						// blinking and reset the elapsed time to zero.
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlink();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					}
					case Stopped:
					{
						// Stopped: the seek bar goes back to zero and any title other than the "no
						// track" text is cleared.
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlink();
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					}
					case Playing:
					{
						// Playing: updatePlayerUi sets the seek bar range from the new duration
						// and restarts the once-a-second progress updates.
						updatePlayerUi();
						updatePlayPauseButtons(true);
						stopBlink();
						break;
					}
					case Paused:
					{
						updatePlayPauseButtons(false);
						startBlink();
						break;
					}
					default:
					{
						break;
					}
				}
				// Every state change redraws all rows so each row's playback state follows the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.VelviFen.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// Position comes from the broadcast, defaulting to 0 when the extra is
					// missing.
					int position = intent.getIntExtra("com.VelviFen.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.VelviFen.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.VelviFen.extra.NOW_PLAYING_TEXT");
				// An empty or missing text becomes "no track"; a real text is blanked while
				// playback is stopped, unless the title already shows "no track".
				if ((text != null) && (text.length() != 0))
				{
					// Clear the text if playback is stopped
					if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
							(statusText != null) && !statusText.equals(getString(R.string.no_track)))
					{
						text = "";
					}
				}
				else
				{
					text = getString(R.string.no_track);
				}

				setTrackTitle(text);
			}
			else if ("com.VelviFen.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.VelviFen.broadcast.ERROR".equals(action))
			{
				// A null error message leaves the current title in place.
				String errorMessage = intent.getStringExtra("com.VelviFen.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Receives playlist manager broadcasts and swaps in the playlist the manager loaded or
	 * expanded.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.VelviFen.Audio273956.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Check if playing current playlist
				boolean playingSystemPlaylist = false;
				// Decided before the playlist field is replaced: the service counts as playing
				// this playlist when it has no playlist or holds one matching the old field.
				if ((audioService != null) && ((audioService.getPlaylist() == null) ||
						audioService.getPlaylist().isSamePlaylist(playlist)))
				{
					playingSystemPlaylist = true;
				}

				// Save playback settings
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Reload playlist
				Playlist currentPlaylist = Audio273956_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null)
				{
					playlist = currentPlaylist;

					// Restore playback settings
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Syncs first so the new playlist takes over the service's current track, then
					// redraws the list, updates the indicators and writes the loaded playlist back
					// through the manager.
					syncServicePlaylist(playlist);
					refreshList();
					updateIndicators();
					savePlaylist();

					if (playingSystemPlaylist)
					{
						// Copy new playlist to audio service
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}

					updatePlayerUi();

					// Start blinking if playback is paused
					if ((audioService != null) && isPlayingThisPlaylist() &&
							(audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
					{
						startBlink();
					}
				}
			}
			else if ("com.VelviFen.Audio273956.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved playlist was available, so the playlist is built again by expansion,
				// which later answers with PLAYLIST_EXPANDED.
				expandPlaylist();
			}
			else if ("com.VelviFen.Audio273956.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Check if playing current playlist
				boolean playingSystemPlaylist = false;
				if ((audioService != null) && ((audioService.getPlaylist() == null) ||
						audioService.getPlaylist().isSamePlaylist(playlist)))
				{
					playingSystemPlaylist = true;
				}

				// Save playback settings
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Reload playlist
				Playlist currentPlaylist = Audio273956_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null)
				{
					playlist = currentPlaylist;

					// Restore playback settings
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshList();
					updateIndicators();

					if (playingSystemPlaylist)
					{
						// Copy new playlist to audio service
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}

				stopRefreshAnimation();
			}
			else if ("com.VelviFen.Audio273956.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.VelviFen.Audio273956.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The STATUS extra must be an exact PlaylistStatus name; only an expansion error
				// ends the refresh animation, and other errors are ignored.
				String status = intent.getStringExtra("com.VelviFen.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					PlaylistStatus statusId = PlaylistStatus.valueOf(status);
					switch (statusId)
					{
						case ERROR_EXPANDING:
						{
							stopRefreshAnimation();
							break;
						}
						default:
						{
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Background pass that reconciles the cache service's per-track records with the files on disk
	 * and with playback, returning whether any record changed so onPostExecute can redraw the
	 * rows. activity must be assigned before execute, as doInBackground reads it without a check.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Void, Boolean>
	{
		Audio273956 activity;

		@Override
		protected final Boolean doInBackground(Object... params)
		{
			boolean changed = false;
			if ((activity.playlist != null) && (activity.cacheService != null))
			{
				// Read once per pass; with caching off, every completed record is marked
				// incomplete, because hasCachedFile is never even asked.
				boolean cacheAllowed = NetworkSettings.isCachingEnabled();
				boolean downloadAllowed = NetworkSettings.isDownloadAllowed();

				if (activity.audioService != null)
				{
					boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

					// Currently-playing track if it is on the current playlist
					AudioItem serviceItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					// Loop through items
					int count = activity.playlist.size();
					// isCancelled is checked on every item so cancel(true) from onStop ends the
					// pass between tracks.
					for (int index = 0; (index < count) && !isCancelled(); index++)
					{
						AudioItem item = activity.playlist.getItem(index);
						if (item != null)
						{
							String itemPath = item.uri;
							boolean itemIsAudioService = item.matches(serviceItem);
							if (activity.cacheService.containsItem(itemPath))
							{
								CacheItem cacheItem = activity.cacheService.getItem(itemPath);
								// A completed record whose file is gone, or whose caching is now
								// off, is marked incomplete.
								if (cacheItem.completed)
								{
									if (!(cacheAllowed && activity.hasCachedFile(cacheItem.fileName)))
									{
										activity.cacheService.setItemCompleted(itemPath, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// Keep it if the file still exists, otherwise forget it
									if (cacheAllowed && activity.hasCachedFile(cacheItem.fileName))
									{
										activity.cacheService.setItemCompleted(itemPath, true);
									}
									else
									{
										activity.cacheService.setItemStatus(itemPath, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								// Download tracks that are queued and downloads are allowed
								CacheItem.CacheState state = cacheItem.state;
								// Queued tracks are downloaded only when downloads are allowed and
								// the track is downloadable and not a live stream.
								if (downloadAllowed && (state == CacheItem.CacheState.QUEUED))
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
									{
										activity.cacheService.downloadFile(item.uri);
									}
								}
								// Playing or streaming items that are not current are stopped
								else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) &&
										(!playingThisPlaylist || !itemIsAudioService))
								{
									activity.cacheService.setItemStatus(itemPath, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The service's current track gets STREAMING, PLAYING or PAUSED from
							// the live service state; a stopped service leaves its record
							// untouched.
							if (playingThisPlaylist && itemIsAudioService)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.cacheService.setItemStatus(itemPath, CacheItem.CacheState.STREAMING);
									}
									else
									{
										activity.cacheService.setItemStatus(itemPath, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.cacheService.setItemStatus(itemPath, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					int count = activity.playlist.size();
					for (int index = 0; (index < count) && !isCancelled(); index++)
					{
						AudioItem item = activity.playlist.getItem(index);
						if (item != null)
						{
							String itemPath = item.uri;
							if (activity.cacheService.containsItem(itemPath))
							{
								CacheItem cacheItem = activity.cacheService.getItem(itemPath);
								if (cacheItem.completed)
								{
									if (!(cacheAllowed && activity.hasCachedFile(cacheItem.fileName)))
									{
										activity.cacheService.setItemCompleted(itemPath, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// Keep it if the file still exists, otherwise forget it
									if (cacheAllowed && activity.hasCachedFile(cacheItem.fileName))
									{
										activity.cacheService.setItemCompleted(itemPath, true);
									}
									else
									{
										activity.cacheService.setItemStatus(itemPath, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Boolean changed)
		{
			// A cancelled task, no change or a missing list skips the redraw.
			if (!isCancelled() && changed && (activity.recyclerView != null))
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Builds the controls and list, restores saved state, then either asks the playlist manager
	 * for the playlist or builds it from resources.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio273956_activity_title);

		// Inflate the music controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID lets the inflated controls keep the ids declared in their own layout, which
			// the later findViewById calls look up.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		ImageButton otherButton = (ImageButton) findViewById(R.id.prev);
		if (otherButton != null)
		{
			otherButton.setOnClickListener(this);
		}
		otherButton = (ImageButton) findViewById(R.id.next);
		if (otherButton != null)
		{
			otherButton.setOnClickListener(this);
		}
		// Register click listeners for shuffle and repeat indicators
		otherButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (otherButton != null)
		{
			otherButton.setOnClickListener(this);
		}
		otherButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (otherButton != null)
		{
			otherButton.setOnClickListener(this);
		}

		// Set up list view
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// setHasFixedSize tells RecyclerView that content changes do not change its own size, so
		// it can skip extra layout passes.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameResId == -1)
		{
			appNameResId = AppUtils.getAppNameResId(this);
		}

		// Check if restoring state...
		boolean restoringTrackInfo;
		if (savedInstanceState != null)
		{
			// Restore state
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			// These keys must match the ones written in onSaveInstanceState letter for letter, or
			// the values come back as null or defaults.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A track details fetch was running when the state was saved, so the playlist load
			// below is treated as restoring track info.
			if (pendingItem != null)
			{
				// Download task will be restarted in onPrepareDialog
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			restoringTrackInfo = false;
		}

		// Check for intent
		Intent intent = getIntent();
		if (intent != null)
		{
			// See what track index to play
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			intent.getBooleanExtra("fromNotification", false);
		}

		needsRefresh = false;

		// When the manager is already loading or expanding, no new request is sent and its
		// broadcast will deliver the playlist; otherwise the playlist is either loaded through the
		// manager or built here.
		if (!Audio273956_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio273956_track_types, R.array.Audio273956_track_files);
			if (playlistExpandable)
			{
				// Need to reload playlist from cache or expand
				needRefreshAction = true;

				// Reload now if track info is being shown
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			}
			else
			{
				// Build playlist now
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				// Same name as the builder in expandPlaylist, so both ways of building produce the
				// same playlist identity.
				builder.name = "Audio273956/playlist_15";
				Playlist.PlaylistExpander trackBuilder = builder.addTracks(this, R.array.Audio273956_track_files, R.array.Audio273956_track_titles, R.array.Audio273956_track_descriptions, R.array.Audio273956_track_types);
				trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = getRepeatMode();
				trackBuilder.ownerClassName = getClass().getName();
				playlist = trackBuilder.build();
				refreshList();
			}
		}
		else
		{
			// On a fresh start the expandable flags are worked out now; after recreation the saved
			// values are kept.
			if (savedInstanceState == null)
			{
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio273956_track_types, R.array.Audio273956_track_files);
			}

			// Only expansion shows the refresh animation; a plain load does not.
			if (Audio273956_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			rotation = display.getRotation();
		}

		// -1 asks applyThemeColors to take the color from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Colors the controls: primaryColor for play, pause, prev, next, title and times, and
	 * secondaryColor for the shuffle and repeat indicators, which updateShuffleIndicator and
	 * updateRepeatIndicator later switch to primaryColor when a mode is on. With -1 and no toolbar
	 * theme, primaryColor keeps its previous value.
	 */
	private void applyThemeColors(int color)
	{
		if (color == -1)
		{
			// Use the toolbar theme text color
			int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (theme != 0)
			{
				color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
				primaryColor = color;
			}
		}
		else
		{
			primaryColor = color;
		}

		// secondaryColor falls back to primaryColor when no toolbar theme resolves.
		secondaryColor = primaryColor;
		int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (theme != 0)
		{
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), primaryColor);
		}

		// Set the color for play/pause and track title and indicators
		ImageView button = (ImageView) findViewById(R.id.play);
		if (button != null)
		{
			button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView) findViewById(R.id.pause);
		if (button != null)
		{
			button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView view = (TextView) findViewById(R.id.track_title);
		if (view != null)
		{
			view.setTextColor(primaryColor);
		}
		view = (TextView) findViewById(R.id.time_current);
		if (view != null)
		{
			view.setTextColor(primaryColor);
		}
		button = (ImageView) findViewById(R.id.prev);
		if (button != null)
		{
			button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView) findViewById(R.id.next);
		if (button != null)
		{
			button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView) findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView) findViewById(R.id.indicator_repeat);
		if (button != null)
		{
			button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		view = (TextView) findViewById(R.id.time_total);
		if (view != null)
		{
			view.setTextColor(primaryColor);
		}
	}

	/**
	 * Builds the options menu; the refresh entry is kept only when needRefreshAction is set, and a
	 * refresh animation deferred by startRefreshAnimation is started now that the entry exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Get options menu inflater
		MenuInflater inflater = getMenuInflater();

		// Inflate menu from file
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			// Remove share menu item
			menu.removeItem(R.id.share);
		}
		// refreshItem is set or nulled here on every menu build, so startRefreshAnimation and
		// stopRefreshAnimation always act on the current menu.
		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (progressActive)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Handles the options menu; entries not handled here fall through to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.refresh:
			{
				// Refresh the list
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			case R.id.repeat_mode_all:
			{
				// Repeat changes need a playlist; without one the item is left for the base class.
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.share:
			{
				// Share text comes from the service's now-playing title and shareable URI when it
				// is prepared, else from the playlist's current item, else from a message built on
				// the app name. For example, title "T" with a shareable URI gives the listening_to
				// text for "T", then a space, then the URI.
				String message = "";

				if ((audioService != null) && audioService.isPrepared())
				{
					String title = audioService.getNowPlayingText();
					if ((title != null) && (title.length() > 0) &&
							!title.equals(getString(R.string.no_track)))
					{
						message = getString(R.string.listening_to, title);
					}

					AudioItem trackItem = audioService.getCurrentItem();
					if ((trackItem != null) && trackItem.hasShareableUri())
					{
						if (message.length() > 0)
						{
							message += " ";
						}
						message += trackItem.uri;
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
				{
					message = buildNowPlayingText(playlist.getCurrentItem());
				}

				String text = message.length() == 0
						? getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId)) : message;

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				handled = true;
				break;
			}
			// Shuffle changes apply even with no playlist, since setShuffleMode also updates the
			// service and the stored preference; handled stays false so the base class still sees
			// the item.
			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.stop:
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService
							.getClass()));
				}
				handled = true;
				break;
			}
			default:
			{
				break;
			}
		}

		return (handled || super.onOptionsItemSelected(item));
	}

	/**
	 * Rows build their context menus in onCreateItemContextMenu. The group id carries the action and the
	 * item id carries the list index.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int index = item.getItemId();
		if (index == -1)
		{
			return (super.onContextItemSelected(item));
		}

		switch (item.getGroupId())
		{
			case MENU_TRACK_INFO:
			{
				if (playlist != null)
				{
					AudioItem trackItem = playlist.getItem(index);
					if (trackItem != null)
					{
						// The fetch itself starts in onPrepareDialog for DIALOG_PROGRESS, which
						// reads pendingItem.
						pendingItem = trackItem;
						showDialog(DIALOG_PROGRESS);
					}
				}
				break;
			}
			case MENU_RINGTONE:
			{
				if (ringtoneEnabled)
				{
					// Write-settings access is checked first; without it the user is sent to the
					// system screen and the request continues in onActivityResult.
					if (canWriteSettings())
					{
						setAsTypeWithPermission(PERMISSION_RINGTONE, index);
					}
					else
					{
						requestWriteSettingsPermission(PERMISSION_RINGTONE, index);
					}
				}
				break;
			}
			case MENU_NOTIFICATION:
			{
				if (notificationEnabled)
				{
					if (canWriteSettings())
					{
						setAsTypeWithPermission(PERMISSION_NOTIFICATION, index);
					}
					else
					{
						requestWriteSettingsPermission(PERMISSION_NOTIFICATION, index);
					}
				}
				break;
			}
			case MENU_ALARM:
			{
				if (alarmEnabled)
				{
					if (canWriteSettings())
					{
						setAsTypeWithPermission(PERMISSION_ALARM, index);
					}
					else
					{
						requestWriteSettingsPermission(PERMISSION_ALARM, index);
					}
				}
				break;
			}
			case MENU_SHARE:
			{
				if (shareEnabled)
				{
					Intent intent = null;
					if (playlist != null)
					{
						AudioItem trackItem = playlist.getItem(index);
						if (trackItem != null)
						{
							String message = buildNowPlayingText(trackItem);
							// buildNowPlayingText wraps its text in the listening_to string, so
							// the app name message is used only when that whole result is empty.
							String text = message.length() == 0
									? getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId)) : message;
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null)
					{
						startActivity(intent);
					}
				}
				break;
			}
			// Downloads the track and then plays it: a PLAY intent for AudioService, wrapped in a
			// PendingIntent, is given to the cache service to fire when the download ends.
			case MENU_STREAM_OFFLINE:
			{
				if (playlist != null)
				{
					AudioItem trackItem = playlist.getItem(index);
					if ((trackItem != null) && trackItem.isDownloadable() && !trackItem.type.isLiveStream())
					{
						// Each PendingIntent gets a fresh request code from RequestCodes.next(),
						// so the system does not merge it with an earlier one for an equal intent.
						int cacherRequest = RequestCodes.next();

						// Download track and then play it
						Playlist currentPlaylist = this.playlist;
						String trackTitle = trackItem.title;
						Intent playIntent = new Intent("com.VelviFen.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.VelviFen.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.VelviFen.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null)
						{
							playIntent.putExtra("com.VelviFen.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.VelviFen.extra.PLAYLIST_MANAGER_PREFIX", Audio273956_PlaylistManager.getActionPrefix());
						if ((trackTitle != null) && !trackTitle.isEmpty())
						{
							playIntent.putExtra("com.VelviFen.extra.TITLE", trackTitle);
						}

						// Have the manager load the playlist before playback starts
						Intent loadIntent = Audio273956_PlaylistManager.createLoadIntent(this, "Audio273956_playlist.json");
						playIntent.putExtra("com.VelviFen.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

						PendingIntent pendingIntent = PendingIntent.getService(this, cacherRequest, playIntent, 0);
						if (pendingIntent != null)
						{
							// Start download of file and trigger playback when done
							if (cacheService != null)
							{
								cacheService.download(trackItem.uri, false, true, pendingIntent);
							}
							else
							{
								Intent intent = new Intent("com.VelviFen.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.VelviFen.extra.FROM_URI", trackItem.uri);
								intent.putExtra("com.VelviFen.extra.AUTOPLAY", true);
								intent.putExtra("com.VelviFen.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			case MENU_CACHE_OFFLINE:
			{
				if (playlist != null)
				{
					AudioItem trackItem = playlist.getItem(index);
					if ((trackItem != null) && trackItem.isDownloadable() && !trackItem.type.isLiveStream())
					{
						// Download only, no autoplay; the started-service path is used while the
						// cache service is not bound.
						if (cacheService == null)
						{
							Intent cacherIntent = new Intent("com.VelviFen.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cacherIntent.putExtra("com.VelviFen.extra.FROM_URI", trackItem.uri);
							cacherIntent.putExtra("com.VelviFen.extra.AUTOPLAY", false);
							startService(cacherIntent);
						}
						else
						{
							cacheService.downloadFile(trackItem.uri);
						}
					}
				}
				break;
			}
			case MENU_REMOVE_OFFLINE:
			{
				// Cancelling needs a bound cache service; otherwise nothing happens.
				if ((playlist != null) && (cacheService != null))
				{
					AudioItem trackItem = playlist.getItem(index);
					if (trackItem != null)
					{
						cacheService.cancelDownload(trackItem.uri);
					}
				}
				break;
			}
			case MENU_DELETE_CACHED_FILE:
			{
				if (playlist != null)
				{
					AudioItem trackItem = playlist.getItem(index);
					if (trackItem != null)
					{
						// Deletes the cached copy through the bound service, or through a DELETE
						// intent when it is not bound.
						if (cacheService == null)
						{
							Intent intent = new Intent("com.VelviFen.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.VelviFen.extra.FROM_URI", trackItem.uri);
							startService(intent);
						}
						else
						{
							cacheService.deleteFile(trackItem.uri);
						}
					}
				}
				break;
			}
			case MENU_PLAY_NOW:
			case MENU_PLAY_NEXT:
			{
				// Both entries start the track at once through playTrack.
				playTrack(index);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case MENU_PAUSE_TRACK:
			{
				// Only if the service is playing this track
				if ((audioService != null) && (playlist != null) &&
						playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
				{
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);

					Intent intent = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
				break;
			}
			case MENU_STOP_TRACK:
			{
				// Only if the service is playing this track
				if ((audioService != null) && (playlist != null) &&
						playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
				{
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);

					Intent intent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
				break;
			}
			case MENU_RESTART_TRACK:
			{
				// For the playing track the service seeks to zero; in every case the cache size
				// recorded for the track's key is reset to 0 when the cache service is bound, and
				// the rows are redrawn.
				if ((audioService != null) && (playlist != null))
				{
					boolean changed = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
					{
						// Rewind the playing track
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null)
						{
							cacheService.setItemSize(playlist.getItemKey(index), 0);
						}
						changed = true;
					}
					else if (cacheService != null)
					{
						cacheService.setItemSize(playlist.getItemKey(index), 0);
						changed = true;
					}

					if (changed)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			default:
			{
				return (super.onContextItemSelected(item));
			}
		}

		return (true);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio273956_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return (true);
	}

	/**
	 * Asks the shared checker whether a parent screen can be reached for the "material" style.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return (parentChecker.isReachable(this, "material"));
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected boolean isDetailActivity()
	{
		return (false);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return (false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * After returning from the background an expandable playlist is refreshed: an EXPANDED status
	 * triggers a new expansion, and a SAVED status triggers a load that accepts a copy up to 24
	 * hours old.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.refresh();

			// Check status of the playlist manager
			PlaylistStatus status = Audio273956_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	/**
	 * Saves the scroll position and playlist state each time the screen leaves the foreground.
	 */
	@Override
	public void onPause()
	{
		super.onPause();

		saveListPosition();

		retained = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retained = true;
		return (super.onRetainCustomNonConfigurationInstance());
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedState)
	{
		super.onRestoreInstanceState(savedState);
	}

	/**
	 * Saves what onCreate reads back; the scroll offset is read live from the dialog only while it
	 * is showing, and otherwise the key is missing and onCreate uses 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null))
		{
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null)
			{
				// Save scrollview position
				trackInfoScrollY = sv.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressActive);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * -1 means no swatch color, so the controls bar keeps its background; the text color goes to
	 * applyThemeColors, where -1 again means the theme's color.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchPrimaryColor, int swatchTextColor)
	{
		if (swatchPrimaryColor != -1)
		{
			toolbarColor = swatchPrimaryColor;
			LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
			if (ll != null)
			{
				ll.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(swatchTextColor);
	}

	/**
	 * Binds to the audio service once and registers the three local receivers; each receiver is
	 * registered only while its field is null, and onStop nulls them, so every start and stop pair
	 * registers exactly once.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		// Read on every start so a change made elsewhere takes effect when the screen returns.
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to audio service
		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;

			// Binding with a START intent and BIND_AUTO_CREATE creates the service if needed;
			// onServiceConnected then reconciles the playlist.
			Intent audioIntent = new Intent("com.VelviFen.audio.action.START", null, this,
					AudioService.class);
			audioIntent.putExtra("com.VelviFen.extra.PLAYER_TYPE", 0);
			bindService(audioIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		// Set up a receiver to receive playback state changes from the audio service
		if (audioReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.VelviFen.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.VelviFen.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.VelviFen.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.VelviFen.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.VelviFen.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}

		// Register a receiver to receive ringtone service broadcasts
		if (ringtoneReceiver == null)
		{
			IntentFilter intentFilter =
					new IntentFilter("com.VelviFen.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.VelviFen.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		// Register a receiver to receive playlist manager broadcasts
		if (playlistReceiver == null)
		{
			IntentFilter intentFilter =
					new IntentFilter("com.VelviFen.Audio273956.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.VelviFen.Audio273956.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.VelviFen.Audio273956.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.VelviFen.Audio273956.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.VelviFen.Audio273956.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}

		updatePlayerUi();
	}

	/**
	 * Undoes onStart: saves an expandable playlist unless the manager is saving or expanding it,
	 * cancels the cache task, unbinds, and unregisters the receivers.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		// Save the playlist unless the manager is busy with it
		if (playlistExpandable && !Audio273956_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// bindRequested is included so a bind whose connection has not arrived yet is still
		// released.
		if (serviceBound || bindRequested)
		{
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}

		// Unregister all receivers
		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Remove view references
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
		stopBlink();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onDestroy()
	{
		// Cancels a running details fetch so its result cannot reach a destroyed screen.
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;

		audioService = null;

		super.onDestroy();
	}

	/**
	 * The user is back from the system write-settings screen: if access is now granted, the stored
	 * sound request continues, and otherwise it is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION)
		{
			if (canWriteSettings())
			{
				if ((pendingType != -1) && (pendingRequest != -1))
				{
					setAsTypeWithPermission(pendingType, pendingRequest);
				}
			}
			else
			{
				// Clear pending requests
				pendingType = -1;
				pendingRequest = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Builds the two managed dialogs once; later showDialog calls reuse them until removeDialog
	 * discards them.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialogInterface, int which)
							{
								// Both OK and cancel clear showingTrackInfo, so a later recreation
								// does not reopen the dialog.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialogInterface)
							{
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			}
			case DIALOG_PROGRESS:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialogInterface)
					{
						if (infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;

							// Close progress dialog
							removeDialog(DIALOG_PROGRESS);
						}
					}
				});
				break;
			}
			default:
			{
				dialog = super.onCreateDialog(id);
				break;
			}
		}

		return (dialog);
	}

	/**
	 * Fills the track info dialog from the trackInfo fields, or starts the details fetch for
	 * DIALOG_PROGRESS.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO)
		{
			if (showingTrackInfo && (trackInfoView != null))
			{
				// Set the track title
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
				{
					// An empty or missing title shows the "no title" text instead.
					titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}

				// Set the track artist
				View labelView = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
				{
					if (labelView != null)
					{
						labelView.setVisibility(View.VISIBLE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (labelView != null)
					{
						labelView.setVisibility(View.GONE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
					if (artistText != null)
					{
						artistText.setVisibility(View.GONE);
					}
				}

				// Set the track album
				labelView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
				{
					if (labelView != null)
					{
						labelView.setVisibility(View.VISIBLE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (labelView != null)
					{
						labelView.setVisibility(View.GONE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
					if (albumText != null)
					{
						albumText.setVisibility(View.GONE);
					}
				}

				// Set the track year
				labelView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
				{
					if (labelView != null)
					{
						labelView.setVisibility(View.VISIBLE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (labelView != null)
					{
						labelView.setVisibility(View.GONE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
					if (yearText != null)
					{
						yearText.setVisibility(View.GONE);
					}
				}

				// Set the shoutcast track info
				labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
				{
					if (labelView != null)
					{
						labelView.setVisibility(View.VISIBLE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (labelView != null)
					{
						labelView.setVisibility(View.GONE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
					if (shoutcastText != null)
					{
						shoutcastText.setVisibility(View.GONE);
					}
				}

				// Set the track description
				labelView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				TextView descText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
				{
					if (labelView != null)
					{
						labelView.setVisibility(View.VISIBLE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if (descText != null)
					{
						descText.setText(trackInfoDescription);
						descText.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the new text has been laid out;
						// scrolling now would use the old content height.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// Scroll to stored position later
							scrollView.post(new Runnable()
							{
								@Override
								public final void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
						return;
					}
				}
				else
				{
					if (labelView != null)
					{
						labelView.setVisibility(View.GONE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
					if (descText != null)
					{
						descText.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == DIALOG_PROGRESS)
		{
			// A live stream gets its stream info downloaded only when its URL differs from
			// lastBadHtml; otherwise empty info is shown at once. Files use an asset task or a
			// file task, and each one reports through its listener.
			final AudioItem trackItem = pendingItem;
			if (trackItem != null)
			{
				if (trackItem.type.isLiveStream())
				{
					if (isNewHtml(trackItem.uri))
					{
						// Start a new task to get shoutcast stream info
						pendingItem = trackItem;
						Downloader.Listener streamHandler = new Audio273956_StreamInfoListener(this, trackItem);
						Downloader streamTask = new Downloader(streamHandler);
						infoTask = streamTask;
						streamTask.execute(new String[]{trackItem.uri});
						return;
					}
					showTrackInfo(trackItem, StreamInfo.empty());
					return;
				}
				pendingItem = trackItem;
				TrackInfoListener fileHandler = new Audio273956_TrackInfoListener(this, trackItem);
				if (trackItem.isAsset())
				{
					AssetInfoTask assetTask = new AssetInfoTask(fileHandler);
					infoTask = assetTask;
					try
					{
						String assetPath = trackItem.uri;
						// Asset paths are relative to the playlist folder when it has one; for
						// example folder "music" and uri "a.mp3" open "music/a.mp3".
						String playlistFolder = playlist != null ? playlist.folder : null;
						if ((playlistFolder != null) && !"".equals(playlistFolder))
						{
							assetPath = playlistFolder + "/" + assetPath;
						}
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						return;
					}
					catch (IOException ex)
					{
						ex.printStackTrace();
						// The asset could not be opened, so the fetch is abandoned and the
						// progress dialog is removed.
						infoTask = null;
						pendingItem = null;
						if (handler != null)
						{
							handler.post(new Runnable()
							{
								@Override
								public final void run()
								{
									// Close progress dialog
									removeDialog(DIALOG_PROGRESS);
								}
							});
						}
						return;
					}
				}
				// Start a new task to get track info from file
				FileInfoTask fileTask = new FileInfoTask(fileHandler);
				infoTask = fileTask;
				fileTask.execute(new String[]{trackItem.uri});
				return;
			}
			// With no pending item there is nothing to fetch; the removal is posted so it runs
			// after the current prepare call returns.
			if (handler != null)
			{
				handler.post(new Runnable()
				{
					@Override
					public final void run()
					{
						// Close progress dialog
						removeDialog(DIALOG_PROGRESS);
					}
				});
			}
		}
	}

	/**
	 * Ticks the shuffle and repeat submenu entries that match the stored modes each time the menu
	 * is shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null)
		{
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null)
			{
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedItem != null)
				{
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int checkedId = R.id.repeat_mode_off;
				switch (repeatMode)
				{
					case ONE_TRACK:
					{
						checkedId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS:
					{
						checkedId = R.id.repeat_mode_all;
						break;
					}
					default:
					{
						break;
					}
				}
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null)
				{
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Creates the list adapter the first time and afterwards only swaps its playlist, restores the
	 * saved scroll position, and runs any pending autoplay.
	 */
	private void refreshList()
	{
		if (recyclerView == null)
		{
			return;
		}

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio273956));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		// Restore position
		restoreListPosition();

		if ((playlist != null) && (audioService != null))
		{
			if (autoPlayTrack >= 0)
			{
				boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Autoplay starts only when the service is stopped, or paused on another playlist,
				// so it never cuts into playback of this playlist.
				if (audioService.isStopped() ||
						(audioService.isPaused() && !playingThisPlaylist))
				{
					// Start a new track
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else
			{
				// Without a pending refresh nothing more is done and needsRefresh stays as it is.
				if (!needsRefresh)
				{
					return;
				}
				boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !playingThisPlaylist))
				{
					// Start playing first track
					playTrack(0);
				}
			}
			needsRefresh = false;
		}
	}

	/**
	 * Named preference file for the shuffle and repeat modes, apart from the activity's own
	 * getPreferences file that stores the list position.
	 */
	private SharedPreferences getPrefs()
	{
		return (getSharedPreferences("com.VelviFen.AudioActivity",
				Context.MODE_PRIVATE));
	}

	/**
	 * Order is stored preference, then playlist, then service, then OFF; since getSavedRepeatMode
	 * defaults to OFF when the key is missing, the later fallbacks apply only when no preference
	 * object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode saved = getSavedRepeatMode();
		if (saved == null)
		{
			if (playlist != null)
			{
				saved = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				saved = audioService.getRepeatMode();
			}
			else
			{
				saved = Playlist.RepeatMode.OFF;
			}
		}
		return (saved);
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode saved = getSavedShuffleMode();
		if (saved == null)
		{
			if (playlist != null)
			{
				saved = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				saved = audioService.getShuffleMode();
			}
			else
			{
				saved = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return (saved);
	}

	private Playlist.RepeatMode getSavedRepeatMode()
	{
		SharedPreferences prefs = getPrefs();
		// The stored string must be an exact RepeatMode name; it is written by setRepeatMode using
		// mode.name().
		return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
				: null;
	}

	private Playlist.ShuffleMode getSavedShuffleMode()
	{
		SharedPreferences prefs = getPrefs();
		return prefs != null
				? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}

	/**
	 * Sets the mode on this playlist and on the service's playlist, updates the indicator and
	 * stores the mode. The service's playlist is shuffled separately only when it is not already
	 * in the same order as this playlist.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist playingPlaylist = null;
		if (audioService != null)
		{
			playingPlaylist = audioService.getPlaylist();
		}
		if (playingPlaylist != null)
		{
			playingPlaylist.shuffleMode = mode;
			if ((mode == Playlist.ShuffleMode.SHUFFLE) && ((playlist == null) || !playingPlaylist.hasSameOrder(playlist)))
			{
				playingPlaylist.shuffle();
			}
		}

		updateShuffleIndicator(mode);

		// Save shuffle mode
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so the mode is stored before the next read.
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0))
		{
			showToast(message);
		}
	}

	/**
	 * Applies the repeat mode to the service and playlist, updates the indicator and stores the
	 * mode; a non-empty message is shown as a toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		// Save repeat mode
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0))
		{
			showToast(message);
		}
	}

	/**
	 * SEQUENTIAL uses the plain shuffle icon in secondaryColor; SHUFFLE keeps the current icon and
	 * uses primaryColor to mark the mode as on.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			int color;
			switch (mode)
			{
				case SEQUENTIAL:
				{
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = secondaryColor;
					break;
				}
				case SHUFFLE:
				{
					color = primaryColor;
					break;
				}
				default:
				{
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * OFF uses the plain repeat icon in secondaryColor; ONE_TRACK uses the repeat-one icon and
	 * ALL_TRACKS the plain icon, both ending with primaryColor from the filter below.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			int color;
			switch (mode)
			{
				case OFF:
				{
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = secondaryColor;
					break;
				}
				case ONE_TRACK:
				{
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = primaryColor;
					break;
				}
				case ALL_TRACKS:
				{
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = primaryColor;
					break;
				}
				default:
				{
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateIndicators()
	{
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Scrolls to the index saved by saveListPosition, or to 0 when none was saved.
	 */
	private void restoreListPosition()
	{
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Stores the first fully visible row, falling back to 0 when
	 * findFirstCompletelyVisibleItemPosition returns -1 because no row is fully visible, together
	 * with the playlist's playback state and current index.
	 */
	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
			{
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null)
				{
					// Save list index
					prefsEditor.putInt("listIndex", listIndex);

					// Also save playlist state
					if (playlist != null)
					{
						prefsEditor.putString("playerState", playlist.playbackState.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
		}
	}

	/**
	 * Hands the given playlist to the audio service, keeping the service's
	 * current track when both playlists hold the same files.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Without a service playlist the new one is handed over at once. Otherwise it is handed
		// over only when the service's playlist matches the playlist field or is the same playlist
		// as the new one, and in the second case the service's current track is found again in the
		// new list.
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				if (!servicePlaylist.matches(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}
					int currentTrackIndex = servicePlaylist.getCurrentIndex();
					// The service playlist's own index is trusted only if it still points at the
					// service's current item; otherwise the item is looked up in the new playlist
					// by item and then by URI. For example, an item at index 4 in the old list
					// that is found at index 2 makes 2 the new current index.
					if ((currentTrackIndex == -1) ||
							!AudioItem.areSame(servicePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem()))
					{
						AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null)
						{
							// Find it in the new playlist, by item and then by path
							currentTrackIndex = newPlaylist.indexOf(serviceItem);
							if (currentTrackIndex == -1)
							{
								currentTrackIndex = newPlaylist.indexOf(serviceItem.uri);
							}
						}
						else
						{
							currentTrackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentTrackIndex))
					{
						newPlaylist.setCurrentIndex(currentTrackIndex);
					}
				}
				// The playback state is copied so the new playlist reports the state the service
				// is actually in.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	private void resetSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * True only when a service is bound, a playlist exists, and the service holds that same
	 * playlist.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Updates the player user interface
	 */
	private void updatePlayerUi()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if ((audioService != null) && isPlayingThisPlaylist())
			{
				// Allow seeking
				seekBar.setEnabled(true);

				if (audioService.isPrepared())
				{
					seekBar.setMax(audioService.getDuration());

					// The title is replaced only when no title view was found yet, no text is
					// stored, or it reads "no track", so an error message or other set text is
					// kept.
					if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					int timeMs = audioService.getPosition();
					String time;
					if (timeMs != -1)
					{
						seekBar.setProgress(timeMs);
						time = TimeFormatter.format(timeMs);
					}
					else
					{
						seekBar.setProgress(0);
						time = "0:00";
					}
					setCurrentTimeText(time);

					int duration = audioService.getDuration();
					setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

					// Starts the once-a-second progress chain; progressRunner keeps reposting
					// itself for as long as playback continues.
					if (audioService.isPlaying())
					{
						// Update current media position after 1 second
						seekBar.postDelayed(progressRunner, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
					{
						// Only moves made by the user seek, and only when the service is playing
						// this playlist; the time label follows the thumb either way.
						if (fromUser && (audioService != null))
						{
							// Seek to this position
							if (isPlayingThisPlaylist())
							{
								audioService.seekTo(progress);
							}

							// Update time field
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar)
					{
					}

					@Override
					public final void onStopTrackingTouch(SeekBar bar)
					{
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}

			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlink();

			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.notifyDataSetChanged();
			}
		}
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		// The pause button shows only while playing this playlist; in every other case the play
		// button shows.
		boolean showPause = playing && isPlayingThisPlaylist();
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}

	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}

	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	/**
	 * statusText is stored before the view lookup, so the title is kept in the saved state even
	 * when the view does not exist yet.
	 */
	private void setTrackTitle(String text)
	{
		statusText = text;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}

	private void startBlink()
	{
		if (blinkRunner != null)
		{
			blinkRunner.start();
		}
	}

	private void stopBlink()
	{
		// Stopping also makes the time text visible, so a blink cut off halfway never leaves it
		// hidden.
		if ((blinkRunner != null) && (currentTimeView != null))
		{
			blinkRunner.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Plays the indicated track
	 */
	private void playTrack(int playPosition)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(playPosition);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (((adapter != null ? adapter.getItem(playPosition) : null) != null) && (audioService != null))
		{
			// Copy the current playlist to the audio service
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoPlay(false);

			// Start the audio service with a playlist index to start with
			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			serviceIntent.putExtra("com.VelviFen.extra.TRACK_INDEX", playPosition);
			startService(serviceIntent);

			// Cleared so the next setTrackTitle looks the title view up again.
			trackTitleView = null;

			if (!serviceBound)
			{
				bindRequested = true;
				bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlayerUi();
		}
	}

	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			switch (v.getId())
			{
				case R.id.play:
				{
					// Plays the playlist's current index, or index 0 when there is no playlist,
					// after handing the playlist to the service.
					if (audioService != null)
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;

						Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						serviceIntent.putExtra("com.VelviFen.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
						serviceIntent.putExtra("com.VelviFen.extra.PLAYER_TYPE", 0);
						startService(serviceIntent);

						getEventName();
						getActivityTitleForAnalytics();
					}
					break;
				}
				case R.id.pause:
				{
					if (audioService != null)
					{
						startService(new Intent(audioService.getPauseAction(), null, this,
								audioService.getClass()));
					}
					break;
				}
				case R.id.stop:
				{
					if (audioService != null)
					{
						startService(new Intent(audioService.getStopAction(), null, this,
								audioService.getClass()));
					}
					break;
				}
				case R.id.prev:
				{
					// While this playlist is playing, prev and next go to the service; otherwise
					// only this playlist's current index moves and the rows are redrawn, and no
					// playback starts.
					if (isPlayingThisPlaylist())
					{
						startService(new Intent(audioService.getPreviousAction(), null, this,
								audioService.getClass()));
					}
					else if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				}
				case R.id.next:
				{
					if (isPlayingThisPlaylist())
					{
						startService(new Intent(audioService.getNextAction(), null, this,
								audioService.getClass()));
					}
					else if (playlist != null)
					{
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				}
				case R.id.indicator_shuffle:
				{
					// The shuffle button toggles between the two modes and shows a toast for the
					// new one.
					if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					{
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					}
					else
					{
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
					break;
				}
				case R.id.indicator_repeat:
				{
					// The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to
					// OFF.
					Playlist.RepeatMode repeatMode = getRepeatMode();
					switch (repeatMode)
					{
						case OFF:
						{
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;
						}
						case ONE_TRACK:
						{
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							break;
						}
						case ALL_TRACKS:
						{
							setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;
						}
						default:
						{
							break;
						}
					}
					break;
				}
				default:
				{
					break;
				}
			}
		}
	}

	@Override
	public final void onItemClick(int listIndex)
	{
		// A negative index, such as RecyclerView's -1 for no position, is ignored.
		if (listIndex < 0)
		{
			return;
		}

		// Play the track at the list index
		playTrack(listIndex);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds a row's context menu: the group id carries the action and the item id carries the row
	 * index, which onContextItemSelected reads back. The ringtone entry appears only on devices
	 * with a phone radio.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int listIndex)
	{
		final int FIRST = 0;
		if ((playlist != null) && playlist.isValidIndex(listIndex))
		{
			AudioItem item = playlist.getItem(listIndex);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(MENU_TRACK_INFO, listIndex, FIRST, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony())
			{
				menu.add(MENU_RINGTONE, listIndex, FIRST, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled)
			{
				menu.add(MENU_NOTIFICATION, listIndex, FIRST, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled)
			{
				menu.add(MENU_ALARM, listIndex, FIRST, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled)
			{
				menu.add(MENU_SHARE, listIndex, FIRST, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * No TelephonyManager is taken to mean telephony is present; only PHONE_TYPE_NONE reports its
	 * absence.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (manager != null)
		{
			int phoneType = manager.getPhoneType();
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
			{
				return (false);
			}
		}
		return (true);
	}

	/**
	 * Checks if the external storage is mounted for writing
	 */
	private static boolean isExternalStorageMounted()
	{
		String state = Environment.getExternalStorageState();
		return (Environment.MEDIA_MOUNTED.equals(state));
	}

	/**
	 * Accepts only the TYPE_ constants and throws for any other value, including the PERMISSION_
	 * numbers, so callers must map a PERMISSION_ value to a TYPE_ value first.
	 */
	private String getSetTypeName(int ringtoneType)
	{
		int nameResId;
		switch (ringtoneType)
		{
			case TYPE_ALARM:
			{
				nameResId = R.string.alarm_sound;
				break;
			}
			case TYPE_RINGTONE:
			{
				nameResId = R.string.ringtone;
				break;
			}
			case TYPE_NOTIFICATION:
			{
				nameResId = R.string.notification_sound;
				break;
			}
			default:
			{
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}

		return (getString(nameResId));
	}

	/**
	 * Checks in order for mounted storage, a playlist, a valid item, an item that is not a live
	 * stream, and telephony for ringtones, showing a toast at the first failure; otherwise
	 * SetRingtoneService receives the item, the playlist folder and the sound kind.
	 */
	private void setAsMedia(int whichTrack, int ringtoneType)
	{
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(whichTrack))
				{
					item = playlist.getItem(whichTrack);
				}
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						// Live streams cannot be set as a sound
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSetTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && (ringtoneType == TYPE_RINGTONE))
					{
						// Ringtones can only be set on telephony devices
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						// Start service to do this
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.VelviFen.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.VelviFen.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.VelviFen.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSetTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Records the request, then asks for storage permission when it is missing: with a rationale
	 * dialog first if the system advises one, or directly otherwise, using the sound kind as
	 * request code. With the permission already held it maps the kind to a TYPE_ value, runs
	 * setAsMedia and clears the request.
	 */
	private void setAsTypeWithPermission(int type, int which)
	{
		pendingType = type;
		pendingRequest = which;

		if (ContextCompat.checkSelfPermission(this, WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, WRITE_EXTERNAL_STORAGE))
			{
				// Explain why the permission is needed
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialog, int button)
							{
								switch (button)
								{
									case DialogInterface.BUTTON_NEGATIVE:
									{
										pendingType = -1;
										pendingRequest = -1;
										return;
									}
									case DialogInterface.BUTTON_POSITIVE:
									{
										// The request code is pendingType, so
										// onRequestPermissionsResult can tell which sound was
										// requested.
										ActivityCompat.requestPermissions(Audio273956.this,
												new String[]{WRITE_EXTERNAL_STORAGE}, pendingType);
										return;
									}
									default:
									{
										pendingType = -1;
										pendingRequest = -1;
										return;
									}
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								pendingType = -1;
								pendingRequest = -1;
							}
						});
				return;
			}
			ActivityCompat.requestPermissions(this, new String[]{WRITE_EXTERNAL_STORAGE}, type);
			return;
		}

		// Permission is available so do what was requested
		switch (type)
		{
			case PERMISSION_RINGTONE:
			{
				setAsMedia(which, TYPE_RINGTONE);
				break;
			}
			case PERMISSION_NOTIFICATION:
			{
				setAsMedia(which, TYPE_NOTIFICATION);
				break;
			}
			case PERMISSION_ALARM:
			{
				setAsMedia(which, TYPE_ALARM);
				break;
			}
			default:
			{
				break;
			}
		}

		// Clear pending requests
		pendingType = -1;
		pendingRequest = -1;
	}

	/**
	 * Finishes a storage permission request started by setAsTypeWithPermission, using the stored
	 * index. grantResults is empty when the request was interrupted, which counts as a denial; the
	 * pending request is cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case PERMISSION_RINGTONE:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsMedia(pendingRequest, TYPE_RINGTONE);
				}
				break;
			}
			case PERMISSION_NOTIFICATION:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsMedia(pendingRequest, TYPE_NOTIFICATION);
				}
				break;
			}
			case PERMISSION_ALARM:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsMedia(pendingRequest, TYPE_ALARM);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		// Clear pending requests
		pendingType = -1;
		pendingRequest = -1;
	}

	/**
	 * Before Android M (API 23) apps can write system settings without asking, so true is
	 * returned.
	 */
	private boolean canWriteSettings()
	{
		boolean canWrite;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canWrite = Settings.System.canWrite(this);
		}
		else
		{
			canWrite = true;
		}

		return (canWrite);
	}

	/**
	 * Records the request and asks to open the system write-settings screen; a positive answer
	 * keeps the pending values for onActivityResult, and any other answer or a cancel clears them.
	 */
	private void requestWriteSettingsPermission(int type, int which)
	{
		pendingType = type;
		pendingRequest = which;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int button)
					{
						switch (button)
						{
							case DialogInterface.BUTTON_NEGATIVE:
							{
								pendingType = -1;
								pendingRequest = -1;
								return;
							}
							case DialogInterface.BUTTON_POSITIVE:
							{
								// Open the system screen to grant the permission
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.VelviFen"));
								startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
								return;
							}
							default:
							{
								pendingType = -1;
								pendingRequest = -1;
								return;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingType = -1;
						pendingRequest = -1;
					}
				});
	}

	/**
	 * One listener serves both buttons and tells them apart by the button constant; the cancel
	 * listener handles back presses and taps outside the dialog.
	 */
	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener onClickListener,
								   DialogInterface.OnCancelListener onCancelListener)
	{
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}

	/**
	 * Empty or null messages are ignored; the single Toast is reused and its text replaced.
	 */
	private void showToast(String message)
	{
		if ((message != null) && (message.length() > 0))
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Builds "Title (Artist, Album, Year)" from whichever parts are present, then appends the
	 * shareable URI after a space. For example, title "T" with artist "A" and album "B" gives "T
	 * (A, B)". A missing title falls back to the URI alone, and the result is wrapped in the
	 * listening_to string.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String nowPlayingText = "";
		if (item != null)
		{
			String track = item.title;
			if ((track != null) && (track.length() > 0))
			{
				String artistName = item.artist;
				String albumName = item.album;
				String year = item.year;

				// Format is Title (Artist, Album, Year)
				boolean hasArtistName = ((artistName != null) && (artistName.length() > 0));
				boolean hasAlbumName = ((albumName != null) && (albumName.length() > 0));
				boolean hasYear = ((year != null) && (year.length() > 0));

				if (hasArtistName || hasAlbumName || hasYear)
				{
					String songInfo = track + " (";
					if (hasArtistName)
					{
						songInfo += artistName;
						if (hasAlbumName)
						{
							songInfo += ", " + albumName;
						}
						if (hasYear)
						{
							songInfo += ", " + year;
						}
					}
					else if (hasAlbumName)
					{
						songInfo += albumName;
						if (hasYear)
						{
							songInfo += ", " + year;
						}
					}
					else if (hasYear)
					{
						songInfo += year;
					}
					track = songInfo + ")";
				}

				if (item.hasShareableUri())
				{
					if (track.length() > 0)
					{
						track += " ";
					}
					track += item.uri;
				}

				nowPlayingText = track;
			}
			else
			{
				// Show filename
				String filename = item.uri;
				if ((filename != null) && (filename.length() > 0))
				{
					nowPlayingText = item.uri;
				}
			}
		}

		return (getString(R.string.listening_to, nowPlayingText));
	}

	/**
	 * Asks the manager to load the saved playlist file, accepting a copy no older than maxAge; the
	 * manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAge)
	{
		// Start service to load playlist
		Intent intent = new Intent("com.VelviFen.Audio273956.PlaylistManager.action.LOAD", null, this, Audio273956_PlaylistManager.class);
		intent.putExtra("com.VelviFen.PlaylistManager.extra.FILENAME", "Audio273956_playlist.json");
		intent.putExtra("com.VelviFen.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * A null URL is never new, so no stream info download starts for it.
	 */
	private boolean isNewHtml(String url)
	{
		return (url != null) && !url.equals(lastBadHtml);
	}

	/**
	 * True only when the cache service is bound and the named file exists at the path the cache
	 * service gives for it.
	 */
	private boolean hasCachedFile(String fileName)
	{
		return (cacheService != null) && (fileName != null) && (fileName.length() > 0) &&
				new File(cacheService.getItemPath(fileName)).exists();
	}

	/**
	 * Fills the dialog fields for a stream: with real stream info the title becomes the item
	 * title, two line breaks and the song title, and the stream section lists status, listener
	 * counts and bitrate; with no info only the title and description are set. Artist, album and
	 * year are blanked so their sections hide.
	 */
	private void fillStreamTrackInfo(AudioItem item, StreamInfo streamInfo)
	{
		String shoutcast;
		// StreamInfo.empty() is compared by reference, so only that exact instance counts as no
		// info.
		if ((streamInfo != null) && (streamInfo != StreamInfo.empty()))
		{
			String endl = System.getProperty("line.separator");
			trackInfoTitle = streamInfo.getSongTitle().length() > 0 ? item.title + endl + endl + streamInfo.getSongTitle() : item.title;
			shoutcast = new StringBuilder()
					.append(getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
					.append(endl)
					.append(getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners))
					.append(endl)
					.append(getString(R.string.metadata_peak_listeners, streamInfo.peakListeners))
					.append(endl)
					.append(getString(R.string.metadata_max_listeners, streamInfo.maxListeners))
					.append(endl)
					.append(getString(R.string.metadata_bitrate, streamInfo.bitrate))
					.toString();
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Clears the fetch state at once, then on the handler's thread swaps the progress dialog for
	 * the track info dialog, filled and scrolled to the top.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo streamInfo)
	{
		infoTask = null;
		pendingItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					// Close progress dialog
					removeDialog(DIALOG_PROGRESS);

					// Show track info dialog
					fillStreamTrackInfo(item, streamInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Gives the manager a named playlist with the current modes and no tracks added here, then
	 * asks it to expand the resource arrays into it and save the result; PLAYLIST_EXPANDED later
	 * brings the finished playlist back.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.VelviFen.Audio273956.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio273956_PlaylistManager.class);

		// Set current playlist and start expander service
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.name = "Audio273956/playlist_15";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio273956_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.VelviFen.PlaylistManager.extra.FILES_RES_ID", R.array.Audio273956_track_files);
		intent.putExtra("com.VelviFen.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio273956_track_titles);
		intent.putExtra("com.VelviFen.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio273956_track_descriptions);
		intent.putExtra("com.VelviFen.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio273956_track_types);
		intent.putExtra("com.VelviFen.PlaylistManager.extra.FILENAME", "Audio273956_playlist.json");
		intent.putExtra("com.VelviFen.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * The manager saves whatever it holds as its current playlist, so this playlist is set there
	 * before the SAVE request is sent.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.VelviFen.Audio273956.PlaylistManager.action.SAVE", null, this, Audio273956_PlaylistManager.class);
		intent.putExtra("com.VelviFen.PlaylistManager.extra.FILENAME", "Audio273956_playlist.json");
		Audio273956_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Expands the refresh entry's action view when the entry exists; otherwise progressActive is
	 * left true so onCreateOptionsMenu starts the animation once the entry is built.
	 */
	private void startRefreshAnimation()
	{
		boolean startLater;
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startLater = false;
		}
		else
		{
			// Start once the menu item exists
			startLater = true;
		}
		progressActive = startLater;
	}

	/**
	 * Clears progressActive even when no entry exists, so a deferred start is dropped too.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		progressActive = false;
	}
}
