/*
 * Shows a list of audio tracks with a playback control bar, drives AudioService through
 * bindService and startService intents, and mirrors its state from local broadcasts. The playlist
 * is either built at once from resource arrays or loaded or expanded by
 * Audio273186_PlaylistManager, whose result broadcasts PlaylistManagerReceiver applies. Each new
 * playlist is reconciled with the service's copy so both agree on the current track. Shuffle and
 * repeat modes are kept in shared preferences and written both to the activity playlist and to the
 * service. onStart binds the service and registers three local receivers, and onStop saves,
 * unbinds and unregisters them, so UI updates arrive only between those calls. Context menu
 * actions fetch track info in background tasks, set a track as a system sound after two permission
 * steps, share it, and manage its cache entry.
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
import android.support.v4.content.LocalBroadcastManager;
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
import com.VelviFen.Playlist.ExpandMode;
import com.VelviFen.Playlist.RepeatMode;
import com.VelviFen.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the control buttons and as the item click and context menu
 * listener that refreshList hands to PlaylistAdapter.
 */
public class Audio273186 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean enabled = true;
	/**
	 * Shared by every instance; isParentReachable asks it about reachability with the key
	 * "material".
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Both are created in onCreate; layoutManager also serves saveScrollPosition and
	 * restoreScrollPosition, which do nothing while it is null.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Set in onCreateOptionsMenu only when needRefreshAction is true, and otherwise left null so
	 * the show and hide calls only record the request.
	 */
	private MenuItem refreshItem;
	/**
	 * Records a request to show the refresh progress made before the menu existed;
	 * onCreateOptionsMenu replays it, and it is saved across recreation.
	 */
	private boolean progressWhenReady;
	/**
	 * Decides whether the refresh entry stays in the options menu; it becomes true only for an
	 * expandable playlist and is saved in the instance state.
	 */
	private boolean needRefreshAction;

	/**
	 * The activity's own playlist; onServiceConnected may replace it with the service's instance
	 * when both describe the same playlist, so the two then share one current index and state.
	 */
	private Playlist playlist;
	/**
	 * When true, the next refreshList or service connection starts track 0 if the service is idle;
	 * both paths reset it after acting.
	 */
	private boolean refreshPending;
	/**
	 * True when the playlist is loaded and expanded through the manager service instead of built
	 * in place; onStop saves and onRestart reloads only in that case.
	 */
	private boolean playlistExpandable;
	/**
	 * Set by onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainingInstance;
	private AdController adController;

	/**
	 * Taken from the binder's reference in onServiceConnected; it stays set after a disconnect,
	 * and only onDestroy clears it.
	 */
	private AudioService audioService;
	private boolean serviceBound;
	/**
	 * Set as soon as bindService is called, before any connection, so onStop unbinds even when
	 * onServiceConnected has not run yet.
	 */
	private boolean bindRequested;
	private AudioServiceReceiver audioReceiver;

	/**
	 * Filled in only by cacheConnection; every use checks for null and falls back to starting
	 * AudioCacheService with an intent.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;

	private SetRingtoneReceiver ringtoneReceiver;

	private PlaylistManagerReceiver playlistReceiver;

	private LocalBroadcastManager broadcastManager;

	/**
	 * These views are looked up lazily on first use; onStop clears trackTitleView and seekBar so
	 * they are found again after a restart.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	// Toggles the current time text on and off while playback is paused
	private Blinker blinker = new Blinker(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				// The value is applied before it is flipped, so successive ticks alternate between
				// shown and hidden, starting with hidden when blinkVisible starts out false.
				int visibility = blinkVisible ? View.VISIBLE : View.INVISIBLE;
				currentTimeView.setVisibility(visibility);
				blinkVisible = !blinkVisible;
			}
		}
	});
	private View trackInfoView;

	/**
	 * Dialog content for the track info dialog, kept in fields so onSaveInstanceState can store it
	 * and onCreate can restore it after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The running info fetch; it is cancelled when the progress dialog is cancelled or in
	 * onDestroy, and callbacks clear it when they finish.
	 */
	InfoTask infoTask;
	/**
	 * The item whose info is being fetched; onPrepareDialog reads it, and it is saved in the
	 * instance state so onCreate can tell a fetch was in progress.
	 */
	AudioItem pendingItem;
	/**
	 * Holds the uri of the last live stream whose info download failed, so isNewBadHtml can skip
	 * fetching that stream again; it is written from the download error callback.
	 */
	volatile String lastBadHtml;
	/**
	 * True while the track info dialog is meant to be visible; both dismissal paths clear it, and
	 * onPrepareDialog fills the dialog only when it is set.
	 */
	boolean showingTrackInfo;
	int appNameResId = -1;
	/**
	 * Together with pendingTrackIndex this remembers a sound request across permission dialogs and
	 * results: 1 is ringtone, 2 notification, 3 alarm, and -1 means nothing pending.
	 */
	private int pendingPermissionCode = -1;
	private int pendingTrackIndex = -1;

	private int toolbarColor;
	/**
	 * Mirrors the text last put in the title view, even when the view is missing, so it can be
	 * compared with the no_track string and saved across recreation.
	 */
	private String statusText;
	private TextView totalTimeView;

	/**
	 * These flags gate which context menu and action bar entries are offered and which context
	 * actions run.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean actionShareAllowed = true;

	/**
	 * Refreshed from PodcastPreferences in onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * One Toast is reused by showToast so a new message replaces the one on screen instead of
	 * queueing behind it.
	 */
	private Toast toast = null;

	private boolean blinkVisible = false;

	/**
	 * Created with the activity, so callbacks from background tasks post their dialog and view
	 * work through it.
	 */
	private final Handler handler = new Handler();

	/**
	 * Recorded once in onCreate from the default display.
	 */
	private int displayRotation = -1;

	/**
	 * Track index requested by the launching intent; it is read only on a fresh creation and reset
	 * to -1 once refreshList or the service connection consumes it.
	 */
	private int autoPlayIndex = -1;

	/**
	 * Builds the share text as the title, then artist, album and year in parentheses, then the uri
	 * when the item has a shareable one. With title "Song", artist "A", no album and year "1999"
	 * the argument becomes "Song (A, 1999)". Without a title the raw uri is used, and with neither
	 * the formatted string receives an empty argument.
	 */
	private String getListeningText(AudioItem item)
	{
		String listeningText = "";
		if (item != null)
		{
			boolean hasTitle = item.title != null && item.title.length() > 0;
			boolean hasArtist = item.artist != null && item.artist.length() > 0;
			boolean hasAlbum = item.album != null && item.album.length() > 0;
			boolean hasYear = item.year != null && item.year.length() > 0;
			if (hasTitle)
			{
				listeningText = item.title;
				if (hasArtist || hasAlbum || hasYear)
				{
					listeningText += " (";
					if (hasArtist)
					{
						listeningText += item.artist;
						if (hasAlbum)
						{
							listeningText += ", " + item.album;
						}
						if (hasYear)
						{
							listeningText += ", " + item.year;
						}
					}
					else if (hasAlbum)
					{
						listeningText += item.album;
						if (hasYear)
						{
							listeningText += ", " + item.year;
						}
					}
					else if (hasYear)
					{
						listeningText += item.year;
					}
					listeningText += ")";
				}
				// The uri is appended only inside the title branch; an item without a title
				// already uses the uri as its whole text.
				if (item.hasShareableUri())
				{
					if (listeningText.length() > 0)
					{
						listeningText += " ";
					}
					listeningText += item.uri;
				}
			}
			else if (item.uri != null && item.uri.length() > 0)
			{
				listeningText = item.uri;
			}
		}
		// The result is always the formatted listening_to string, even for a null item.
		return getString(R.string.listening_to, listeningText);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.VelviFen.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.VelviFen.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Stores the request before anything else so the dialog callbacks and
	 * onRequestPermissionsResult can finish it later. Without storage permission it either
	 * explains first, when the platform asks for a rationale, or requests directly; with
	 * permission it maps the code to a RingtoneManager type and clears the pending pair. The codes
	 * 1, 2 and 3 also serve as permission request codes.
	 */
	private void applySoundWithPermission(int permissionCode, int trackIndex)
	{
		pendingPermissionCode = permissionCode;
		pendingTrackIndex = trackIndex;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// The rationale dialog runs only when the user has declined before; otherwise the
			// system prompt is shown straight away.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// Reads the stored field rather than the parameter because this
								// callback runs after the method has returned.
								ActivityCompat.requestPermissions(Audio273186.this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingPermissionCode = -1;
						pendingTrackIndex = -1;
					}
				});
			}
			else
			{
				// onRequestPermissionsResult picks up the outcome using this same code, and the
				// track index comes from pendingTrackIndex.
				ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionCode);
			}
		}
		else
		{
			// Codes other than 1 to 3 do nothing but still clear the pending pair below.
			switch (permissionCode)
			{
				case 1:
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingPermissionCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing how old a saved
	 * copy may be; the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAgeMilliSecs)
	{
		Intent intent = new Intent("com.VelviFen.Audio273186.PlaylistManager.action.LOAD", null, this, Audio273186_PlaylistManager.class);
		intent.putExtra("com.VelviFen.PlaylistManager.extra.FILENAME", "Audio273186_playlist.json");
		intent.putExtra("com.VelviFen.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
		startService(intent);
	}

	/**
	 * Called from the info task callbacks; the task state is cleared right away, but all dialog
	 * and field work is posted to the handler so it runs on the activity's thread.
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
				public void run()
				{
					removeDialog(DIALOG_GET_TRACK_INFO);
					String separator = System.getProperty("line.separator");
					String streamInfoText = "";
					// A comparison by reference, so only the exact object StreamInfo.empty()
					// returns counts as having no statistics.
					if (streamInfo != null && streamInfo != StreamInfo.empty())
					{
						// With a song title the dialog title becomes the track title, two line
						// breaks, then the song; otherwise just the track title.
						trackInfoTitle = streamInfo.getSongTitle().length() > 0 ? item.title + separator + separator + streamInfo.getSongTitle() : item.title;
						// Builds five lines: online or offline from a non-zero status, current and
						// unique listeners, peak listeners, maximum listeners and bitrate.
						streamInfoText = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator
								+ getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + separator
								+ getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + separator + getString(R.string.metadata_max_listeners, streamInfo.maxListeners)
								+ separator + getString(R.string.metadata_bitrate, streamInfo.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = streamInfoText;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Sets the mode on the activity playlist and, separately, on the service's playlist, then
	 * updates the icon, stores the mode name and shows the toast. The options menu passes a null
	 * message, so no toast appears there.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String toastMessage)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		// The service may hold a different playlist instance than the activity, so both have to be
		// changed.
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE)
			{
				// The service copy is reshuffled unless hasSameOrder reports that it matches
				// playlist. Without an activity playlist it is always reshuffled.
				if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)
				{
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(shuffleMode);
		// Stored under PREFS_PLAYLIST_MODE in the shared app preferences, where getShuffleMode
		// reads it back before looking at any playlist.
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREFS_PLAYLIST_MODE, shuffleMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	/**
	 * SHUFFLE tints the current icon with the primary color; SEQUENTIAL, and any other value,
	 * restores the plain shuffle icon and uses the accent color.
	 */
	private void updateShuffleIcon(ShuffleMode shuffleMode)
	{
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			int color;
			switch (shuffleMode)
			{
				case SHUFFLE:
					color = primaryColor;
					break;
				case SEQUENTIAL:
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = accentColor;
					break;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sets the service first, then the activity playlist, then the icon and stored preference, so
	 * both playlists and the saved mode agree.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String toastMessage)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREFS_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	/**
	 * ALL_TRACKS and OFF share the repeat icon and differ only in color; ONE_TRACK swaps in the
	 * repeat-one icon. The color filter applied after the switch decides the final tint.
	 */
	private void updateRepeatIcon(RepeatMode repeatMode)
	{
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null)
		{
			int color;
			switch (repeatMode)
			{
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = primaryColor;
					break;
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = primaryColor;
					break;
				case OFF:
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = accentColor;
					break;
			}
			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; the cancel
	 * listener covers back presses and taps outside the dialog.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener callback, DialogInterface.OnCancelListener cancelListener)
	{
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message).setPositiveButton(android.R.string.ok, callback).setNegativeButton(android.R.string.cancel, callback).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only when playback is reported and the
	 * service holds this activity's playlist, so another list playing in the service still shows
	 * play here.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		// For example playing is true but the service holds a different playlist, so
		// showPauseButton is false and play stays visible.
		boolean showPauseButton = playing && isPlayingThisPlaylist();
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (showPauseButton)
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
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (showPauseButton)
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
	 * Returns false for null, and true when the uri differs from the last one whose stream info
	 * download failed, so that stream is not fetched again.
	 */
	private boolean isNewBadHtml(String html)
	{
		boolean isNew = false;
		if (html != null)
		{
			isNew = !html.equals(lastBadHtml);
		}
		return isNew;
	}

	/**
	 * Stores the pending sound request, then on confirmation opens the system screen for modifying
	 * system settings; onActivityResult continues the request when the activity returns.
	 */
	private void requestWriteSettingsPermission(int permissionCode, int trackIndex)
	{
		pendingPermissionCode = permissionCode;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						// The request code lets onActivityResult recognise this return and
						// re-check canWriteSettings.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.VelviFen"));
						startActivityForResult(intent, PREFS_REQUEST_MANAGE_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingPermissionCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	// Carries the service's current track and playback state over to a newly loaded playlist
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Returns early, without handing the new playlist to the service, when the service's
		// playlist is unrelated to the new one; when the service has no playlist the new one is
		// handed over unchanged.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				// Called before the comparisons below.
				Playlist.prepare();
				// When the service copy still matches the activity's previous playlist, the index
				// search is skipped and only the playback state is carried over.
				if (!servicePlaylist.matches(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}
					// Starts from the service's own index and keeps it only while that index still
					// points at the item the service is playing.
					int trackIndex = servicePlaylist.getCurrentIndex();
					// Example: the service was on index 3 but a reload moved that item to 5;
					// indexOf finds it at 5, and the uri lookup is tried if the item itself is not
					// found.
					if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
					{
						AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null)
						{
							trackIndex = newPlaylist.indexOf(serviceItem);
							if (trackIndex == -1)
							{
								trackIndex = newPlaylist.indexOf(serviceItem.uri);
							}
						}
						else
						{
							trackIndex = -1;
						}
					}
					// An index of -1 or one outside the new list leaves the new playlist's own
					// current index untouched.
					if (newPlaylist.isValidIndex(trackIndex))
					{
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// Copies the service's playing, paused or stopped state so the list shows the
				// right state for the current row.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	/**
	 * Ignores null and empty messages; the Toast is created once with an empty text and then
	 * retitled for every message.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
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
	 * Both colors are overwritten by applyThemeColors, which onCreate calls before any icon is
	 * tinted.
	 */
	private int primaryColor = -536870913;
	private int accentColor = -536870913;

	/**
	 * A swatch color of -1 means the primary color comes from the toolbar theme; any other value
	 * is used directly. The accent starts as the primary color and is replaced by the theme's
	 * secondary color when a toolbar theme exists. Primary tints play, pause, prev, next and the
	 * time and title texts; accent tints the shuffle and repeat indicators.
	 */
	private void applyThemeColors(int swatchColor)
	{
		// When no toolbar theme resolves, primaryColor keeps whatever value it held before this
		// call.
		if (swatchColor == -1)
		{
			int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0)
			{
				primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
			}
		}
		else
		{
			primaryColor = swatchColor;
		}
		accentColor = primaryColor;
		// Resolved again here because the first lookup happens only in the -1 branch.
		int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0)
		{
			accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId), primaryColor);
		}
		// Each view is looked up and tinted only if present, so a layout without the control bar
		// simply skips these steps.
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
		{
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(primaryColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(primaryColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null)
		{
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null)
		{
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null)
		{
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(primaryColor);
		}
	}

	/**
	 * Checks in order: mounted external storage, a playlist, a valid index, a file rather than a
	 * live stream, then, for ringtones only, a phone with a cellular radio. When all pass it
	 * starts SetRingtoneService with the item, the playlist folder and the sound type;
	 * notification and alarm sounds skip the phone check.
	 */
	private void setAsSound(final int trackIndex, final int soundType)
	{
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				final AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (item != null)
				{
					// Live streams have no file to copy, so every sound type is refused for them.
					if (item.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
					}
					else if (isCellularPhone() || soundType != RingtoneManager.TYPE_RINGTONE)
					{
						// The folder is passed along because item uris are relative to it, as in
						// the asset lookup in onPrepareDialog.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.VelviFen.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.VelviFen.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.VelviFen.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(intent);
					}
					else
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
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

	/**
	 * Marks the index as current, reads the item through the adapter, hands the playlist to the
	 * service and sends a play intent with the index. Nothing is sent while audioService is null,
	 * but the current index has already moved.
	 */
	private void playTrack(int trackIndex)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}
		// Reads through the adapter, so this needs recyclerView set up, which onCreate does before
		// any list interaction.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
		if (item != null && audioService != null)
		{
			// The service always gets this activity's playlist before playing, replacing whatever
			// it held.
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			// Auto play is turned off for a play the user asked for.
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
			startService(intent);
			// Forces setTrackTitleText to look the view up again on its next call.
			trackTitleView = null;
			// When not bound, it binds with the same play intent, and onServiceConnected then
			// refreshes the UI; once bound the UI refreshes at once.
			if (!serviceBound)
			{
				bindRequested = true;
				bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updatePlayerUi();
			}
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
	 * Returns "audio_event"; callers discard the result.
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps the three RingtoneManager types to user-facing names and throws
	 * IllegalArgumentException for any other value, so callers must pass one of those three.
	 */
	private String getSoundTypeName(int type)
	{
		String name = "";
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	/**
	 * Stores the text before touching the view so statusText stays right even when the title view
	 * is not inflated yet.
	 */
	private void setTrackTitleText(String text)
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

	/**
	 * Rebuilds the playlist from the resource arrays through the manager service. A descriptor
	 * with name, modes and owner is built and set as the manager's current playlist, and the
	 * intent names the resource arrays and asks the manager to save after expanding. The outcome
	 * comes back as PLAYLIST_EXPANDED or ERROR, and the refresh progress shows until then.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.VelviFen.Audio273186.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio273186_PlaylistManager.class);
		// The same name is used by the in-place build in onCreate.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Audio273186/playlist_5";
		expander.expandMode = ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		// Set before startService so the manager finds the descriptor when it handles the intent.
		Audio273186_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.VelviFen.PlaylistManager.extra.FILES_RES_ID", R.array.Audio273186_track_files);
		intent.putExtra("com.VelviFen.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio273186_track_titles);
		intent.putExtra("com.VelviFen.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio273186_track_descriptions);
		intent.putExtra("com.VelviFen.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio273186_track_types);
		intent.putExtra("com.VelviFen.PlaylistManager.extra.FILENAME", "Audio273186_playlist.json");
		intent.putExtra("com.VelviFen.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// If the menu is not created yet this only sets progressWhenReady for onCreateOptionsMenu
		// to replay.
		showRefreshAction();
	}

	/**
	 * Creates the adapter once, with this activity as its click and context menu listener, and
	 * later only swaps its playlist; it then restores the saved scroll position and handles any
	 * pending auto play. Without a service, autoPlayIndex is kept for onServiceConnected to use.
	 */
	private void refreshList()
	{
		if (recyclerView == null)
		{
			return;
		}
		// Passing this three times makes the activity the adapter's item click and context menu
		// listener.
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio273186));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		// Runs after every refresh, so a reload returns the list to the position saved in onPause
		// or before a manual refresh.
		restoreScrollPosition();
		if (playlist != null && audioService != null)
		{
			// autoPlayIndex is cleared even when nothing plays, so a launch request applies at
			// most once.
			if (autoPlayIndex >= 0)
			{
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// && binds tighter than ||, so this plays when the service is stopped, or when it
				// is paused on a different playlist. A service paused on this same playlist is
				// left alone.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
				{
					playTrack(autoPlayIndex);
				}
				// Reached whether or not the track started.
				autoPlayIndex = -1;
			}
			else if (refreshPending)
			{
				// Same rule as the auto play branch, using track 0.
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
				{
					playTrack(0);
				}
			}
			else
			{
				return;
			}
			refreshPending = false;
		}
	}

	/**
	 * A preferences file shared by name, unlike the per-activity getPreferences file that holds
	 * the scroll position and playback state.
	 */
	private SharedPreferences getAppPreferences()
	{
		return getSharedPreferences("com.VelviFen.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The saved preference wins; with a default of OFF supplied, readSavedRepeatMode yields a mode
	 * whenever preferences are available, so the playlist and service fallbacks apply only when
	 * they are not.
	 */
	private RepeatMode getRepeatMode()
	{
		// Example: nothing saved yet, so this returns OFF even if the playlist itself is set to
		// ALL_TRACKS.
		RepeatMode repeatMode = readSavedRepeatMode();
		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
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

	private ShuffleMode getShuffleMode()
	{
		ShuffleMode shuffleMode = readSavedShuffleMode();
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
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

	private RepeatMode readSavedRepeatMode()
	{
		RepeatMode repeatMode = null;
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null)
		{
			// The name is stored by setRepeatMode; valueOf throws IllegalArgumentException for a
			// name that matches no constant.
			String repeatModeName = prefs.getString(Audio273186.PREFS_REPEAT_MODE, RepeatMode.OFF.name());
			// Same lookup as readSavedShuffleMode, which defaults to SEQUENTIAL.
			repeatMode = RepeatMode.valueOf(repeatModeName);
		}
		return repeatMode;
	}

	private ShuffleMode readSavedShuffleMode()
	{
		ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null)
		{
			String shuffleModeName = prefs.getString(Audio273186.PREFS_PLAYLIST_MODE, ShuffleMode.SEQUENTIAL.name());
			shuffleMode = ShuffleMode.valueOf(shuffleModeName);
		}
		return shuffleMode;
	}

	/**
	 * Scrolls to the index saved by saveScrollPosition, or to the top when none has been saved.
	 */
	private void restoreScrollPosition()
	{
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null)
		{
			int listIndex = preferences.getInt(PREFS_LIST_INDEX, 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Stores the first completely visible row, plus the playlist's playback state and current
	 * index, in the per-activity preferences; nothing is stored while layoutManager is null.
	 */
	private void saveScrollPosition()
	{
		int listIndex;
		if (layoutManager != null)
		{
			// Returns -1 when no row is fully visible, for example while the list is empty, and
			// that is stored as 0.
			listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
			{
				listIndex = 0;
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt(PREFS_LIST_INDEX, listIndex);
					if (playlist != null)
					{
						// playbackState is read with name(), so it must not be null here.
						editor.putString(PREFS_PLAYER_STATE, playlist.playbackState.name());
						editor.putInt(PREFS_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Despite its name, true whenever the service holds the same playlist, whether it is playing,
	 * paused or stopped.
	 */
	private boolean isPlayingThisPlaylist()
	{
		boolean isPlaying = false;
		if (audioService != null)
		{
			if (playlist != null)
			{
				isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
			}
		}
		return isPlaying;
	}

	/**
	 * Before Android M the permission is granted at install, so true is returned; from M on the
	 * user grants it in system settings.
	 */
	private boolean canWriteSettings()
	{
		boolean can = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			can = Settings.System.canWrite(this);
		}
		return can;
	}

	/**
	 * A missing TelephonyManager is treated as a phone; a device whose phone type is
	 * PHONE_TYPE_NONE, such as a Wi-Fi only tablet, is not.
	 */
	private boolean isCellularPhone()
	{
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Handles only the return from the write settings screen. With the permission granted and a
	 * request pending it continues to the storage permission step with the same code and index;
	 * otherwise the request is dropped. The result is always passed on to the superclass.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == PREFS_REQUEST_MANAGE_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				// Both values must be set, as requestWriteSettingsPermission leaves them.
				if (pendingPermissionCode != -1 && pendingTrackIndex != -1)
				{
					applySoundWithPermission(pendingPermissionCode, pendingTrackIndex);
				}
			}
			else
			{
				pendingPermissionCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Expands the refresh action view when the menu item exists; otherwise it records the request
	 * so onCreateOptionsMenu shows it once the item is created.
	 */
	private void showRefreshAction()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			progressWhenReady = false;
		}
		else
		{
			// Also saved in onSaveInstanceState, so a rotation keeps the pending spinner.
			progressWhenReady = true;
		}
	}

	private void hideRefreshAction()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		progressWhenReady = false;
	}

	/**
	 * Looks the seek bar up again on every call. When the service holds this playlist, it enables
	 * seeking, fills duration, position and title from a prepared player and starts the
	 * once-a-second updater while playing. Otherwise it resets the bar, times and title and
	 * redraws the list.
	 */
	private void updatePlayerUi()
	{
		// Stays null before the control bar is inflated, in which case nothing is updated.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlayingThisPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.isPrepared())
				{
					int duration = audioService.getDuration();
					seekBar.setMax(duration);
					// The title is replaced only while the view is uncached or shows nothing or
					// the no_track text, so an error message set by the receiver is kept.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitleText(audioService.getNowPlayingText());
					}
					int currentPosition = audioService.getPosition();
					String currentPositionString;
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						currentPositionString = TimeFormatter.format(currentPosition);
					}
					else
					{
						seekBar.setProgress(0);
						currentPositionString = "0:00";
					}
					setCurrentTimeText(currentPositionString);
					// The duration is read a second time for the total time text; -1 from the
					// service is shown as 0:00.
					duration = audioService.getDuration();
					String durationString = duration != -1 ? TimeFormatter.format(duration) : "0:00";
					setTotalTimeText(durationString);
					if (audioService.isPlaying())
					{
						// progressUpdater reschedules itself while playback continues.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				// Only user drags act: the service seeks only while it holds this playlist, but
				// the time text follows the thumb either way.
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
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser)
						{
							if (audioService != null)
							{
								if (isPlayingThisPlaylist())
								{
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				// The no-service state: everything is reset to zero and no_track, and blinking
				// stops.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitleText(getString(R.string.no_track));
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
	 * Hands the playlist to the manager through its static setter before starting the save, so the
	 * manager service can pick it up; the result comes back as PLAYLIST_SAVED.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.VelviFen.Audio273186.PlaylistManager.action.SAVE", null, this, Audio273186_PlaylistManager.class);
		intent.putExtra("com.VelviFen.PlaylistManager.extra.FILENAME", "Audio273186_playlist.json");
		Audio273186_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * On connection it updates the UI, restarts blinking for a paused track, then reconciles
	 * playlists: an empty service gets this activity's playlist, and a service already on the same
	 * playlist lends its instance to the activity and adapter. A pending auto play index, or else
	 * a pending refresh, then starts playback.
	 */
	private ServiceConnection playlistConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder exposes the service through a reference object; get() returns the service
			// instance.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			updatePlayerUi();
			// Restarts the paused blink that onStop stopped.
			if (audioService != null && isPlayingThisPlaylist())
			{
				PlaybackState state = audioService.getPlaybackState();
				if (state == PlaybackState.Paused)
				{
					if (blinker != null)
					{
						blinker.start();
					}
				}
			}
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no playlist, or an empty one, receives this activity's playlist
				// without starting playback.
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSamePlaylist(servicePlaylist))
				{
					// Adopting the service's instance keeps the current index and playback state
					// identical on both sides.
					playlist = servicePlaylist;
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// Unlike refreshList, this plays the requested track regardless of the service's
				// current state.
				if (autoPlayIndex >= 0)
				{
					playTrack(autoPlayIndex);
					autoPlayIndex = -1;
					refreshPending = false;
				}
				else if (refreshPending)
				{
					playTrack(0);
					refreshPending = false;
				}
			}
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Only the flag changes; audioService keeps its last value until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Applies service broadcasts to the control bar and list; every action is ignored unless the
	 * service holds this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			// A service busy with another playlist would otherwise overwrite this screen's title,
			// times and buttons.
			boolean fromThisPlaylist = isPlayingThisPlaylist();
			if (!fromThisPlaylist)
			{
				return;
			}
			if ("com.VelviFen.broadcast.STATE_CHANGED".equals(action))
			{
				// The state extra carries a PlaybackState constant name; valueOf below throws for
				// a name that matches none.
				String stateName = intent.getStringExtra("com.VelviFen.extra.STATE");
				intent.getIntExtra("com.VelviFen.extra.PLAYER_TYPE", 0);
				PlaybackState state = PlaybackState.valueOf(stateName);
				switch (state)
				{
					// Preparing shows the pause button early and resets the position, so the
					// control bar reacts before playback begins.
					case Preparing:
						if (audioService != null)
						{
							setTrackTitleText(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Playing:
						updatePlayerUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					// Paused starts the blink that signals a paused position; Preparing, Playing
					// and Stopped stop it.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null)
						{
							blinker.start();
						}
						break;
					// A stopped player clears the title unless it already reads no_track.
					case Stopped:
						if (seekBar == null)
						{
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						// For example statusText is "Song" when Stopped arrives, so the title
						// becomes empty; if it reads no_track it stays.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitleText("");
						}
						break;
					default:
						break;
				}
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
					int seekPosition = intent.getIntExtra("com.VelviFen.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.VelviFen.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Empty text becomes no_track. Non-empty text is blanked while the service is
				// stopped, unless the title already shows no_track.
				String nowPlayingText = intent.getStringExtra("com.VelviFen.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText != null && nowPlayingText.length() != 0)
				{
					if (audioService != null)
					{
						PlaybackState state = audioService.getPlaybackState();
						if (state == PlaybackState.Stopped)
						{
							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							{
								nowPlayingText = "";
							}
						}
					}
				}
				else
				{
					// Also covers a missing extra.
					nowPlayingText = getString(R.string.no_track);
				}
				setTrackTitleText(nowPlayingText);
			}
			else if ("com.VelviFen.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.VelviFen.broadcast.ERROR".equals(action))
			{
				// The error replaces the title and stays there until the next title update.
				final String errorMessage = intent.getStringExtra("com.VelviFen.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitleText(errorMessage);
				}
			}
		}
	}

	/**
	 * On connection it switches the cache service to the shared cache file and queues this
	 * activity's own cache file to be merged into it and deleted.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			cacheService.switchCacheFile("audio_cache.dat");
			cacheService.queueMergeAndDelete("Audio273186_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			// Losing the cache service also drops adController.
			adController = null;
		}
	};

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Reconciles each playlist item's cache record with the files on disk and with the service's
	 * playback in the background, then redraws the list when anything changed. The activity field
	 * must be set before the task runs, as the background step reads it directly.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio273186 activity;

		@Override
		protected final void onPostExecute(Object result)
		{
			// A cancelled task does not touch the adapter, so onStop can cancel it while the list
			// is being torn down.
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed)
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
		protected final void onCancelled()
		{
		}

		@Override
		protected final Object doInBackground(Object[] params)
		{
			// Nothing is checked without both a playlist and a bound cache service, and false is
			// returned.
			boolean changed = false;
			if (activity.playlist != null && activity.cacheService != null)
			{
				// With caching disabled every cached file counts as missing, so completed records
				// lose their flag and downloaded ones are reset to NONE.
				boolean cacheEnabled = NetworkSettings.isCachingEnabled();
				boolean downloadAllowed = NetworkSettings.isDownloadAllowed();
				if (activity.audioService != null)
				{
					boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// An item from another playlist gets the empty item, so no row here matches as
					// now playing.
					AudioItem nowPlayingItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = activity.playlist.size();
					// The cancel check in the loop condition lets a long list stop early.
					for (int i = 0; i < trackCount && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String url = item.uri;
							boolean isNowPlaying = item.matches(nowPlayingItem);
							// Records are looked up by uri, so items without a record skip
							// straight to the now-playing update below.
							if (activity.cacheService.containsItem(url))
							{
								CacheItem cacheItem = activity.cacheService.getItem(url);
								// Pinned items whose cached file is missing lose their completed flag
								if (cacheItem.completed)
								{
									boolean pathExists = cacheEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
											&& new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists();
									if (!pathExists)
									{
										activity.cacheService.setItemCompleted(url, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheState.DOWNLOADED)
								{
									// Downloaded items are marked completed again, or reset when the file is gone
									boolean pathExists = cacheEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
											&& new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists();
									if (pathExists)
									{
										activity.cacheService.setItemCompleted(url, true);
									}
									else
									{
										activity.cacheService.setItemStatus(url, CacheState.NONE);
									}
									changed = true;
								}
								// Read from the record fetched before the updates above, so it
								// does not reflect a change just made.
								CacheState state = cacheItem.state;
								if (downloadAllowed && state == CacheState.QUEUED)
								{
									// Queued items are downloaded only when downloading is allowed
									// and the item is a downloadable file and not a live stream.
									if (item.isDownloadable() && !item.type.isLiveStream())
									{
										activity.cacheService.downloadFile(item.uri);
									}
								}
								else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!samePlaylist || !isNowPlaying))
								{
									activity.cacheService.setItemStatus(url, CacheState.STOPPED);
									changed = true;
								}
							}
							// The current item's record is set to STREAMING, PLAYING or PAUSED on
							// each pass, and each such pass counts as a change.
							if (samePlaylist && isNowPlaying)
							{
								// Example: the service is paused on this item, so its record
								// becomes PAUSED and changed is true.
								if (activity.audioService.isPlaying())
								{
									boolean streaming = activity.audioService.isStreaming();
									activity.cacheService.setItemStatus(url, streaming ? CacheState.STREAMING : CacheState.PLAYING);
									changed = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.cacheService.setItemStatus(url, CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without the audio service only the file checks run; no playback states are
					// touched.
					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String url = item.uri;
							if (activity.cacheService.containsItem(url))
							{
								CacheItem cacheItem = activity.cacheService.getItem(url);
								// Pinned items whose cached file is missing lose their completed flag
								if (cacheItem.completed)
								{
									boolean pathExists = cacheEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
											&& new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists();
									if (!pathExists)
									{
										activity.cacheService.setItemCompleted(url, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheState.DOWNLOADED)
								{
									// Downloaded items are marked completed again, or reset when the file is gone
									boolean pathExists = cacheEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
											&& new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists();
									if (pathExists)
									{
										activity.cacheService.setItemCompleted(url, true);
									}
									else
									{
										activity.cacheService.setItemStatus(url, CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.cacheService;
			}
			return changed;
		}
	}

	/**
	 * Copies the service position into the seek bar and current time text, then reposts itself a
	 * second later while playing. It stops once playback stops, or when onStop has cleared
	 * seekBar.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int currentPosition = audioService.getPosition();
					// A position of -1 still goes to the seek bar, but the text shows 0:00.
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					}
					else
					{
						seekBar.setProgress(currentPosition);
						setCurrentTimeText("0:00");
					}
					// Checked after updating, so the final position before a pause is still shown.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Applies manager results: a loaded or expanded playlist replaces the activity's own, a
	 * missing saved playlist triggers an expansion, and an expansion error hides the refresh
	 * progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.VelviFen.Audio273186.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist is replaced, so it compares the service's playlist
				// with the old activity playlist; it is true when the service has no playlist and
				// false without a service.
				boolean samePlaylist = audioService != null ? audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist) : false;
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio273186_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					// The saved shuffle and repeat modes override whatever the loaded playlist
					// carried.
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Runs before refreshList so the new list's current index already follows the
					// service's track.
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// Writes the loaded playlist straight back through the manager.
					savePlaylist();
					// Hands the new instance to the service when it held the old version or
					// nothing.
					if (samePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					updatePlayerUi();
					if (audioService != null && isPlayingThisPlaylist())
					{
						PlaybackState state = audioService.getPlaybackState();
						if (state == PlaybackState.Paused)
						{
							if (blinker != null)
							{
								blinker.start();
							}
						}
					}
				}
			}
			else if ("com.VelviFen.Audio273186.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved playlist was loaded, so the playlist is rebuilt from the resource
				// arrays.
				expandPlaylist();
			}
			else if ("com.VelviFen.Audio273186.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same check as for a loaded playlist, again made before replacing it.
				boolean samePlaylist = audioService != null ? audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist) : false;
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio273186_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// No save here, since expandPlaylist asked the manager to save after
					// expanding.
					if (samePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				// Hidden even when no playlist came back.
				hideRefreshAction();
			}
			else if ("com.VelviFen.Audio273186.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.VelviFen.Audio273186.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.VelviFen.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// valueOf throws for a status name that matches no constant; only
					// ERROR_EXPANDING acts.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus)
					{
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Stops the blinker and forces the time text visible, since the blinker may have left it
	 * hidden. Nothing happens before the time view has been looked up.
	 */
	private void stopBlinking()
	{
		if (blinker != null && currentTimeView != null)
		{
			blinker.stop();
			// Without this the text could stay hidden after a pause ends.
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Negative indexes are ignored; any other index plays through playTrack, which binds the
	 * service if needed.
	 */
	@Override
	public final void onItemClick(int index)
	{
		if (index < 0)
		{
			return;
		}
		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry uses the track index as its item id and an action group as its group id, which
	 * onContextItemSelected decodes. Track info is offered only when the item exists, and ringtone
	 * only on a phone with a cellular radio.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex)
	{
		if (playlist != null && playlist.isValidIndex(trackIndex))
		{
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				// Track info appears only when the playlist returns an item for the index.
				menu.add(CONTEXTMENU_GROUP_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Same phone check that setAsSound applies, so the entry is not shown where setting a
			// ringtone would be refused.
			if (ringtoneAllowed && isCellularPhone())
			{
				menu.add(CONTEXTMENU_GROUP_SET_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed)
			{
				menu.add(CONTEXTMENU_GROUP_SET_NOTIFICATION_SOUND, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed)
			{
				menu.add(CONTEXTMENU_GROUP_SET_ALARM_SOUND, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed)
			{
				menu.add(CONTEXTMENU_GROUP_SHARING, trackIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio273186_activity_title);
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

	/**
	 * Asks the shared checker about the key "material".
	 */
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * Dialog ids for showDialog, onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GET_TRACK_INFO = 3;

	/**
	 * Group ids that onContextItemSelected matches to choose the action for a context menu entry.
	 */
	private static final int CONTEXTMENU_GROUP_SET_RINGTONE = 1;
	private static final int CONTEXTMENU_GROUP_SET_NOTIFICATION_SOUND = 2;
	private static final int CONTEXTMENU_GROUP_SET_ALARM_SOUND = 3;
	private static final int CONTEXTMENU_GROUP_SHARING = 4;
	private static final int CONTEXTMENU_GROUP_TRACK_INFO = 6;
	private static final int CONTEXTMENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXTMENU_GROUP_DOWNLOAD_TRACK = 12;
	private static final int CONTEXTMENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXTMENU_GROUP_PLAY_NOW = 14;
	private static final int CONTEXTMENU_GROUP_PLAYBACK_NAVIGATION = 15;
	private static final int CONTEXTMENU_GROUP_PAUSE_NOW = 16;
	private static final int CONTEXTMENU_GROUP_STOP_NOW = 17;
	private static final int CONTEXTMENU_GROUP_RESET = 18;
	private static final int CONTEXTMENU_GROUP_DELETE_TRACK = 19;

	/**
	 * Request code for the write settings screen, matched in onActivityResult.
	 */
	private static final int PREFS_REQUEST_MANAGE_WRITE_SETTINGS = 50;
	/**
	 * The mode keys live in getAppPreferences; the list index, current track and player state keys
	 * live in the per-activity preferences.
	 */
	private static final String PREFS_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREFS_REPEAT_MODE = "REPEAT_MODE";
	private static final String PREFS_LIST_INDEX = "listIndex";
	private static final String PREFS_CURRENT_TRACK = "currentTrack";
	private static final String PREFS_PLAYER_STATE = "playerState";

	private static final String EXTRA_TRACK_INDEX = "com.VelviFen.extra.TRACK_INDEX";

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Play, pause and stop go to the service by intent. Prev and next go through the service only
	 * while it holds this playlist, and otherwise just move the local current index and redraw.
	 * Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();
			// Play and pause do nothing until the service is connected.
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					// The service receives this playlist and plays its current index, or index 0
					// without a playlist.
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.VelviFen.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev)
			{
				// Example: the service is playing another list, so next only advances this
				// playlist's selection and no playback starts.
				if (isPlayingThisPlaylist())
				{
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					// Moving the local index lets the next play press start from the chosen track.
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
			}
			else if (id == R.id.next)
			{
				if (isPlayingThisPlaylist())
				{
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Compares the saved mode, not the playlist's field, so the toggle follows what
				// getShuffleMode reports.
				if (getShuffleMode() == ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// Example: the saved mode is ONE_TRACK, so a press switches to ALL_TRACKS with the
				// repeating_all_songs toast.
				switch (getRepeatMode())
				{
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Inflates the control bar, wires its buttons and sets up the list, then restores dialog and
	 * status state from a saved bundle. It then either starts a manager load for an expandable
	 * playlist or builds and shows the playlist in place. When the manager is already loading or
	 * expanding it only restores the flags, because the result arrives by broadcast once onStart
	 * registers the receiver.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio273186_activity_title);
		// The control bar comes from a stub so its layout can be chosen here.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated layout keeps its own id, which
			// onToolbarSwatchReady looks up as R.id.music_controls.
			stub.setInflatedId(-1);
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
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null)
		{
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.next);
		if (button != null)
		{
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null)
		{
			button.setOnClickListener(this);
		}
		// Buttons are wired before the list exists, but playTrack and refreshList need
		// recyclerView, which this sets.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		boolean hadInfo = false;
		if (appNameResId == -1)
		{
			appNameResId = AppUtils.getAppNameResId(this);
		}
		// Restores the track info state; a non-null pending item means a fetch was running when
		// the activity was destroyed.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
			pendingItem = (AudioItem) savedInstanceState.getParcelable(PENDING_ITEM);
			hadInfo = pendingItem != null;
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT);
			if (statusText != null)
			{
				setTrackTitleText(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}
		Intent intent = this.getIntent();
		if (intent != null)
		{
			// Read only on a fresh launch, so a rotation does not start the requested track again.
			autoPlayIndex = savedInstanceState == null ? intent.getIntExtra(AUTO_PLAY_TRACK, -1) : -1;
			intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
		}
		// Cleared on every creation, so no pending auto play at track 0 survives recreation.
		refreshPending = false;
		// A load or expansion already under way would deliver its result by broadcast, so no
		// second request is started.
		if (!Audio273186_PlaylistManager.isLoadingOrExpanding(this))
		{
			// Decides between a manager-driven playlist and one built directly from the resource
			// arrays.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio273186_track_types, R.array.Audio273186_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// Allows a saved playlist up to 24 hours old (86,400,000 ms), and passes 0 when
				// the track info dialog was open or being fetched.
				loadPlaylist(showingTrackInfo || hadInfo ? 0 : 24 * 60 * 60 * 1000L);
			}
			else
			{
				// A playlist that needs no expansion is built synchronously and shown straight
				// away.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Audio273186/playlist_5";
				Playlist.PlaylistExpander trackExpander = expander.addTracks(this, R.array.Audio273186_track_files, R.array.Audio273186_track_titles, R.array.Audio273186_track_descriptions, R.array.Audio273186_track_types);
				trackExpander.expandMode = ExpandMode.AUTOMATIC;
				trackExpander.shuffleMode = getShuffleMode();
				trackExpander.repeatMode = getRepeatMode();
				trackExpander.ownerClassName = getClass().getName();
				playlist = trackExpander.build();
				refreshList();
			}
		}
		else
		{
			// Without a bundle the flags are worked out again; with one they were restored above.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio273186_track_types, R.array.Audio273186_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Shows the refresh progress while the manager is still expanding.
			if (Audio273186_PlaylistManager.isExpanding(this))
			{
				showRefreshAction();
			}
		}
		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}
		// Colors from the toolbar theme apply until onToolbarSwatchReady supplies a swatch.
		applyThemeColors(-1);
	}

	/**
	 * A swatch color of -1 leaves the control bar background alone. The body text color goes to
	 * applyThemeColors, where -1 again means theme colors.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int bodyTextColor)
	{
		if (swatchColor != -1)
		{
			toolbarColor = swatchColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null)
			{
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(bodyTextColor);
	}

	/**
	 * Bundle keys for the state that onSaveInstanceState writes and onCreate reads back.
	 */
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String LAST_BAD_HTML = "LastBad7Html";
	private static final String PENDING_ITEM = "GettingTrackInfo";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String STATUS_TEXT = "StatusText";
	private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";
	private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

	/**
	 * Creates the track info dialog around a freshly inflated view that onPrepareDialog fills and
	 * onSaveInstanceState reads. Dismissing it by OK or cancel clears showingTrackInfo. The
	 * indeterminate progress dialog cancels the running info task when cancelled.
	 */
	@Override
	protected Dialog onCreateDialog(int dialogId)
	{
		Dialog dialog = null;
		switch (dialogId)
		{
			case DIALOG_TRACK_INFO:
				// Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
				// its scroll offset.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Clearing the flag stops a recreated activity from showing the dialog
						// again.
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				}).create();
				break;
			case DIALOG_GET_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling stops the background fetch, so no info dialog follows.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GET_TRACK_INFO);
						}
					}
				});
				dialog = progressDialog;
				break;
			default:
				dialog = super.onCreateDialog(dialogId);
				break;
		}
		return dialog;
	}

	/**
	 * Runs on every showDialog call. For track info it copies the stored fields into the view,
	 * hiding heading, divider and text of any empty section. For the progress dialog it starts the
	 * fetch for pendingItem: stream info for live streams, or tag info from an asset or file
	 * otherwise.
	 */
	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog)
	{
		super.onPrepareDialog(dialogId, dialog);
		switch (dialogId)
		{
			case DIALOG_TRACK_INFO:
				// A dialog restored after recreation stays blank unless the flag says it is meant
				// to be showing.
				if (showingTrackInfo && trackInfoView != null)
				{
					View heading, line;
					TextView textView;
					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null)
					{
						titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					}
					heading = trackInfoView.findViewById(R.id.artist_heading);
					line = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					// Each section below follows this pattern: a non-empty value shows all three
					// views, an empty or null one hides them.
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					// The stream statistics section is filled only for live streams by
					// showTrackInfo; the file path sets it to empty, so it stays hidden there.
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}
					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							// The scroll is posted so it runs after the dialog's layout, when the
							// description has a height to scroll within.
							final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollview != null)
							{
								// Restores the offset saved by onSaveInstanceState, or 0 for a new
								// dialog.
								scrollview.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollview.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}
				}
				break;
			// Starts the info fetch for pendingItem; without an item the progress dialog is
			// removed again.
			case DIALOG_GET_TRACK_INFO:
				final AudioItem item = pendingItem;
				if (item != null)
				{
					// Live streams get listener statistics by download; files get tag info from
					// the asset or the file itself.
					if (item.type.isLiveStream())
					{
						// A stream whose previous download failed skips the download and shows the
						// dialog with only the title and description.
						if (isNewBadHtml(item.uri))
						{
							pendingItem = item;
							Downloader.Listener callback = new Downloader.Listener()
							{
								@Override
								public void onError(String url, int code)
								{
									// Remembers the failing uri for isNewBadHtml; the progress
									// dialog is not removed on this path.
									lastBadHtml = item.uri;
								}

								@Override
								public void onStreamInfo(StreamInfo streamInfo)
								{
									// showTrackInfo removes the progress dialog and opens the info
									// dialog.
									showTrackInfo(item, streamInfo);
								}

								public void cancelled()
								{
									infoTask = null;
									pendingItem = null;
									if (handler != null)
									{
										handler.post(new Runnable()
										{
											@Override
											public void run()
											{
												removeDialog(DIALOG_GET_TRACK_INFO);
											}
										});
									}
								}
							};
							Downloader downloader = new Downloader(callback);
							infoTask = downloader;
							downloader.execute(new String[] { item.uri });
						}
						else
						{
							// Example: the last download for this uri failed, so isNewBadHtml is
							// false and StreamInfo.empty() is passed, leaving the statistics
							// section hidden.
							showTrackInfo(item, StreamInfo.empty());
						}
					}
					else
					{
						// Both task types report through this listener, so asset and file info
						// reach the dialog the same way.
						pendingItem = item;
						TrackInfoListener fileInfoCallback = new TrackInfoListener()
						{
							// An error still opens the dialog, with only the item's own title and
							// description.
							public void error(String error)
							{
								showTrackInfo(item, StreamInfo.empty());
							}

							@Override
							public void onTrackInfo(final TrackInfo file)
							{
								// Task state is cleared at once, but dialog changes are posted to
								// the handler.
								infoTask = null;
								pendingItem = null;
								if (handler != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											removeDialog(DIALOG_GET_TRACK_INFO);
											String fileTitle = file != null ? file.title : null;
											// An empty tag title falls back to the playlist title;
											// artist, album and year come straight from the tags.
											trackInfoTitle = fileTitle != null && fileTitle.length() > 0 ? fileTitle : item.title;
											trackInfoArtist = file != null ? file.artist : "";
											trackInfoAlbum = file != null ? file.album : "";
											trackInfoYear = file != null ? file.year : "";
											trackInfoShoutcast = "";
											trackInfoDescription = item.description;
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(DIALOG_TRACK_INFO);
										}
									});
								}
							}

							public void cancelled()
							{
								infoTask = null;
								pendingItem = null;
								if (handler != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											removeDialog(DIALOG_GET_TRACK_INFO);
										}
									});
								}
							}
						};
						// Assets are opened through the asset manager; other items go to
						// FileInfoTask with their uri.
						if (item.isAsset())
						{
							AssetInfoTask assetInfoTask = new AssetInfoTask(fileInfoCallback);
							infoTask = assetInfoTask;
							try
							{
								// For example folder "audio" and uri "track.mp3" give
								// "audio/track.mp3", while a null or empty folder leaves the uri
								// as is.
								String filename = item.uri;
								String folder = playlist != null ? playlist.folder : null;
								if (folder != null && !"".equals(folder))
								{
									filename = folder + "/" + filename;
								}
								AssetFileDescriptor afd = getAssets().openFd(filename);
								assetInfoTask.execute(new AssetFileDescriptor[] { afd });
							}
							catch (IOException e)
							{
								// An asset that cannot be opened still shows the info dialog,
								// without tag data.
								e.printStackTrace();
								infoTask = null;
								pendingItem = null;
								if (handler != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											removeDialog(DIALOG_GET_TRACK_INFO);
											showTrackInfo(item, StreamInfo.empty());
										}
									});
								}
							}
						}
						else
						{
							// Runs with the uri as its only parameter.
							FileInfoTask fileInfoTask = new FileInfoTask(fileInfoCallback);
							infoTask = fileInfoTask;
							fileInfoTask.execute(new String[] { item.uri });
						}
					}
				}
				else
				{
					// Posted so the dialog is removed after this prepare call returns.
					if (handler != null)
					{
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(DIALOG_GET_TRACK_INFO);
							}
						});
					}
				}
				break;
		}
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(com.VelviFen.R.id.contentAdLayout));
	}

	/**
	 * Forces the share entry into the action bar, or removes it when action sharing is off. The
	 * refresh entry is kept only when needRefreshAction is set, and a progress request recorded
	 * earlier is replayed now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The same setShowAsAction call runs twice with identical values; the icon is set once.
		if (actionShareAllowed)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		// Without a refresh action the field is cleared so show and hide only record the request.
		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (progressWhenReady)
			{
				showRefreshAction();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		// The three-argument superclass overload finishes the menu.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem parentItem = menu.findItem(R.id.shuffle_mode);
		if (parentItem != null)
		{
			SubMenu menuGroup = parentItem.getSubMenu();
			if (menuGroup != null)
			{
				ShuffleMode shuffleMode = getShuffleMode();
				// Any mode other than SEQUENTIAL checks the shuffle-on entry.
				int id = shuffleMode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem menuItem = menuGroup.findItem(id);
				if (menuItem != null)
				{
					menuItem.setChecked(true);
				}
			}
		}
		parentItem = menu.findItem(R.id.repeat_mode);
		if (parentItem != null)
		{
			SubMenu menuGroup = parentItem.getSubMenu();
			if (menuGroup != null)
			{
				RepeatMode repeatMode = getRepeatMode();
				int id;
				switch (repeatMode)
				{
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case OFF:
					default:
						id = R.id.repeat_mode_off;
						break;
				}
				MenuItem menuItem = menuGroup.findItem(id);
				if (menuItem != null)
				{
					menuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Maps options menu entries to actions. Entries left unhandled, including the two shuffle
	 * entries and the repeat entries without a playlist, fall through to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Context context;
		String message;
		boolean handled = false;
		int itemId = item.getItemId();
		switch (itemId)
		{
			// Saves the scroll position first so refreshList can return to it after the expanded
			// playlist arrives.
			case R.id.refresh:
				// onPause saves it as well; this covers the refresh done while the activity stays
				// in front.
				saveScrollPosition();
				expandPlaylist();
				handled = true;
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.goto_current_track:
				message = getString(R.string.no_current_track);
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			// Passing null skips the toast that the indicator button shows.
			case R.id.shuffle_mode_on:
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				break;
			// The repeat entries act only with a playlist, unlike setRepeatMode itself, which
			// tolerates a null one.
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.stop:
				if (audioService != null)
				{
					context = this;
					Intent intent = new Intent(audioService.getStopAction(), null, context, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			// Builds the share text from what the service is playing, else from this playlist's
			// current item, else from the app name.
			case R.id.share:
				String listeningText = "";
				context = this;
				// A prepared service supplies its now playing text, unless that text is no_track,
				// plus the playing item's shareable uri.
				if (audioService != null && audioService.isPrepared())
				{
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0)
					{
						if (!title.equals(getString(R.string.no_track)))
						{
							listeningText = getString(R.string.listening_to, title);
						}
					}
					AudioItem nowPlayingItem = audioService.getCurrentItem();
					if (nowPlayingItem != null && nowPlayingItem.hasShareableUri())
					{
						if (listeningText.length() > 0)
						{
							listeningText += " ";
						}
						listeningText += nowPlayingItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					// Used only when the service is not prepared and the playlist has a current
					// index.
					listeningText = getListeningText(playlist.getCurrentItem());
				}
				// An empty text falls back to listening_to with the app name.
				if (listeningText.length() == 0)
				{
					listeningText = getString(R.string.listening_to, AppUtils.getAppName(context, appNameResId));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, listeningText);
				startActivity(intent);
				handled = true;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Each action group checks its own preconditions and returns true once matched, even if it did
	 * nothing; unknown groups and an item id of -1 go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		// Item ids are track indexes and group ids select the action, as set in
		// onCreateItemContextMenu.
		if (itemId != -1)
		{
			int groupId = item.getGroupId();
			AudioItem audioItem;
			switch (groupId)
			{
				case CONTEXTMENU_GROUP_TRACK_INFO:
					if (playlist != null)
					{
						audioItem = playlist.getItem(itemId);
						if (audioItem != null)
						{
							pendingItem = audioItem;
							showDialog(DIALOG_GET_TRACK_INFO);
						}
					}
					break;
				// Each sound action first needs permission to write system settings, then storage
				// permission, before setAsSound runs.
				case CONTEXTMENU_GROUP_SET_RINGTONE:
					if (ringtoneAllowed)
					{
						// Permission code 1 means ringtone here and in onRequestPermissionsResult;
						// 2 is notification and 3 is alarm.
						if (canWriteSettings())
						{
							applySoundWithPermission(1, itemId);
						}
						else
						{
							requestWriteSettingsPermission(1, itemId);
						}
					}
					break;
				case CONTEXTMENU_GROUP_SET_NOTIFICATION_SOUND:
					if (notificationAllowed)
					{
						if (canWriteSettings())
						{
							applySoundWithPermission(2, itemId);
						}
						else
						{
							requestWriteSettingsPermission(2, itemId);
						}
					}
					break;
				case CONTEXTMENU_GROUP_SET_ALARM_SOUND:
					if (alarmAllowed)
					{
						if (canWriteSettings())
						{
							applySoundWithPermission(3, itemId);
						}
						else
						{
							requestWriteSettingsPermission(3, itemId);
						}
					}
					break;
				case CONTEXTMENU_GROUP_SHARING:
					if (shareAllowed)
					{
						Intent intent = null;
						if (playlist != null)
						{
							audioItem = playlist.getItem(itemId);
							if (audioItem != null)
							{
								String listeningText = getListeningText(audioItem);
								if (listeningText.length() == 0)
								{
									listeningText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, listeningText);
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
				// Downloads the track and plays it when the download completes, using a
				// PendingIntent for the play intent.
				case CONTEXTMENU_GROUP_DOWNLOAD_AND_PLAY:
					if (playlist != null)
					{
						audioItem = playlist.getItem(itemId);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
						{
							// Two request codes come from RequestCodes.next(), one for each
							// PendingIntent, so the two do not collide.
							int requestCode = RequestCodes.next();
							Playlist playlist = this.playlist;
							String title = audioItem.title;
							Intent intent = new Intent("com.VelviFen.audio.action.PLAY", null, this, AudioService.class);
							intent.putExtra(EXTRA_TRACK_INDEX, itemId);
							intent.putExtra("com.VelviFen.extra.PLAYER_TYPE", 0);
							if (playlist != null)
							{
								intent.putExtra("com.VelviFen.extra.PLAYLIST_ID", playlist.id);
							}
							intent.putExtra("com.VelviFen.extra.PLAYLIST_MANAGER_PREFIX", Audio273186_PlaylistManager.getPrefix());
							if (title != null && !title.isEmpty())
							{
								intent.putExtra("com.VelviFen.extra.TITLE", title);
							}
							// The play intent carries a second PendingIntent that reloads the
							// saved playlist, plus the playlist id and manager prefix.
							Intent loadIntent = Audio273186_PlaylistManager.createLoadIntent(this, "Audio273186_playlist.json");
							intent.putExtra("com.VelviFen.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
							// Fired after the download finishes, so the play intent runs then
							// rather than now.
							PendingIntent onDownloadComplete = PendingIntent.getService(this, requestCode, intent, 0);
							if (onDownloadComplete != null)
							{
								// Uses the bound cache service directly, or else asks
								// AudioCacheService by intent with auto play enabled.
								if (cacheService != null)
								{
									cacheService.download(audioItem.uri, false, true, onDownloadComplete);
								}
								else
								{
									// The intent variable is reused here; the play intent already
									// lives inside onDownloadComplete.
									intent = new Intent("com.VelviFen.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.VelviFen.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.VelviFen.extra.AUTOPLAY", true);
									intent.putExtra("com.VelviFen.extra.AUTOPLAY_INTENT", onDownloadComplete);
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
				case CONTEXTMENU_GROUP_CANCEL_DOWNLOAD:
					if (playlist != null && cacheService != null)
					{
						audioItem = playlist.getItem(itemId);
						if (audioItem != null)
						{
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				case CONTEXTMENU_GROUP_DOWNLOAD_TRACK:
					if (playlist != null)
					{
						audioItem = playlist.getItem(itemId);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
						{
							if (cacheService != null)
							{
								cacheService.downloadFile(audioItem.uri);
							}
							else
							{
								Intent intent = new Intent("com.VelviFen.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.VelviFen.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.VelviFen.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				case CONTEXTMENU_GROUP_DELETE_TRACK:
					if (playlist != null)
					{
						audioItem = playlist.getItem(itemId);
						if (audioItem != null)
						{
							if (cacheService != null)
							{
								cacheService.deleteFile(audioItem.uri);
							}
							else
							{
								Intent intent = new Intent("com.VelviFen.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.VelviFen.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					break;
				// Both groups simply play the track at the item id.
				case CONTEXTMENU_GROUP_PLAY_NOW:
				case CONTEXTMENU_GROUP_PLAYBACK_NAVIGATION:
					playTrack(itemId);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				// Pause and stop act only when the service holds this playlist and the chosen row
				// is its current track.
				case CONTEXTMENU_GROUP_PAUSE_NOW:
					if (audioService != null)
					{
						if (playlist != null)
						{
							boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
							boolean sameItem = samePlaylist ? playlist.isCurrentIndex(itemId) : false;
							// Retries are reset and auto play disabled before pausing.
							if (samePlaylist && sameItem)
							{
								audioService.retryCount = 0;
								audioService.setAutoPlay(false);
								Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
								startService(intent);
							}
						}
					}
					break;
				case CONTEXTMENU_GROUP_STOP_NOW:
					if (audioService != null)
					{
						if (playlist != null)
						{
							boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
							boolean sameItem = samePlaylist ? playlist.isCurrentIndex(itemId) : false;
							if (samePlaylist && sameItem)
							{
								audioService.retryCount = 0;
								audioService.setAutoPlay(false);
								Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
								startService(intent);
							}
						}
					}
					break;
				// On the current track of this playlist it seeks to 0 and clears the cached size;
				// on any other row it only clears the cached size, and only with a cache service.
				case CONTEXTMENU_GROUP_RESET:
					if (audioService != null)
					{
						if (playlist != null)
						{
							boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
							boolean sameItem = samePlaylist ? playlist.isCurrentIndex(itemId) : false;
							boolean update = false;
							// The list redraws only when something was reset.
							if (samePlaylist && sameItem)
							{
								update = true;
								audioService.retryCount = 0;
								audioService.setAutoPlay(false);
								audioService.seekTo(0);
								if (cacheService != null)
								{
									String key = playlist.getItemKey(itemId);
									cacheService.setItemSize(key, 0);
								}
							}
							else if (cacheService != null)
							{
								// Cache records here are keyed by getItemKey, whereas the sync
								// task looks records up by uri.
								update = true;
								String key = playlist.getItemKey(itemId);
								cacheService.setItemSize(key, 0);
							}
							if (update)
							{
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null)
								{
									adapter.notifyDataSetChanged();
								}
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Codes 1 to 3 are the requests made by applySoundWithPermission; the track comes from
	 * pendingTrackIndex because the result carries no index. Other codes go to the superclass, and
	 * the pending pair is cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
				// A denied or empty result sets no sound.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Runs after every branch, so a request is finished at most once.
		pendingPermissionCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache sync, unbinds the service if bound or requested, and unregisters all three receivers.
	 * Cached views are dropped so a restart looks them up again, and the refresh progress and
	 * blinking stop.
	 */
	@Override
	public void onStop()
	{
		super.onStop();
		// A built-in playlist is rebuilt in onCreate and needs no saving.
		if (playlistExpandable)
		{
			if (!Audio273186_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}
		}
		// Cancelled before unbinding so it stops working with the service references while they
		// change.
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Covers a bind that was requested but never connected, which onStart would otherwise
		// request again.
		if (serviceBound || bindRequested)
		{
			unbindService(playlistConnection);
			serviceBound = false;
			bindRequested = false;
		}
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
		// Clearing seekBar also stops progressUpdater at its next run.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
		stopBlinking();
	}

	/**
	 * Cancels a running info fetch and drops the pending item and service reference before the
	 * superclass tears down.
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
		// The only place audioService is cleared; a later reconnection sets it again.
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	/**
	 * Saves the list position and playback state whenever the activity leaves the foreground.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		// restoreScrollPosition reads this back in refreshList.
		saveScrollPosition();
		retainingInstance = false;
	}

	/**
	 * Returns the superclass value unchanged.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * On a restart an expandable playlist is refreshed according to the manager's last status:
	 * EXPANDED runs the expansion again, SAVED loads the saved copy if no older than 24 hours, and
	 * other statuses do nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdManager.refresh();
			// Read from the manager's stored status, which may have changed while the activity was
			// stopped.
			PlaylistStatus status = Audio273186_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(24 * 60 * 60 * 1000L);
			}
		}
	}

	/**
	 * Stores the track info, the pending fetch item, the refresh flags and the title text that
	 * onCreate restores.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (pendingItem != null)
		{
			outState.putParcelable(PENDING_ITEM, pendingItem);
		}
		outState.putString(LAST_BAD_HTML, lastBadHtml);
		outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is taken from the live view only while the dialog shows; otherwise the
		// key is left out and onCreate reads 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollview = trackInfoView.findViewById(R.id.scrollview);
			if (scrollview != null)
			{
				trackInfoScrollY = scrollview.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressWhenReady);
		outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(STATUS_TEXT, statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Reads the player type, binds the service unless a bind is already active or requested, and
	 * registers the three local receivers if missing. It then refreshes the UI, which shows the
	 * reset state until the service connects.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// Guards against binding twice, since a bind requested by playTrack may still be pending.
		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;
			// Binds with the START action and player type 0; connection handling continues in
			// playlistConnection.
			Intent intent = new Intent("com.VelviFen.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.VelviFen.extra.PLAYER_TYPE", 0);
			bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered only while its field is null, and onStop unregisters it and
		// clears the field again.
		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.VelviFen.broadcast.STATE_CHANGED");
			filter.addAction("com.VelviFen.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.VelviFen.broadcast.POSITION_CHANGED");
			filter.addAction("com.VelviFen.broadcast.TRACK_CHANGED");
			filter.addAction("com.VelviFen.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.VelviFen.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.VelviFen.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.VelviFen.Audio273186.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.VelviFen.Audio273186.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.VelviFen.Audio273186.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.VelviFen.Audio273186.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.VelviFen.Audio273186.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		// Runs before the connection completes, so it normally shows the reset state first;
		// onServiceConnected then fills in the real state.
		updatePlayerUi();
	}
}
