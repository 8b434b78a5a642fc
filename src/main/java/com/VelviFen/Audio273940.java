/*
 * Lists one audio playlist and controls playback through a bound AudioService by sending it start
 * intents, with per-track actions for setting a ringtone, notification or alarm sound, sharing,
 * viewing track details and managing cached downloads. onStart binds the service and registers
 * three local broadcast receivers, and onStop saves an expandable playlist, unbinds the service
 * and unregisters the receivers. The playlist is either built at once from resource arrays or,
 * when expandable, loaded or expanded by the playlist manager service, whose broadcasts replace
 * the playlist field, sync it into the service and refresh the list. Shuffle and repeat modes
 * persist in shared preferences and are pushed to both the local and the service playlist, and the
 * permission flows carry their target track through pendingRequestCode and pendingTrackIndex.
 */
package com.VelviFen;

import android.Manifest;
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
import android.media.RingtoneManager;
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

import com.VelviFen.AudioService.PlaybackState;
import com.VelviFen.CacheItem.CacheState;
import com.VelviFen.Playlist.AdvanceReason;
import com.VelviFen.Playlist.ExpandMode;
import com.VelviFen.Playlist.RepeatMode;
import com.VelviFen.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the transport and indicator buttons, and it is the
 * adapter's item-click and context-menu listener, so a row tap arrives at onItemClick and a long
 * press at onCreateItemContextMenu.
 */
public class Audio273940 extends AndromoActivity
	implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener
{
	/**
	 * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
	 * about the "material" parent.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private CacheSyncTask cacheSyncTask;
	
    /**
     * Resolved once in onCreate; used to put the app name into share text when nothing better is
     * available.
     */
    int appNameResId = -1;
    /**
     * Last text passed to setTrackTitle. It is saved under "StatusText" and compared with the
     * no_track string to decide whether the title line needs refreshing or clearing.
     */
    private String trackTitle;
	/**
	 * Inflated content of the track details dialog (id 2); onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the details dialog. It is restored after layout when a description
	 * is shown and reset to 0 whenever new details arrive.
	 */
	int trackInfoScrollY;
	/**
	 * Texts shown in the details dialog. They survive configuration changes through the saved
	 * state bundle, and an empty or null value hides that section of the dialog.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose details are being fetched while the progress dialog (id 3) is up. If it is still
	 * set when state is restored, onCreate treats the details dialog as showing. It is cleared
	 * when the fetch finishes, fails or is cancelled.
	 */
	AudioItem pendingItem;
	/**
	 * Running details fetch. It is cancelled and cleared in onDestroy and when the progress dialog
	 * is cancelled.
	 */
	InfoTask infoTask;
	/**
	 * URI of the live stream whose info fetch failed with one of the recorded error codes.
	 * isNewInfoHtml compares against it so the download is skipped for that URI. It is volatile so
	 * a write on one thread is seen by a read on another.
	 */
	volatile String lastInfoHtml;
	/**
	 * True when the track arrays need expansion by the playlist manager. It decides whether onStop
	 * saves the playlist, whether onRestart reloads it and whether the refresh action is offered.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next refreshTrackList or service connection starts track 0 if the service is
	 * idle; both places reset it after use.
	 */
	private boolean autoPlayFirst;
	/**
	 * Set just before the activity hands back a retained object on a configuration change and
	 * cleared again in onPause.
	 */
	private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Menu item that shows expansion progress. It is null until onCreateOptionsMenu runs, or when
     * the refresh action is removed.
     */
    private MenuItem refreshMenuItem;
	/**
	 * Records that progress should be shown but the menu item did not exist yet, so
	 * onCreateOptionsMenu expands it once it does. The flag is also saved across restarts.
	 */
	private boolean refreshPending;
	/**
	 * Keeps the refresh action in the options menu; set whenever the playlist is expandable.
	 */
	private boolean needRefreshAction;
    boolean showingTrackInfo;
	/**
	 * Permission flow target: request codes 1, 2 and 3 mean ringtone, notification and alarm, and
	 * -1 in either field means no request is pending. These values must outlive the asynchronous
	 * permission and settings callbacks.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Gates for the context menu entries and for their handlers in onContextItemSelected; an entry
	 * is added and acted on only while its flag is true.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;

	/**
	 * When false, onCreateOptionsMenu removes the share action from the inflated menu.
	 */
	private boolean shareMenuEnabled = true;

	/**
	 * Inflates the options menu, then trims it: the share action is forced onto the toolbar with
	 * its icon or removed, and the refresh action is kept only for expandable playlists.
	 */
	@Override
    public boolean onCreateOptionsMenu(Menu menu)
	{
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled)
		{
			MenuItem share = menu.findItem(R.id.share);
			if (share != null)
			{
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				int iconResId = R.drawable.ic_share_black_24dp;
				if (share != null)
				{
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(iconResId);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
        // The captured item is what showRefreshMenuItem and hideRefreshMenuItem act on. If
        // progress was requested before the menu existed, refreshPending is still true and the
        // progress view is expanded now.
        if (needRefreshAction)
		{
        	refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshPending)
			{
				showRefreshMenuItem();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// The three-argument super call is the base activity's own menu hook, which receives the
		// inflater and this menu.
		return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

	/**
	 * Second step of setting a sound, after write-settings access is known. The request code and
	 * track are stored first because the rationale dialog and the runtime permission prompt finish
	 * asynchronously. Codes 1, 2 and 3 double as permission request codes, so
	 * onRequestPermissionsResult can map the answer back to the ringtone type.
	 */
	private void checkStoragePermissionAndSet(int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED)
		{
			// The rationale dialog explains the storage request. Only the positive button asks for
			// the permission; the negative button and cancelling drop the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE :
									ActivityCompat.requestPermissions(Audio273940.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingRequestCode);
									break;
								default :
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
					});
			}
			else
			{
				// No rationale is needed, so the system prompt is shown directly with the same
				// request code.
				ActivityCompat.requestPermissions(this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		}
		else
		{
			// Permission is already granted, so the sound is set at once. For example, code 2
			// becomes TYPE_NOTIFICATION, and the pending fields are cleared because no callback
			// will follow.
			switch (requestCode)
			{
				case 1 :
					setAsRingtoneOrAlarm(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2 :
					setAsRingtoneOrAlarm(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3 :
					setAsRingtoneOrAlarm(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * First step when the app may not change system settings. It asks for confirmation and then
	 * opens the system screen with request code 50, and onActivityResult resumes the flow from the
	 * stored pending values.
	 */
	private void requestWriteSettingsAndSet(final int requestCode, final int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public final void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE :
							Intent intent = new Intent(
								Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The package URI opens the write-settings page for this app rather
							// than the general list.
							intent.setData(Uri.parse("package:com.VelviFen"));
							startActivityForResult(intent, 50);
							break;
						default :
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			});
	}

	/**
	 * Request code 50 returns from the write-settings screen. Access is re-checked because the
	 * user can come back without granting it. If access was granted and a target is pending, the
	 * flow continues with the storage permission step. Otherwise the target is dropped. Every code
	 * also reaches the base class.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case 50 :
			{
				if (canWriteSettings())
				{
					if (pendingRequestCode != -1 && pendingTrackIndex != -1)
					{
						checkStoragePermissionAndSet(pendingRequestCode, pendingTrackIndex);
					}
				}
				else
				{
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Completes a storage permission request using the track stored in pendingTrackIndex. An empty
	 * grantResults array means the prompt was dismissed, so nothing is set. The pending fields are
	 * cleared for every request code, including those passed to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
		int[] grantResults)
	{
		switch (requestCode)
		{
			case 1 :
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtoneOrAlarm(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2 :
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtoneOrAlarm(pendingTrackIndex,
						RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3 :
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtoneOrAlarm(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default :
				super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Checks preconditions in order (storage mounted, playlist present, valid index, not a live
	 * stream, phone radio available for ringtones) and shows a toast and stops at the first
	 * failure. On success it hands the item, playlist folder and type to SetRingtoneService, whose
	 * outcome is broadcast to SetRingtoneReceiver.
	 */
	private void setAsRingtoneOrAlarm(int trackIndex, int type)
	{
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem audioItem = null;
				if (playlist.isValidIndex(trackIndex))
				{
					audioItem = playlist.getItem(trackIndex);
				}
				if (audioItem != null)
				{
					if (audioItem.type.isLiveStream())
					{
						Toast.makeText(Audio273940.this,
							getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeName(type)),
							Toast.LENGTH_LONG).show();
						return;
					}
					// Only the ringtone type needs telephony; notification and alarm sounds are
					// still allowed on devices without a phone radio.
					if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(Audio273940.this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(Audio273940.this,
						SetRingtoneService.class);
					// The folder travels with the item so the service can resolve a relative asset
					// URI the same way the details fetch does.
					intent.putExtra("com.VelviFen.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.VelviFen.SetRingtoneService.AUDIO_FOLDER",
						playlist.folder);
					intent.putExtra("com.VelviFen.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				}
				else
				{
					Toast.makeText(Audio273940.this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(Audio273940.this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(Audio273940.this,
				getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(type)),
				Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps a RingtoneManager type to its display label for toasts. Any other value throws
	 * IllegalArgumentException, so callers must pass only the ringtone, notification or alarm
	 * constants.
	 */
	private String getRingtoneTypeName(int type)
	{
		int resId = 0;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE :
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION :
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM :
				resId = R.string.alarm_sound;
				break;
			default :
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	/**
	 * Before API 23 no special grant is needed, so the result is true. From API 23 on,
	 * Settings.System.canWrite decides.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= 23)
		{
			return Settings.System.canWrite(Audio273940.this);
		}
		return true;
	}

	/**
	 * Reports true unless the telephony manager says PHONE_TYPE_NONE; a missing telephony manager
	 * also counts as having service.
	 */
	private boolean hasPhoneService()
	{
		boolean hasService = true;
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(
			Context.TELEPHONY_SERVICE);
		if (telephonyManager != null)
		{
			if (telephonyManager.getPhoneType() ==
				TelephonyManager.PHONE_TYPE_NONE)
			{
				hasService = false;
			}
		}
		return hasService;
	}

	/**
	 * Setup order matters: the control views are inflated and wired first, then the list and its
	 * layout manager, then saved state is restored, and only then is the playlist source chosen,
	 * because loading and refreshTrackList need recyclerView and layoutManager.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio273940_activity_title);
        
        // The stub is replaced by the music controls layout; if inflation yields nothing, the stub
        // is hidden so no empty space remains.
        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        if (musicControls != null)
        {
        	musicControls.setLayoutResource(R.layout.music_controls);        	
			musicControls.setInflatedId(0xffffffff);
			View content = musicControls.inflate();
			if (content == null)
			{
				musicControls.setVisibility(View.GONE);
			}
        }

        // Play and pause are kept in fields because updatePlayPauseButtons toggles them often; the
        // other buttons only need their listener.
        if (playButton == null)
        {
        	playButton = (ImageButton)findViewById(R.id.play);
        }
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
        if (pauseButton == null)
        {
        	pauseButton = (ImageButton)findViewById(R.id.pause);
        }
		if (pauseButton != null)
		{
        	pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev); 
        if (prevButton != null)
        {
        	prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next); 
        if (nextButton != null)
        {
        	nextButton.setOnClickListener(this);
        }
		ImageButton shuffleIndicator =
			(ImageButton)findViewById(R.id.indicator_shuffle); 
        if (shuffleIndicator != null)
        {
        	shuffleIndicator.setOnClickListener(this);
        }
		ImageButton repeatIndicator =
			(ImageButton)findViewById(R.id.indicator_repeat); 
        if (repeatIndicator != null)
        {
        	repeatIndicator.setOnClickListener(this);
        }

        // The list has fixed-size rows and a vertical linear layout; saveListPosition and
        // restoreListPosition depend on this layoutManager.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks appNameResId as not yet set.
        if (appNameResId == -1)
        {
        	appNameResId = AppUtils.getAppNameResId(this);
        }

        // Local copy that is also true when a details fetch was in progress. Below, it selects a
        // maximum age of 0 instead of one day when loading the saved playlist.
        boolean showingTrackInfo = false;

        if (savedInstanceState != null)
        {
        	showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        	this.showingTrackInfo = showingTrackInfo;
        	lastInfoHtml = savedInstanceState.getString("LastBad7Html");
        	pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
        	if (pendingItem != null)
        	{
        		showingTrackInfo = true;
        	}
        	trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
        	trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
        	trackInfoYear = savedInstanceState.getString("TrackInfoYear");
        	trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
        	trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
        	trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
        	// The status text is reapplied so the title line shows the same text after a
        	// configuration change.
        	trackTitle = savedInstanceState.getString("StatusText");
        	if (trackTitle != null)
        	{
        		setTrackTitle(trackTitle);
        	}
        	// These flags are restored so the refresh spinner and the menu's refresh action come
        	// back after a configuration change, even while the manager is still busy.
        	refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
        	needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
        	playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent args = getIntent();
        if (args != null)
        {
        	// The auto-play request from the launching intent is honoured only on first creation;
        	// after a restore it is -1, so rotating the screen does not restart the track.
        	autoPlayTrack = savedInstanceState == null ? args.getIntExtra("AutoPlayTrack", -1) : -1;
        	args.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;
        // When the manager is idle, an expandable playlist is loaded from its saved file with a
        // maximum age of 24*60*60*1000 = 86,400,000 ms (one day), or 0 when details were showing.
        // A plain playlist is built synchronously from the resource arrays with the saved shuffle
        // and repeat modes and listed at once.
        if (!Audio273940_PlaylistManager.isLoadingOrExpanding(this))
        {
        	playlistExpandable = Playlist.isExpandable(this, 
        		R.array.Audio273940_track_types, R.array.Audio273940_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				loadPlaylist(showingTrackInfo ? 0 : 24 * 60 * 60 * 1000);
			}
			else
			{
	        	Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
	        	expander.name = "Audio273940/playlist_10";
	        	expander = expander.addTracks(this, R.array.Audio273940_track_files,
	        		R.array.Audio273940_track_titles, 
	        		R.array.Audio273940_track_descriptions,
	        		R.array.Audio273940_track_types);
	        	
	        	expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
	        	expander.shuffleMode = getShuffleModeOrDefault();
	        	expander.repeatMode = getRepeatModeOrDefault();
	        	expander.ownerClassName = getClass().getName();
	        	playlist = expander.build();
	        	refreshTrackList();
			}
        }
		else
        {
	        // The manager is already loading or expanding, so its broadcast will deliver the
	        // playlist. Only on first creation is expandability computed here, because otherwise
	        // it came from the saved bundle.
	        if (savedInstanceState == null)
	        {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio273940_track_types, R.array.Audio273940_track_files);
	        }
			if (Audio273940_PlaylistManager.isExpanding(this))
			{
				showRefreshMenuItem();
			}
        }

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this,
			(LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(
			Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// -1 means no toolbar text color is known yet, so applyThemeColors derives the colors from
		// the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}
	
	/**
	 * The list position is saved on every pause so restoreListPosition can return to it after the
	 * playlist is rebuilt.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}

	/**
	 * On return from the background, an expandable playlist is refreshed according to the
	 * manager's stored status: EXPANDED triggers a new expansion, SAVED reloads the file with a
	 * one-day maximum age, and any other status leaves the current list alone.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Audio273940_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else
			if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();		
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// The flag is set before the base class supplies the object to retain.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * pendingItem is written only while a fetch runs, so a restore without it does not reopen the
	 * progress flow. The scroll offset is read from the live dialog only when it is showing;
	 * otherwise the key is absent and onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastInfoHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", trackTitle);
	}

	/**
	 * Binds the playback service once, guarded by serviceBound and bindRequested, with
	 * BIND_AUTO_CREATE so binding also creates it. Each receiver is registered only while its
	 * field is null, so a second onStart without onStop cannot register twice.
	 * updatePlayerControls then shows the idle state until onServiceConnected updates it.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindRequested)
		{
    		bindRequested = true;
    		Intent serviceIntent = new Intent("com.VelviFen.audio.action.START", null,
    			this, AudioService.class);
    		serviceIntent.putExtra("com.VelviFen.extra.PLAYER_TYPE", 0);
    		bindService(serviceIntent, audioServiceConnection,
    			Context.BIND_AUTO_CREATE);
		}
		
		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
				"com.VelviFen.broadcast.STATE_CHANGED");
			filter.addAction("com.VelviFen.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.VelviFen.broadcast.POSITION_CHANGED");
			filter.addAction("com.VelviFen.broadcast.TRACK_CHANGED");
			filter.addAction("com.VelviFen.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
				"com.VelviFen.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.VelviFen.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
				"com.VelviFen.Audio273940.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.VelviFen.Audio273940.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.VelviFen.Audio273940.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.VelviFen.Audio273940.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.VelviFen.Audio273940.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		
		updatePlayerControls();
	}
	
	@Override
	protected void onUserLeaveHint()
	{
		return;
	}

	/**
	 * Teardown order: the playlist is saved unless the manager is already saving or expanding, the
	 * cache task is cancelled, the service is unbound if a bind was even requested, and the
	 * receivers are unregistered. The cached title view and seek bar are then dropped, which also
	 * lets progressRunnable stop at its next tick.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		if (playlistExpandable)
		{
			boolean savePlaylist = !Audio273940_PlaylistManager.isSavingOrExpanding(this);
			if (savePlaylist)
			{
				savePlaylist();
			}
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || bindRequested)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cleared so setTrackTitle and updatePlayerControls look the views up again after restart.
		trackTitleView = null;
		seekBar = null;

		hideRefreshMenuItem();
		stopBlinking();
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this,
			(LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * The running details fetch is cancelled and its references dropped before the base class
	 * destroys the activity.
	 */
	@Override
    public void onDestroy()
	{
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
	 * Builds the two managed dialogs. Id 2 shows track details and keeps its inflated view in
	 * trackInfoView; its OK button and cancelling both clear showingTrackInfo. Id 3 is an
	 * indeterminate progress dialog whose cancel stops the fetch and removes the dialog, so the
	 * next showDialog(3) builds a new one.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			case 2 :
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialogInterface, int which)
						{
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
			case 3 :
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
							removeDialog(3);
						}
					}
				});
				break;
			}
			default :
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Runs before each showing. For id 2 it copies the stored details into the view. For id 3 it
	 * starts the fetch whose result later replaces this dialog with id 2.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == 2)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
				{
					// An empty or missing title falls back to the track_has_no_title string
					// instead of a blank line.
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
						trackInfoTitle : getString(R.string.track_has_no_title));
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				// Each optional section (artist, album, year, stream statistics, description)
				// shows its heading, divider and text only when its string is non-empty; otherwise
				// all three views are hidden.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null)
					{
						artistText.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null)
					{
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null)
					{
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null)
					{
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// restore the scroll position once the dialog is laid out
							scrollView.post(new Runnable()
							{
								@Override
								public final void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
						// The method returns here once the description is shown; the scroll offset
						// is restored only in this case.
						return;
					}
				}
				else
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null)
					{
						descriptionText.setVisibility(View.GONE);
					}
				}
				return;
			}
		}
		else
		if (id == 3)
		{
			// Chooses how to fetch details for pendingItem. A live stream downloads stream info
			// unless its URI equals lastInfoHtml, in which case empty info is shown at once. An
			// asset is read through a file descriptor by AssetInfoTask, and any other item is read
			// by URI with FileInfoTask. With no pending item, the progress dialog is removed.
			final AudioItem audioItem = pendingItem;
			if (audioItem != null)
			{
				if (audioItem.type.isLiveStream())
				{
					if (isNewInfoHtml(audioItem.uri))
					{
						pendingItem = audioItem;
						Downloader.Listener listener = new Downloader.Listener()
						{
							@Override
							public void onStreamInfo(StreamInfo info)
							{
								showTrackInfo(audioItem, info);
							}
							@Override
							public void onError(String url, int code)
							{
								// Only error codes -3 and -1 record the URL, so isNewInfoHtml
								// returns false for it and the next request shows empty info
								// instead of downloading again.
								if (code == -3 || code == -1)
								{
									lastInfoHtml = url;
								}
							}
						};
						Downloader task = new Downloader(listener);
						infoTask = task;
						task.execute(new String[] { audioItem.uri });
						return;
					}
					showTrackInfo(audioItem, StreamInfo.empty());
					return;
				}
				pendingItem = audioItem;
				TrackInfoListener listener = new TrackInfoListener()
				{
					@Override
					public void onTrackInfo(final TrackInfo tags)
					{
						// The tags are copied into locals and applied through handler.post, so
						// dialog changes run on the looper the handler was created on.
						final String title = tags.title, album = tags.album, artist = tags.artist, year = tags.year;
						infoTask = null;
						pendingItem = null;
						if (handler != null)
						{
							handler.post(new Runnable()
							{
								@Override
								public final void run()
								{
									removeDialog(3);
									// An empty or missing tag title falls back to the playlist
									// item's own title; the stream statistics section is cleared
									// because it applies only to live streams.
									trackInfoTitle = title != null && title.length() > 0 ?
										title : audioItem.title;
									trackInfoAlbum = album;
									trackInfoArtist = artist;
									trackInfoYear = year;
									trackInfoShoutcast = "";
									trackInfoDescription = audioItem.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}
							});
						}
					}
				};
				if (audioItem.isAsset())
				{
					AssetInfoTask task = new AssetInfoTask(listener);
					infoTask = task;
					try
					{
						String uri = audioItem.uri;
						// The asset path is the playlist folder joined with the URI. For example,
						// folder "audio" and URI "a.mp3" give "audio/a.mp3", and a null or empty
						// folder leaves "a.mp3".
						String folder = playlist != null ? playlist.folder : null;
						String path = folder != null && !"".equals(folder) ?
							folder + "/" + uri : uri;
						task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						return;
					}
					catch (IOException e)
					{
						// openFd failed, so the fetch never starts; the task references are
						// cleared and the posted runnable closes the progress dialog and reports
						// the error.
						e.printStackTrace();
						infoTask = null;
						pendingItem = null;
						if (handler != null)
						{
							handler.post(new Runnable()
							{
								@Override
								public final void run()
								{
									removeDialog(3);
									Toast.makeText(Audio273940.this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
								}
							});
						}
						return;
					}
				}
				FileInfoTask task = new FileInfoTask(listener);
				infoTask = task;
				task.execute(new String[] { audioItem.uri });
				return;
			}
			// Nothing is pending (for example, after a cancel), so the progress dialog is closed
			// on the next loop pass.
			if (handler != null)
			{
				handler.post(new Runnable()
				{
					@Override
					public final void run()
					{
						removeDialog(3);
					}
				});
			}
		}
	}
	
	/**
	 * Checks the radio item that matches the current mode in the shuffle and repeat submenus each
	 * time the menu opens.
	 */
	@Override
    public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeMenuItem != null)
		{
			SubMenu shuffleModeMenu = shuffleModeMenuItem.getSubMenu();
			if (shuffleModeMenu != null)
			{
				// Only SEQUENTIAL maps to "off"; any other shuffle mode checks "on".
				ShuffleMode shuffleMode = getShuffleModeOrDefault();
				MenuItem itemToCheck = shuffleModeMenu.findItem(shuffleMode ==
					ShuffleMode.SEQUENTIAL ?
					R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (itemToCheck != null)
				{
					itemToCheck.setChecked(true);
				}
			}
		}
		MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeMenuItem != null)
		{
			SubMenu repeatModeMenu = repeatModeMenuItem.getSubMenu();
			if (repeatModeMenu != null)
			{
				RepeatMode repeatMode = getRepeatModeOrDefault();
				int id = R.id.repeat_mode_off;
				switch (repeatMode)
				{
					case OFF :
						id = R.id.repeat_mode_off;
						break;
					case ONE_TRACK :
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS :
						id = R.id.repeat_mode_all;
						break;
				}
				MenuItem itemToCheck = repeatModeMenu.findItem(id);
				if (itemToCheck != null)
				{
					itemToCheck.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Shuffle items leave handled false after changing the mode, so the base class also sees them.
	 * Repeat items count as handled only when a playlist exists.
	 */
	@Override
    public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		
        switch (item.getItemId())
        {
            case R.id.shuffle_mode_on :
            {
            	setShuffleMode(ShuffleMode.SHUFFLE, null);
            	break;
            }
            case R.id.shuffle_mode_off :
            {
            	setShuffleMode(ShuffleMode.SEQUENTIAL, null);
            	break;
            }
            case R.id.repeat_mode_off :
            {
            	if (playlist != null)
            	{
            		setRepeatMode(RepeatMode.OFF, null);
            		handled = true;
            	}
            	break;
            }
            case R.id.repeat_mode_single :
            {
            	if (playlist != null)
            	{
            		setRepeatMode(RepeatMode.ONE_TRACK, null);
            		handled = true;
            	}
            	break;
            }
            case R.id.repeat_mode_all :
            {
            	if (playlist != null)
            	{
            		setRepeatMode(RepeatMode.ALL_TRACKS, null);
            		handled = true;
            	}
            	break;
            }
            case R.id.goto_current_track :
            {
            	Toast.makeText(Audio273940.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            	handled = true;
            	break;
            }
            case R.id.stop :
            {
            	if (audioService != null)
            	{
            		Intent serviceIntent = new Intent(audioService.getStopAction(), null,
            			this, audioService.getClass());
            		startService(serviceIntent);	
            	}
            	handled = true;
            	break;
            }
            // The list position is saved before expansion replaces the playlist, so
            // refreshTrackList can scroll back to it.
            case R.id.refresh :
            {
            	saveListPosition();
            	expandPlaylist();
            	String eventName = getEventName();
                String label = getActivityTitleForAnalytics();
                handled = true;
            	break;
            }
            // Share text priority: the service's now-playing text plus the current item's
            // shareable URI when the service is prepared; otherwise the playlist's current item;
            // otherwise the app name. For example, a title "Song" and URI "u" give the
            // listening_to text for "Song", then a space and "u".
            case R.id.share :
            {				
            	String text = "";
            	if (audioService != null && audioService.isPrepared())
            	{
            		String title = audioService.getNowPlayingText();
            		if (title != null && title.length() > 0 &&
            			!title.equals(getString(R.string.no_track)))
            		{
            			text = getString(R.string.listening_to, title);
            		}
            		AudioItem currentItem = audioService.getCurrentItem();
            		if (currentItem != null && currentItem.hasShareableUri())
					{
						if (text.length() > 0)
						{
							text += " ";
						}
						text += currentItem.uri;
					}
            	}
            	else
        		if (playlist != null && playlist.getCurrentIndex() != -1)
            	{
            		text = buildListeningText(playlist.getCurrentItem());
            	}
            	if (text.length() == 0)
            	{
            		text = getString(R.string.listening_to,
            			AppUtils.getAppName(this, appNameResId));
            	}

            	Intent shareIntent = new Intent(Intent.ACTION_SEND);
            	shareIntent.setType("text/plain");
            	shareIntent.putExtra(Intent.EXTRA_TEXT, text);
            	startActivity(shareIntent);
            	handled = true;
            	break;
            }
            default :
            	break;
        }
        
        if (!handled)
        {
        	handled = super.onOptionsItemSelected(item);
        }
        
        return handled;
	}

	/**
	 * Builds the listening_to share text for an item. The title gets details in parentheses in the
	 * order artist, album, year, joined by ", ". For example, artist "A" and year "2001" give
	 * "Song (A, 2001)", and album "B" with year "1999" gives "Song (B, 1999)". A shareable URI is
	 * appended after a space. With no title the URI alone is used.
	 */
	private String buildListeningText(AudioItem audioItem)
	{
		String text = "";
		if (audioItem != null)
		{
			String title = audioItem.title;
			if (title != null && title.length() > 0)
			{
				String author = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasAuthor = author != null && author.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAuthor || hasAlbum || hasYear)
				{
					String details = title + " (";
					if (hasAuthor)
					{
						details += author;
						if (hasAlbum)
						{
							details += ", " + album;
						}
						if (hasYear)
						{
							details += ", " + year;
						}
					}
					else
					if (!hasAlbum)
					{
						if (hasYear)
						{
							details += year;
						}
					}
					else
					{
						details += album;
						if (hasYear)
						{
							details += ", " + year;
						}
					}
					title = details + ")";
				}
				text = audioItem.hasShareableUri() ?
					(title.length() > 0 ? title + " " : title) + audioItem.uri : title;
			}
			else
			{
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0)
				{
					text = audioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Starts a full rebuild of the playlist in the manager service. A template playlist carrying
	 * the current modes is handed over through the manager's static slot, and the resource ids,
	 * file name and save-after flag go in the intent. The spinner is shown, and the manager
	 * answers with PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist()
	{
		Intent serviceIntent = new Intent("com.VelviFen.Audio273940.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio273940_PlaylistManager.class);
    	Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    	expander.name = "Audio273940/playlist_10";
    	expander.expandMode = ExpandMode.AUTOMATIC;
    	expander.shuffleMode = getShuffleModeOrDefault();
    	expander.repeatMode = getRepeatModeOrDefault();
    	expander.ownerClassName = getClass().getName();
    	Playlist reorderPlaylist = expander.build();
    	// The manager reads this static slot, so the template must be set before startService
    	// delivers the intent.
    	Audio273940_PlaylistManager.setLoadedPlaylist(reorderPlaylist);
    	serviceIntent.putExtra("com.VelviFen.PlaylistManager.extra.FILES_RES_ID", R.array.Audio273940_track_files);
    	serviceIntent.putExtra("com.VelviFen.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio273940_track_titles);
    	serviceIntent.putExtra("com.VelviFen.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio273940_track_descriptions);
    	serviceIntent.putExtra("com.VelviFen.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio273940_track_types);
    	serviceIntent.putExtra("com.VelviFen.PlaylistManager.extra.FILENAME", "Audio273940_playlist.json");
    	serviceIntent.putExtra("com.VelviFen.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(serviceIntent);
		showRefreshMenuItem();
	}

	/**
	 * Asks the manager to read the saved playlist file if it is younger than maxAge milliseconds.
	 * The answer is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver expand
	 * instead.
	 */
	private void loadPlaylist(long maxAge)
	{    	
		Intent serviceIntent = new Intent("com.VelviFen.Audio273940.PlaylistManager.action.LOAD", null,
			this, Audio273940_PlaylistManager.class);
    	serviceIntent.putExtra("com.VelviFen.PlaylistManager.extra.FILENAME", "Audio273940_playlist.json");
    	serviceIntent.putExtra("com.VelviFen.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(serviceIntent);
	}

	/**
	 * The current playlist is passed through the manager's static slot and written to the same
	 * file that loadPlaylist reads.
	 */
	private void savePlaylist()
	{
		Intent serviceIntent = new Intent("com.VelviFen.Audio273940.PlaylistManager.action.SAVE", null,
			this, Audio273940_PlaylistManager.class);
    	serviceIntent.putExtra("com.VelviFen.PlaylistManager.extra.FILENAME", "Audio273940_playlist.json");
    	Audio273940_PlaylistManager.setLoadedPlaylist(playlist);
		startService(serviceIntent);
	}

	/**
	 * The adapter is created on first use and afterwards only given the new playlist, so the list
	 * keeps its view holders. A requested track is auto-played only when the service is stopped,
	 * or paused on a different playlist, and the request is then cleared so it fires once.
	 */
	private void refreshTrackList()
	{
		if (recyclerView != null)
		{
			if (recyclerView.getAdapter() == null)
			{
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_audio273940));
			}
			else
			{		
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}		
			restoreListPosition();
			if (playlist != null && audioService != null)
			{
				if (autoPlayTrack >= 0)
				{
					boolean isPlayingThisPlaylist =
						playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() ||
						(audioService.isPaused() && !isPlayingThisPlaylist))
					{
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
				}
				else
				{
					if (!autoPlayFirst)
					{
						return;
					}
					boolean isPlayingThisPlaylist =
						playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() ||
						(audioService.isPaused() && !isPlayingThisPlaylist))
					{
						playTrack(0);
					}
				}
				autoPlayFirst = false;
			}
		}
	}

	/**
	 * Applies the mode to the service, the local playlist and the indicator, then persists it
	 * under REPEAT_MODE with a synchronous commit, so a later getRepeatModeOrDefault reads the new
	 * value. An empty message shows no toast.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
        	showToast(message);
		}
	}

	/**
	 * Sets the mode on the local and service playlists and reshuffles the local one for SHUFFLE.
	 * The service playlist is reshuffled only when there is no local playlist or their orders
	 * differ. The mode is then persisted under PLAYLIST_MODE.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE)
			{
				if (playlist == null || !servicePlaylist.hasSameOrder(playlist))
				{
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
        	showToast(message);
		}
	}

	/**
	 * The saved preference wins. Because loadSavedShuffleMode returns SEQUENTIAL when nothing is
	 * stored, the playlist, service and SEQUENTIAL fallbacks apply only when getPrefs returns
	 * null.
	 */
	private Playlist.ShuffleMode getShuffleModeOrDefault()
	{
		ShuffleMode shuffleMode = loadSavedShuffleMode();
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else
			if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Same precedence as the shuffle mode: the saved value, which defaults to OFF when unset,
	 * comes first, then the playlist, then the service, then OFF.
	 */
	private Playlist.RepeatMode getRepeatModeOrDefault()
	{
		RepeatMode repeatMode = loadSavedRepeatMode();
		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else
			if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode constant.
	 */
	private ShuffleMode loadSavedShuffleMode()
	{
	    SharedPreferences prefs = getPrefs();
	    ShuffleMode shuffleMode = prefs != null ?
	    	ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name())) :
	    	null;
		return shuffleMode;
	}

	/**
	 * valueOf throws IllegalArgumentException if the stored name is not a RepeatMode constant.
	 */
	private Playlist.RepeatMode loadSavedRepeatMode()
	{
	    SharedPreferences prefs = getPrefs();
	    Playlist.RepeatMode repeatMode = prefs != null ?
	    	Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name())) :
	    	null;
		return repeatMode;
	}

	/**
	 * Named preferences file for the shuffle and repeat modes, separate from the activity-private
	 * preferences that hold the list position.
	 */
	private SharedPreferences getPrefs()
	{
	    return getSharedPreferences("com.VelviFen.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Scrolls to the saved first visible row, or to row 0 when none is stored.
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
	 * Stores the first fully visible row. -1 (an empty list, or no row fully visible) is stored as
	 * 0. The playlist's playback state name and current index are saved with it.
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
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Each of these setters looks its view up on first use and caches it; setTrackTitle also
	 * records the text in trackTitle even when the view is missing.
	 */
	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}
	
	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}

	private void setTrackTitle(String title)
	{
		trackTitle = title;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	/**
	 * True only when both the service and a playlist exist and the service holds the same
	 * playlist, as decided by isSamePlaylist.
	 */
	private boolean isPlayingThisPlaylist()
	{
		boolean isPlayingThisPlaylist = audioService != null && playlist != null &&
			playlist.isSamePlaylist(audioService.getPlaylist());
		return isPlayingThisPlaylist;
	}
	
	/**
	 * Looks up the seek bar again each time, because onStop clears it. If the service plays this
	 * playlist, the bar is enabled and filled from the service's position and duration, and a
	 * position or duration of -1 shows "0:00". Otherwise every control is reset to the idle "0:00"
	 * and no_track state.
	 */
	private void updatePlayerControls()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlayingThisPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.isPrepared())
				{
					seekBar.setMax(audioService.getDuration());
					// The title is taken from the service only when none is shown yet or it still
					// shows no_track, so a title set by a broadcast is not overwritten.
					if (trackTitleView == null ||
						trackTitle == null ||
						trackTitle.equals(getString(R.string.no_track)))
					{
						String title = audioService.getNowPlayingText();
						setTrackTitle(title);
					}
					int progress = audioService.getPosition();
					String text = "0:00";
					if (progress != -1)
					{
						seekBar.setProgress(progress);
						text = TimeFormatter.format(progress);
					}
					else
					{
						seekBar.setProgress(0);
					}
					setCurrentTimeText(text);
					int duration = audioService.getDuration();
					text = "0:00";
					if (duration != -1)
					{
						text = TimeFormatter.format(duration);
					}
					setTotalTimeText(text);
					if (audioService.isPlaying())
					{
						// Starts the one-second poll in progressRunnable, which reposts itself
						// while the service keeps playing.
						seekBar.postDelayed(progressRunnable, 1000);
					}
		        }
		        else
		        {
					seekBar.setProgress(0);
			    }
				// Only user drags seek, and only while the service plays this playlist; the time
				// label follows the drag whenever a service exists.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
					{
						@Override
						public void onStopTrackingTouch(SeekBar seekBar)
						{
						}
						
						@Override
						public void onStartTrackingTouch(SeekBar seekBar)
						{
						}
						
						@Override
						public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser)
						{
							if (fromUser)
							{
								if (audioService != null)
								{
									if (isPlayingThisPlaylist())
									{
										audioService.seekTo(progress);
									}
									String text = TimeFormatter.format(progress);
									setCurrentTimeText(text);
								}
							}
						}
					});
				boolean isPlaying = audioService.isPlaying();
				updatePlayPauseButtons(isPlaying);
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				String text = "0:00";
				setCurrentTimeText(text);
				setTotalTimeText(text);
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{						
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * When the menu item does not exist yet, only refreshPending is set and onCreateOptionsMenu
	 * expands the item later. When it exists, it is expanded now and the pending flag is cleared.
	 */
	private void showRefreshMenuItem()
	{
		boolean delay = refreshMenuItem == null;
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		}
		refreshPending = delay;
	}

	/**
	 * Collapses the progress view if present and clears any deferred request, so a later menu
	 * creation does not show it again.
	 */
	private void hideRefreshMenuItem()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshPending = false;
	}
	
	/**
	 * SEQUENTIAL resets the icon and tints it with the inactive color; SHUFFLE only switches the
	 * tint to the active color.
	 */
	private void updateShuffleIndicator(ShuffleMode shuffleMode)
	{
		ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicator != null)
		{
			int imageResId = R.drawable.ic_shuffle_black_24dp;
			int tintColor;
			switch (shuffleMode)
			{
				case SEQUENTIAL :
					indicator.setImageDrawable(getResources().getDrawable(imageResId));
					tintColor = inactiveColor;
					break;
				case SHUFFLE :
					tintColor = activeColor;
					break;
				default :
					indicator.setImageDrawable(getResources().getDrawable(imageResId));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * ONE_TRACK swaps in the repeat-one icon; OFF and ALL_TRACKS use the plain repeat icon. The
	 * tint shows whether repeating is on.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicator != null)
		{
			int tintColor;
			switch (repeatMode)
			{
				case OFF :
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					tintColor = inactiveColor;
					break;
				case ONE_TRACK :
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					tintColor = activeColor;
					break;
				case ALL_TRACKS :
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					tintColor = activeColor;
					break;
				default :
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
	}
	
    /**
     * Both buttons report to okListener, which tells them apart by the which argument: only
     * BUTTON_POSITIVE proceeds. Back or outside taps go to cancelListener.
     */
    private void showConfirmDialog(String message,
    	android.content.DialogInterface.OnClickListener okListener,
    	android.content.DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
            .setMessage(message)
    	    .setPositiveButton(android.R.string.ok, okListener)
    	    .setNegativeButton(android.R.string.cancel, okListener)
			.setOnCancelListener(cancelListener)
    	    .create()
    	    .show();
    }

	/**
	 * Always returns "audio_event".
	 */
	private static String getEventName()
	{
        String eventName = "Audio" + "_event";
        return eventName.toLowerCase();
	}

	/**
	 * Each entry's group id encodes the action (6 details, 1 ringtone, 2 notification, 3 alarm, 4
	 * share) and its item id carries the track index, which onContextItemSelected decodes. Details
	 * is offered only for a non-null item, and ringtone only when the device has a phone radio.
	 */
	@Override
    public void onCreateItemContextMenu(ContextMenu menu, int index)
	{
		if (playlist != null && playlist.isValidIndex(index))
		{
			AudioItem audioItem = playlist.getItem(index);
			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed)
			{
				if (hasPhoneService())
				{
					menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
				}
			}
			if (notificationAllowed)
			{
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed)
			{
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed)
			{
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * The item id is the track index; -1 goes to the base class. Every listed group returns true
	 * even when its guard skips the action.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int index = item.getItemId();
		if (index != -1)
		{
			Intent intent = null;
			switch (item.getGroupId())
			{
				// Sound groups 1 to 3 need write-settings access first: with it they go straight
				// to the storage permission step, otherwise to the settings screen flow.
				case 1 :
					if (ringtoneAllowed)
					{
						if (canWriteSettings())
						{
							checkStoragePermissionAndSet(1, index);
						}
						else
						{
							requestWriteSettingsAndSet(1, index);
						}
					}
					break;
				case 2 :
					if (notificationAllowed)
					{
						if (canWriteSettings())
						{
							checkStoragePermissionAndSet(2, index);
						}
						else
						{
							requestWriteSettingsAndSet(2, index);
						}
					}
					break;
				case 3 :
					if (alarmAllowed)
					{
						if (canWriteSettings())
						{
							checkStoragePermissionAndSet(3, index);
						}
						else
						{
							requestWriteSettingsAndSet(3, index);
						}
					}
					break;
				// A non-null item always builds the share intent from buildListeningText; a
				// missing item or playlist shows a toast instead.
				case 4 :
		        	if (shareAllowed)
		        	{
						if (playlist != null)
						{
	                		AudioItem audioItem = playlist.getItem(index);
	                		if (audioItem != null)
	                		{
	                			String text = buildListeningText(audioItem);
	                			if (text.length() == 0)
	                			{
	                				text = getString(R.string.listening_to,
	                					AppUtils.getAppName(this, appNameResId));
	                			}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
	    						intent.putExtra(Intent.EXTRA_TEXT, text);
	                		}
	                		else
	                		{
								Toast.makeText(Audio273940.this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
	                		}
						}
						else
						{
							Toast.makeText(Audio273940.this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
						}
						if (intent != null)
						{
							startActivity(intent);
						}
		        	}
		        	break;
				// Only pendingItem is set here; onPrepareDialog for id 3 starts the actual fetch.
				case 6 :
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null)
						{
							pendingItem = audioItem;
        					showDialog(3);
						}
					}
					break;
				// Download then auto-play. A PendingIntent for the PLAY action carries the track
				// index, playlist id, manager prefix and title, plus a nested PendingIntent that
				// reloads the saved playlist file. It goes to the bound cache service if there is
				// one, or to AudioCacheService started with the download action. The two
				// PendingIntents take separate request codes so they do not replace each other.
				case 11 :
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null)
						{
							if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
							{
								int requestCode = RequestCodes.next();
								Playlist playlist = this.playlist;
								String description = audioItem.title;					
								Intent notifyIntent = new Intent(
									"com.VelviFen.audio.action.PLAY", null, this,
									AudioService.class);
								notifyIntent.putExtra(
									"com.VelviFen.extra.TRACK_INDEX", index);
								notifyIntent.putExtra("com.VelviFen.extra.PLAYER_TYPE", 0);
								if (playlist != null)
								{
									notifyIntent.putExtra("com.VelviFen.extra.PLAYLIST_ID",
											playlist.id);
								}
								notifyIntent.putExtra("com.VelviFen.extra.PLAYLIST_MANAGER_PREFIX",
										Audio273940_PlaylistManager.getActionPrefix());
								if (description != null && !description.isEmpty())
								{
									notifyIntent.putExtra("com.VelviFen.extra.TITLE", description);
								}
								Intent playlistIntent = Audio273940_PlaylistManager.createLoadIntent(this, 
									"Audio273940_playlist.json");
								notifyIntent.putExtra("com.VelviFen.extra.PLAYLIST_LOAD_INTENT", 
									PendingIntent.getService(this, RequestCodes.next(), 
									playlistIntent, 0));
								PendingIntent pendingIntent = PendingIntent.getService(this,
									requestCode, notifyIntent, 0);
								if (pendingIntent != null)
								{
		        					if (cacheService != null)
									{
										cacheService.download(audioItem.uri, false, true,
											pendingIntent);							
									}
									else
									{
										Intent serviceIntent = new Intent(
											"com.VelviFen.AudioCache.action.DOWNLOAD", null,
											this.getApplicationContext(),
											AudioCacheService.class);
										serviceIntent.putExtra(
											"com.VelviFen.extra.FROM_URI", audioItem.uri);
										serviceIntent.putExtra(
											"com.VelviFen.extra.AUTOPLAY", true);
										serviceIntent.putExtra(
											"com.VelviFen.extra.AUTOPLAY_INTENT", pendingIntent);
										startService(serviceIntent);
									}
									getEventName();
									getActivityTitleForAnalytics();
								}
								else
								{
									Toast.makeText(this, R.string.error_unable_to_start_audio_service,
											Toast.LENGTH_LONG).show();
								}
							}
						}
					}
					break;
				// Download without auto-play, through the bound cache service when connected or by
				// starting AudioCacheService otherwise. Live streams and non-downloadable items
				// are ignored.
				case 12 :
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null)
						{
							if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
							{
								if (cacheService == null)
								{
									Intent serviceIntent = new Intent(
										"com.VelviFen.AudioCache.action.DOWNLOAD", null,
										this.getApplicationContext(), AudioCacheService.class);
									serviceIntent.putExtra(
										"com.VelviFen.extra.FROM_URI", audioItem.uri);
									serviceIntent.putExtra(
										"com.VelviFen.extra.AUTOPLAY", false);
									startService(serviceIntent);	
								}
								else
								{
									cacheService.downloadFile(audioItem.uri);
								}
							}
						}
					}
					break;
				// Cancelling needs the bound cache service; without it nothing happens.
				case 13 :
					if (playlist != null && cacheService != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null)
						{
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				// Both groups play the chosen track through playTrack.
				case 14 :
				case 15 :
					playTrack(index);
					String eventName = getEventName();
					String label = getActivityTitleForAnalytics();
					break;
				// Pauses only when this index is the current track of the playlist the service is
				// playing. The retry count is reset and auto-play turned off so the service does
				// not resume by itself.
				case 16 :
					if (audioService != null && playlist != null)
					{
						boolean isTrackPlaying =
							(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
						if (isTrackPlaying)
						{
							audioService.retryCount = 0;
							audioService.setAutoPlay(false);
							Intent serviceIntent = new Intent(audioService.getPauseAction(), null,
								Audio273940.this, audioService.getClass());
							startService(serviceIntent);
						}
					}
					break;
				// Same guard as pause, but sends the stop action.
				case 17 :
					if (audioService != null && playlist != null)
					{
						boolean isTrackPlaying =
							(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
						if (isTrackPlaying)
						{
							audioService.retryCount = 0;
							audioService.setAutoPlay(false);
							Intent serviceIntent = new Intent(audioService.getStopAction(), null,
								Audio273940.this, audioService.getClass());
							startService(serviceIntent);
						}
					}
					break;
				// For the current playing track, playback rewinds to 0 and the cached size is
				// zeroed when the cache service is bound. For other tracks only the size is
				// zeroed. The list is redrawn only if something changed.
				case 18 :
					if (audioService != null && playlist != null)
					{
						boolean needRefresh = false;
						boolean isTrackPlaying =
							(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
						if (isTrackPlaying)
						{
							audioService.retryCount = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null)
							{
								cacheService.setItemSize(playlist.getItemKey(index), 0);
							}
							needRefresh = true;
						}
						else
						if (cacheService != null)
						{
							cacheService.setItemSize(playlist.getItemKey(index), 0);
							needRefresh = true;
						}
						if (needRefresh)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{						
								adapter.notifyDataSetChanged();
							}									
						}
					}
					break;
				// Deletes the cached file through the bound cache service when connected, or
				// starts AudioCacheService with the delete action.
				case 19 :
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null)
						{
							if (cacheService == null)
							{
								Intent serviceIntent = new Intent("com.VelviFen.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.VelviFen.extra.FROM_URI", audioItem.uri);
								startService(serviceIntent);	
							}
							else
							{
								cacheService.deleteFile(audioItem.uri);
							}
						}
					}
					break;
				default :
    				return super.onContextItemSelected(item);				
			}
			return true;
		}
		else
		{
			return super.onContextItemSelected(item);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio273940_activity_title);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	/**
	 * The base class uses this to decide whether up navigation has a parent to go to.
	 */
	@Override
	protected boolean isParentReachable()
	{
    	return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onBackPressed()
	{        
        super.onBackPressed();
	}

	/**
	 * Only the MEDIA_MOUNTED state counts, so read-only or removed storage reports false.
	 */
	private static boolean isExternalStorageMounted()
	{
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
    
    @Override
	public void onItemClick(int index)
    {
		// Negative indexes, such as a row without a position, are ignored.
		if (index < 0)
		{
			return;
		}
        playTrack(index);
        String eventName = getEventName();
        String label = getActivityTitleForAnalytics();
    }

    @Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int id = v.getId();
			// Play hands the service this playlist and plays its current index, or 0 with no
			// playlist; the service is reached only through start intents.
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
						Audio273940.this, audioService.getClass());
					int index = playlist != null ? playlist.getCurrentIndex() : 0;
					serviceIntent.putExtra("com.VelviFen.extra.TRACK_INDEX", index);
					serviceIntent.putExtra("com.VelviFen.extra.PLAYER_TYPE", 0);
					startService(serviceIntent);	
					String eventName = getEventName();
					String label = getActivityTitleForAnalytics();
				}
			}
			else
			if (id == R.id.pause)
			{
	    		if (audioService != null)
				{
	    			Intent serviceIntent = new Intent(audioService.getPauseAction(), null,
	    				Audio273940.this, audioService.getClass());
	    			startService(serviceIntent);					
				}
			}
			else
			if (id == R.id.stop)
			{
	    		if (audioService != null)
				{
	    			Intent serviceIntent = new Intent(audioService.getStopAction(), null,
	    				Audio273940.this, audioService.getClass());
	    			startService(serviceIntent);					
				}
			}
			else
			if (id == R.id.prev)
			{
				// When the service plays this playlist it moves to the previous or next track.
				// Otherwise only the local selection moves and the list redraws without starting
				// playback.
				if (isPlayingThisPlaylist())
				{
	        		Intent serviceIntent = new Intent(audioService.getPreviousAction(), null,
	        			Audio273940.this, audioService.getClass());
	        		startService(serviceIntent);					
				}
				else
				if (playlist != null)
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
					Toast.makeText(Audio273940.this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				}
			}
			else
			if (id == R.id.next)
			{
				if (isPlayingThisPlaylist())
				{
	        		Intent serviceIntent = new Intent(audioService.getNextAction(), null,
	        			Audio273940.this, audioService.getClass());
	        		startService(serviceIntent);					
				}
				else
				if (playlist != null)
				{
					playlist.next(AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{						
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(Audio273940.this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				}
			}
			else
			if (id == R.id.indicator_shuffle)
			{
				// Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL switches
				// back to SEQUENTIAL.
				ShuffleMode shuffleMode = getShuffleModeOrDefault();
				if (shuffleMode == ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else
			if (id == R.id.indicator_repeat)
			{
				// Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast naming the new
				// mode.
				RepeatMode repeatMode = getRepeatModeOrDefault();
				switch (repeatMode)
				{
					case OFF :
						if (true)
						{
							repeatMode = RepeatMode.ONE_TRACK;
							setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
						}
						break;
					case ONE_TRACK :
						if (true)
						{
							repeatMode = RepeatMode.ALL_TRACKS;
							setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
						}
						break;
					case ALL_TRACKS :
						if (true)
						{
							repeatMode = RepeatMode.OFF;
							setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
						}
						break;
				}
			}
		}
	}

    /**
     * Views are looked up lazily and cleared in onStop; a null view makes the code look it up
     * again or skip it.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private int toolbarColor;
    private Playlist playlist;
    /**
     * Track requested by the launching intent; -1 means none. It is consumed by refreshTrackList
     * or onServiceConnected, whichever plays it first.
     */
    private int autoPlayTrack = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Placeholder tints, replaced by applyThemeColors during onCreate.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    private AudioService audioService;
    /**
     * bindRequested is set when bindService is called and serviceBound when the connection
     * arrives. onStop unbinds when either is set, so a bind still in flight is also released.
     */
    private boolean serviceBound = false;
	private boolean bindRequested = false;
	private AudioCacheService cacheService;
	private boolean cacheBound;

    /**
     * One Toast is reused, so quick repeated toggles replace the text instead of queuing several
     * toasts.
     */
    private void showToast(String message)
	{
    	if (message != null && message.length() > 0)
    	{
			if (toast == null)
			{
				toast = Toast.makeText(Audio273940.this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
	        	toast.setText(message);
	        	toast.show();
			}
    	}
	}

    /**
     * Exactly one of play and pause is visible; pause shows only when the service is playing and
     * the playlist it plays is this one.
     */
    private void updatePlayPauseButtons(final boolean isPlaying)
	{
    	final boolean isPlayingThisPlaylist = isPlaying && isPlayingThisPlaylist();
    	if (playButton == null)
    	{
    		playButton = (ImageButton)findViewById(R.id.play);
    	}
    	if (playButton != null)
    	{
    		if (isPlayingThisPlaylist)
    		{
    			playButton.setVisibility(View.GONE);
    		}
    		else
    		{
    			playButton.setVisibility(View.VISIBLE);		    			
    		}
    	}
		if (pauseButton == null)
		{
    		pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
    	{
			if (isPlayingThisPlaylist)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);		    			
			}
    	}
	}

	/**
	 * Clears the fetch references right away, then on the handler's looper swaps the progress
	 * dialog for the details dialog filled from the stream info.
	 */
	void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo)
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
					removeDialog(3);
					setStreamTrackInfo(audioItem, streamInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewInfoHtml(audioItem.uri);
				}
			});
		}
	}

	/**
	 * StreamInfo.empty() is compared by identity and leads to the plain title with no statistics.
	 * With real info, a non-empty song title is appended after a blank line, for example
	 * "Station", a blank line, then "Song". Then comes a line each for status, current and unique
	 * listeners, peak, maximum and bitrate. Artist, album and year are blanked so their sections
	 * hide.
	 */
	private void setStreamTrackInfo(AudioItem audioItem, StreamInfo streamInfo)
	{
		String shoutcast;
		// Both null and the shared empty instance take the plain path.
		if (streamInfo != null && streamInfo != StreamInfo.empty())
		{
			String separator = System.getProperty("line.separator");
			trackInfoTitle = streamInfo.getSongTitle().length() > 0 ?
				audioItem.title + separator + separator + streamInfo.getSongTitle() :
				audioItem.title;
			shoutcast = new StringBuilder()
				.append(getString(streamInfo.status != 0 ?
					R.string.metadata_status_online : R.string.metadata_status_offline))
				.append(separator)
				.append(getString(R.string.metadata_current_listeners,
					Integer.valueOf(streamInfo.currentListeners),
					Integer.valueOf(streamInfo.uniqueListeners)))
				.append(separator)
				.append(getString(R.string.metadata_peak_listeners,
					Integer.valueOf(streamInfo.peakListeners)))
				.append(separator)
				.append(getString(R.string.metadata_max_listeners,
					Integer.valueOf(streamInfo.maxListeners)))
				.append(separator)
				.append(getString(R.string.metadata_bitrate,
					Integer.valueOf(streamInfo.bitrate)))
				.toString();
		}
		else
		{
			trackInfoTitle = audioItem.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	/**
	 * Hands a newly loaded playlist to the service while keeping its current track. If the service
	 * holds a different playlist that is not the same as the new one, nothing changes. Otherwise
	 * the current index is mapped into the new playlist and the playback state copied before
	 * setPlaylist. If the service has no playlist yet, the new one is set directly.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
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
					// keep the track the service is playing selected in the new playlist
					int trackIndex = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only if the item at it is still the one being
					// played. Otherwise the new playlist is searched by item, then by URI; -1
					// leaves the index unchanged.
					if (trackIndex == -1 ||
						!AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
					{
						AudioItem currentAudioItem = audioService.getCurrentItem();
						if (currentAudioItem != null)
						{
							trackIndex = newPlaylist.indexOf(currentAudioItem);
							if (trackIndex == -1)
							{
								trackIndex = newPlaylist.indexOf(currentAudioItem.uri);
							}
						}
						else
						{
							trackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(trackIndex))
					{
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	// maintains cache consistency with the playlist
	final class CacheSyncTask
		extends AsyncTask
	{
		/**
		 * Activity whose playlist and services the task reads; it must be set before the task
		 * runs.
		 */
		Audio273940 activity;

		/**
		 * Reconciles cache records with the files on disk and with the service's playback state,
		 * checking for cancellation before each track. It returns true if any record changed. When
		 * caching is disabled, exists is false, so completed items are marked incomplete.
		 */
		@Override
		protected Object doInBackground(Object[] args)
		{
			boolean updated = false;
			Playlist playlist = activity.playlist;
			AudioCacheService cacheService = activity.cacheService;
			if (playlist != null && cacheService != null)
			{
				boolean allowDownload = NetworkSettings.isCachingEnabled();
				boolean allowQueue = NetworkSettings.isDownloadAllowed();
				AudioService audioService = activity.audioService;
				if (audioService != null)
				{
					boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// Playback state is attributed only to the service's current item, and only
					// when the service plays this playlist.
					AudioItem currentAudioItem = isPlayingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = playlist.size();
					for (int t = 0; t < trackCount; ++t)
					{
						if (isCancelled())
						{
							break;
						}
						AudioItem audioItem = playlist.getItem(t);
						if (audioItem != null)
						{
							String uri = audioItem.uri;
							boolean isCurrentAudioItem =
								audioItem.matches(currentAudioItem);
							if (cacheService.containsItem(uri))
							{
								CacheItem cacheItem = cacheService.getItem(uri);
								// A completed item whose file is gone is marked incomplete. A
								// DOWNLOADED item becomes completed if its file exists, and
								// otherwise drops back to NONE.
								if (cacheItem.completed)
								{
									boolean exists = allowDownload &&
										cacheService != null &&
										cacheItem.fileName != null &&
										cacheItem.fileName.length() > 0 &&
										new File(cacheService.getItemPath(
											cacheItem.fileName)).exists();
									if (!exists)
									{
										cacheService.setItemCompleted(uri, false);
										updated = true;
									}
								}
								else
								if (cacheItem.state == CacheState.DOWNLOADED)
								{
									boolean exists = allowDownload &&
										cacheService != null &&
										cacheItem.fileName != null &&
										cacheItem.fileName.length() > 0 &&
										new File(cacheService.getItemPath(
											cacheItem.fileName)).exists();
									if (exists)
									{
										cacheService.setItemCompleted(uri, true);
									}
									else
									{
										cacheService.setItemStatus(uri, CacheState.NONE);
									}
									updated = true;
								}
								CacheState cacheState = cacheItem.state;
								// Queued items start downloading when downloads are allowed. Items
								// still marked PLAYING or STREAMING but no longer current are set
								// to STOPPED.
								if (allowQueue && cacheState == CacheState.QUEUED)
								{
									if (audioItem.isDownloadable() &&
										!audioItem.type.isLiveStream())
									{
										cacheService.downloadFile(audioItem.uri);
									}
								}
								else
								if (cacheState == CacheState.PLAYING ||
									cacheState == CacheState.STREAMING)
								{
									if (!isPlayingThisPlaylist ||
										!isCurrentAudioItem)
									{
										cacheService.setItemStatus(uri, CacheState.STOPPED);
										updated = true;
									}
								}
							}
							// current playlist is playing
							if (isPlayingThisPlaylist &&
								isCurrentAudioItem)
							{
								CacheState cacheState = null;
								// A streaming service marks the current item STREAMING, local
								// playback marks it PLAYING, and a pause marks it PAUSED; any
								// other state leaves the record alone.
								if (audioService.isPlaying())
								{
									if (audioService.isStreaming())
									{
										cacheState = CacheState.STREAMING;
									}
									else
									{
										cacheState = CacheState.PLAYING;
									}
								}
								else
								if (audioService.isPaused())
								{
									cacheState = CacheState.PAUSED;
								}
								if (cacheState != null)
								{
									cacheService.setItemStatus(uri, cacheState);
									updated = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a playback service only the file checks run; play states are left as
					// they are.
					int trackCount = playlist.size();
					for (int t = 0; t < trackCount; ++t)
					{
						if (isCancelled())
						{
							break;
						}
						AudioItem audioItem = playlist.getItem(t);
						if (audioItem != null)
						{
							String uri = audioItem.uri;
							if (cacheService.containsItem(uri))
							{
								CacheItem cacheItem = cacheService.getItem(uri);
								if (cacheItem.completed)
								{
									boolean exists = allowDownload &&
										cacheService != null &&
										cacheItem.fileName != null &&
										cacheItem.fileName.length() > 0 &&
										new File(cacheService.getItemPath(
											cacheItem.fileName)).exists();
									if (!exists)
									{
										cacheService.setItemCompleted(uri, false);
										updated = true;
									}
								}
								else
								if (cacheItem.state == CacheState.DOWNLOADED)
								{
									boolean exists = allowDownload &&
										cacheService != null &&
										cacheItem.fileName != null &&
										cacheItem.fileName.length() > 0 &&
										new File(cacheService.getItemPath(
											cacheItem.fileName)).exists();
									if (exists)
									{
										cacheService.setItemCompleted(uri, true);
									}
									else
									{
										cacheService.setItemStatus(uri, CacheState.NONE);
									}
									updated = true;
								}
							}
						}
					}
				}
			}
			return updated;
		}

		/**
		 * The list is redrawn only when the task finished normally and changed a record.
		 */
		@Override
		protected void onPostExecute(Object result)
		{
			Boolean updated = (Boolean)result;
			if (!isCancelled() && updated)
			{
				if (activity.recyclerView != null)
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
		protected void onCancelled()
		{
		}
	}

    /**
     * A swatch of -1 means none was found, so the controls keep their background. The text color
     * is always reapplied.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor)
	{
    	if (swatchColor != -1)
    	{
    		toolbarColor = swatchColor;
    		LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
        	if (musicControls != null)
        	{
        		musicControls.setBackgroundColor(toolbarColor);
        	}
    	}
    	applyThemeColors(textColor);
	}

	/**
	 * A textColor of -1 derives the active color from the toolbar theme's primary color; any other
	 * value is used directly. The inactive color is the theme's secondary color, with the active
	 * color passed to it, and equals the active color when no toolbar theme is set. Transport
	 * buttons and times take the active color, and both mode indicators the inactive one.
	 */
	private void applyThemeColors(int textColor)
	{
    	if (textColor == -1)
    	{
    		int toolbar_theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbar_theme != 0)
    		{
    			activeColor =
    				ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbar_theme));
    		}
    	}
    	else
    	{
    		activeColor = textColor;
    	}
    	inactiveColor = activeColor;
		int toolbar_theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbar_theme != 0)
		{
			inactiveColor = 
				ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbar_theme), activeColor);		
		}
    	ImageView playView = (ImageView)findViewById(R.id.play); 
        if (playView != null)
        {
        	playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)findViewById(R.id.pause); 
        if (pauseView != null)
        {
        	pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView)findViewById(R.id.track_title); 
        if (trackTitleView != null)
        {
        	trackTitleView.setTextColor(activeColor);
        }
        TextView timeCurrentView = (TextView)findViewById(R.id.time_current); 
        if (timeCurrentView != null)
        {
        	timeCurrentView.setTextColor(activeColor);
        }
        ImageView prevView = (ImageView)findViewById(R.id.prev); 
        if (prevView != null)
        {
        	prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView)findViewById(R.id.next); 
        if (nextView != null)
        {
        	nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
		ImageView indicatorShuffleView = (ImageView)findViewById(R.id.indicator_shuffle); 
        if (indicatorShuffleView != null)
        {
    		indicatorShuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
		ImageView indicatorRepeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicatorRepeatView != null)
        {
    		indicatorRepeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotalView = (TextView)findViewById(R.id.time_total); 
        if (timeTotalView != null)
        {
        	timeTotalView.setTextColor(activeColor);
        }
	}

	/**
	 * Visibility is restored only when the time view has been looked up; otherwise there is
	 * nothing blinking to reset.
	 */
	private void stopBlinking()
	{
		if (blinkController != null)
		{
			if (currentTimeView != null)
			{
				blinkController.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Each tick flips the current time label between visible and invisible; it runs while playback
	 * is paused.
	 */
	private Blinker blinkController =
		new Blinker(new Runnable()
		{
			@Override
			public final void run()
			{
				if (currentTimeView != null)
				{
					currentTimeView.setVisibility(blinkVisible ?
						View.VISIBLE : View.INVISIBLE);
					blinkVisible = !blinkVisible;			    	
				}
			}
		});

	/**
	 * Polls the service position and reposts itself every 1000 ms while playing. It stops once
	 * playback stops, or when onStop clears seekBar or onDestroy clears the service.
	 */
	private Runnable progressRunnable =
		new Runnable()
		{
			@Override
			public final void run()
			{
				if (audioService != null)
				{
					if (seekBar != null)
					{
						int progress = audioService.getPosition();
						String text = "0:00";
						if (progress != -1)
						{
							seekBar.setProgress(progress);
							text = TimeFormatter.format(progress);
						}
						else
						{
							seekBar.setProgress(progress);
						}
						setCurrentTimeText(text);
						boolean isPlaying = audioService.isPlaying();
						if (isPlaying)
						{
							seekBar.postDelayed(progressRunnable, 1000);
						}
					}
				}
			}
		};

    /**
     * Created during construction, so it posts to the main looper; every dialog change made from
     * fetch callbacks goes through it.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    private boolean blinkVisible = false;
    
	/**
	 * On connection, the service is taken from the binder's reference and the controls are
	 * refreshed. If the service already holds a non-empty playlist with the same identity, the
	 * activity adopts the service's instance so both share one object; otherwise the service is
	 * given the local playlist. Pending auto-play is then served.
	 */
	private ServiceConnection audioServiceConnection =
		new ServiceConnection()
		{
			@Override
			public final void onServiceConnected(ComponentName className, IBinder service)
			{
	    		audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
	    		serviceBound = true;
	    		updatePlayerControls();
	    		// A paused service playing this playlist restarts the blinking time label that
	    		// onStop stopped.
	    		if (audioService != null && isPlayingThisPlaylist() &&
	    			audioService.getPlaybackState() == PlaybackState.Paused)
	    		{
					if (blinkController != null)
					{
						blinkController.start();
					}
	    		}
	    		if (playlist != null)
	    		{
		    		if (audioService != null)
		    		{
		    			Playlist servicePlaylist = audioService.getPlaylist();
						if (servicePlaylist != null && servicePlaylist.size() != 0)
						{
							if (playlist.isSamePlaylist(servicePlaylist))
							{
								playlist = servicePlaylist;
								audioService.retryCount = 0;
								audioService.setAutoPlay(false);
								PlaylistAdapter adapter =
									(PlaylistAdapter)recyclerView.getAdapter();
								if (adapter != null)
								{
						        	adapter.setPlaylist(servicePlaylist);
								}
							}
						}
						else
						{
							audioService.setPlaylist(playlist);
							audioService.retryCount = 0;
							audioService.setAutoPlay(false);
						}
						if (autoPlayTrack >= 0)
						{
			    			playTrack(autoPlayTrack);
			    			autoPlayTrack = -1;
			    			autoPlayFirst = false;
						}
						else
						if (autoPlayFirst)
						{
			    			playTrack(0);
			    			autoPlayFirst = false;
						}
		    		}
	    		}
				updateShuffleIndicator(getShuffleModeOrDefault());
				updateRepeatIndicator(getRepeatModeOrDefault());
			}
	
			@Override
			public final void onServiceDisconnected(ComponentName name)
			{
        		serviceBound = false;
			}		
		};
		
	/**
	 * Requires an adapter, because the item is read through it, and a connected service. The
	 * service gets the playlist, a reset retry count and auto-play off before the play intent. If
	 * the service is not bound yet, it is bound with the same intent, and the connection refreshes
	 * the controls.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter =
			(PlaylistAdapter)recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ?
			adapter.getItem(index) : null;
		if (audioItem != null)
		{
			if (audioService != null)
			{
	    		audioService.setPlaylist(playlist);
	    		audioService.retryCount = 0;
				audioService.setAutoPlay(false);
				Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
					Audio273940.this, audioService.getClass());
	    		serviceIntent.putExtra("com.VelviFen.extra.TRACK_INDEX", index);
	    	    startService(serviceIntent);
	    	    // Cleared so the title is looked up and refreshed from the service on the next
	    	    // update.
	    	    trackTitleView = null;
				if (!serviceBound)
				{
					bindRequested = true;
					bindService(serviceIntent, audioServiceConnection, 
						Context.BIND_AUTO_CREATE);
				}
				else
				{
					updatePlayerControls();
				}
			}
		}
	}
				
	/**
	 * On connect, the cache service switches to the shared cache file and queues a merge and
	 * delete of this screen's own cache file.
	 */
	private ServiceConnection cacheServiceConnection =
		new ServiceConnection()
		{
			@Override
			public final void onServiceConnected(ComponentName className, IBinder service)
			{
	    		cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
	    		cacheBound = true;
	    		cacheService.switchCacheFile("audio_cache.dat");
				cacheService.queueMergeAndDelete("Audio273940_cache.dat");
			}
	
			@Override
			public final void onServiceDisconnected(ComponentName name)
			{
				cacheBound = false;
				adController = null;
        	}		
		};
	private AdController adController;
	
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
						
			if (!"com.VelviFen.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.VelviFen.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
	
	/**
	 * Handles the playlist manager's results. LOADED and EXPANDED install the delivered playlist
	 * with the saved modes, sync it into the service and refresh the list and indicators; LOADED
	 * also saves it and refreshes the controls. NOT_LOADED falls back to expansion. ERROR hides
	 * the spinner only for ERROR_EXPANDING.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
						
			if ("com.VelviFen.Audio273940.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Decided before the playlist field is replaced, because the check must compare
				// the service's playlist with the old one.
				boolean updateService = audioService != null &&
					(audioService.getPlaylist() == null ||
					audioService.getPlaylist().isSamePlaylist(Audio273940.this.playlist));
				RepeatMode repeatMode = getRepeatModeOrDefault();
				ShuffleMode shuffleMode = getShuffleModeOrDefault();
				Playlist playlist = Audio273940_PlaylistManager.getLoadedPlaylist();
				if (playlist != null)
				{
					Audio273940.this.playlist = playlist;
					Audio273940.this.playlist.repeatMode = repeatMode;
					Audio273940.this.playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(Audio273940.this.playlist);
					refreshTrackList();
					updateShuffleIndicator(getShuffleModeOrDefault());
					updateRepeatIndicator(getRepeatModeOrDefault());
					savePlaylist();
					if (updateService)
					{
						audioService.setPlaylist(Audio273940.this.playlist);
						audioService.retryCount = 0;
					}
					updatePlayerControls();
					if (audioService != null && isPlayingThisPlaylist() &&
						audioService.getPlaybackState() == PlaybackState.Paused)
					{
						if (blinkController != null)
						{
							blinkController.start();
						}
					}
				}
			}
			else
			if ("com.VelviFen.Audio273940.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// The saved file was missing or too old, so the playlist is rebuilt from the track
				// arrays.
				expandPlaylist();
			}
			else
			if ("com.VelviFen.Audio273940.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean updateService = audioService != null &&
					(audioService.getPlaylist() == null ||
					audioService.getPlaylist().isSamePlaylist(Audio273940.this.playlist));
				RepeatMode repeatMode = getRepeatModeOrDefault();
				ShuffleMode shuffleMode = getShuffleModeOrDefault();
				Playlist playlist = Audio273940_PlaylistManager.getLoadedPlaylist();
				if (playlist != null)
				{
					Audio273940.this.playlist = playlist;
					Audio273940.this.playlist.repeatMode = repeatMode;
					Audio273940.this.playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(Audio273940.this.playlist);
					refreshTrackList();
					updateShuffleIndicator(getShuffleModeOrDefault());
					updateRepeatIndicator(getRepeatModeOrDefault());
					if (updateService)
					{
						audioService.setPlaylist(Audio273940.this.playlist);
						audioService.retryCount = 0;
					}
				}
				// The spinner hides even when no playlist was delivered, so it cannot stay stuck.
				hideRefreshMenuItem();
			}
			else
			if ("com.VelviFen.Audio273940.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else
			if ("com.VelviFen.Audio273940.PlaylistManager.broadcast.ERROR".equals(action))
			{	
				String status = intent.getStringExtra(
					"com.VelviFen.PlaylistManager.extra.STATUS");
				if (status != null)
				{
		    		// valueOf throws IllegalArgumentException if the status name is not a
		    		// PlaylistStatus constant.
		    		PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
		    		switch (playlistStatus)
		    		{
		    			case ERROR_EXPANDING :
		    			{
		    				hideRefreshMenuItem();
		    				break;
		    			}
		    		}
				}
			}
		}
	}
	
	/**
	 * Updates the controls from the playback service's broadcasts, and ignores them all unless the
	 * service plays this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{	
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isPlayingThisPlaylist())
			{
				return;
			}
			
			if ("com.VelviFen.broadcast.STATE_CHANGED".equals(action))
			{						
				String stateName = intent.getStringExtra(
					"com.VelviFen.extra.STATE");				
				int playerType = intent.getIntExtra(
					"com.VelviFen.extra.PLAYER_TYPE", 0);
				// State names must match PlaybackState constants; Preparing shows the pause
				// control early and resets the bar, and Stopped clears a real title to an empty
				// line. After any state change the rows are redrawn so the current track's marker
				// follows.
				PlaybackState state = PlaybackState.valueOf(stateName);
				
				switch (state)
				{
                    case Preparing :
                    	if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}                    	
                        updatePlayPauseButtons(true);
                        stopBlinking();
                    	if (seekBar != null)
                    	{
                    		seekBar.setProgress(0);
                    	}
                    	setCurrentTimeText("0:00");
                        break;
                    case Stopped :
                    	if (seekBar == null)
                    	{
                    		seekBar = (SeekBar)findViewById(R.id.seekbar);
                    	}
                    	if (seekBar != null)
                    	{
                    		seekBar.setProgress(0);
                    	}
                    	setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (trackTitle != null &&
							!trackTitle.equals(getString(R.string.no_track)))
						{
                        	setTrackTitle("");
						}
                        break;
                    case Playing :
                    	updatePlayerControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused :
                        updatePlayPauseButtons(false);
						if (blinkController != null)
						{
							blinkController.start();
						}
                        break;
                }
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{						
					adapter.notifyDataSetChanged();
				}
			}
			else
			if ("com.VelviFen.broadcast.POSITION_CHANGED".equals(action))
			{
				// The position extra defaults to 0, and the update is skipped while the seek bar
				// is cleared.
				if (seekBar != null)
				{
					int currentPosition = intent.getIntExtra(
						"com.VelviFen.extra.SEEK_POSITION", 0);
					seekBar.setProgress(currentPosition);
					String text = TimeFormatter.format(currentPosition);
					setCurrentTimeText(text);
				}
			}
			else
			if ("com.VelviFen.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra(
					"com.VelviFen.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. While stopped, a line that still shows a real title
				// is blanked instead of showing the service's text.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(R.string.no_track);
				}
				else
				if (audioService != null && audioService.getPlaybackState() == PlaybackState.Stopped &&
					(trackTitle != null && !trackTitle.equals(getString(R.string.no_track))))
				{
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			}
			else
			if ("com.VelviFen.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else
			if ("com.VelviFen.broadcast.ERROR".equals(action))
			{	
				// The error message replaces the title line; a null message leaves the title
				// unchanged.
				String msg = intent.getStringExtra(
					"com.VelviFen.extra.ERROR_MESSAGE");
				if (msg != null)
				{
					setTrackTitle(msg);
				}
			}
		}
	}

    /**
     * False for null and for the URI recorded in lastInfoHtml. For example, after "u1" fails with
     * code -1, isNewInfoHtml("u1") is false and "u2" is true.
     */
    boolean isNewInfoHtml(String html)
    {
    	return html != null && !html.equals(lastInfoHtml);
    }

}
