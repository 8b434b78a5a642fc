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
import android.support.v4.view.MenuItemCompat;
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
 * Registers itself as the adapter's click and context-menu listener in refreshPlaylistAdapter and
 * as the click listener of the control buttons wired in onCreate, so onItemClick,
 * onCreateItemContextMenu and onClick are all entered from views of this screen.
 */
public class Audio273944 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	// dialogs
	static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Managed-dialog ids: the progress dialog (3) is shown while track details are fetched and is
	 * removed just before the details dialog (2) is shown; both are built in onCreateDialog and
	 * filled in onPrepareDialog.
	 */
	static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate;
	 * STATE_GETTING_TRACK_INFO holds the parcelable pendingItem, so a details fetch that was
	 * pending survives recreation.
	 */
	private static final String STATE_LAST_BAD7_HTML = "LastBad7Html";
	private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String STATE_TRACK_INFO_SCROLL = "TrackInfoScrollY";
	private static final String STATE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
	private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATE_STATUS_TEXT = "StatusText";

	/**
	 * Extras read from the launching intent in onCreate; the auto-play track index is honoured
	 * only on a fresh start, not when state is being restored, and -1 means no auto-play.
	 */
	private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
	private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";

	/**
	 * Joined by getEventName to the lower-cased word "Audio", giving "audio_event".
	 */
	private static final String EVENT_NAME_SUFFIX = "_event";
	/**
	 * Keys in the activity's own getPreferences file, separate from the shared file that holds
	 * shuffle and repeat modes; saveListPosition writes all three and restoreListPosition reads
	 * the list index.
	 */
	private static final String PLAYLIST_LIST_INDEX = "listIndex";
	private static final String PLAYER_STATE = "playerState";
	private static final String CURRENT_TRACK = "currentTrack";

	// maximum age of a saved playlist before it is loaded again (one day)
	private static final long PLAYLIST_EXPIRATION_MILLISECS = 86400000L;

	/**
	 * Request code for the system write-settings screen; onActivityResult checks for it, and it
	 * does not collide with the permission request codes 1 to 3, which are the ringtone action
	 * types themselves.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	private static boolean sInitialized = true;

	/**
	 * Shared by all instances; isParentReachable passes it this activity and the "material"
	 * string.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Background color received in onToolbarSwatchReady, which also paints it onto the music
	 * controls.
	 */
	private int themeColor;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing;
	 * refreshPlaybackUi and the stop handling compare it with the no_track string, and it is saved
	 * across recreation.
	 */
	private String statusText;
	/**
	 * Set from the binder in onServiceConnected and set to null only in onDestroy;
	 * onServiceDisconnected leaves it in place, so callers test it for null, directly or through
	 * isPlayingThisPlaylist, instead of relying on serviceBound.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set by cacheConnection; while audioCacheService is null most context-menu cache actions fall
	 * back to starting AudioCacheService with an intent.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Cancelled and dropped in onStop; its loops check isCancelled per track, so a cancel takes
	 * effect between items.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Inflated in onCreateDialog for the details dialog and read by onPrepareDialog and by
	 * onSaveInstanceState, which takes the current scroll offset from it.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the details dialog: captured on save, applied again in onPrepareDialog,
	 * and reset to 0 whenever new details are shown.
	 */
	int trackInfoScrollY;
	/**
	 * Text for the details dialog sections, filled by fillTrackInfo or ShowTrackInfoRunnable and
	 * saved across recreation; an empty or null value hides its section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose details are being fetched; it must be set before the progress dialog is shown
	 * because onPrepareDialog reads it to choose the task, and it is cleared once details are
	 * shown or the fetch is cancelled.
	 */
	AudioItem pendingItem;
	/**
	 * The running details task, kept so the progress dialog's cancel listener and onDestroy can
	 * cancel it.
	 */
	InfoTask pendingTask;
	/**
	 * URI of the last stream whose details request reached onError with code -3 or -1;
	 * isNewTrackHtml compares against it so that stream is not fetched again. volatile makes a
	 * value stored by the Downloader callback visible to later reads on other threads.
	 */
	volatile String lastTrackInfoHtml;
	/**
	 * True when the resource arrays describe a playlist that the playlist service must expand; it
	 * picks the load path in onCreate and decides whether onRestart reloads and whether onStop
	 * saves.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next playlist install starts track 0 if the service is idle; consumed by
	 * onServiceConnected and refreshPlaylistAdapter and reset to false in onCreate.
	 */
	private boolean refreshPending;
	/**
	 * Set when the framework asks for a retained instance during a configuration change and
	 * cleared in onPause.
	 */
	private boolean retainingInstance;

	protected RecyclerView playlistView;
	protected LinearLayoutManager playlistLayoutManager;
	/**
	 * The refresh action; non-null only after onCreateOptionsMenu has kept it, and its action view
	 * is expanded or collapsed while a playlist expansion runs.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when a refresh animation was requested before the menu existed; onCreateOptionsMenu then
	 * starts it, and the flag is saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item; it follows playlistExpandable.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the details dialog is shown; onPrepareDialog fills the dialog only when it is
	 * set, so it must be set before showDialog.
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
	 * Resource id of the app name, looked up once in onCreate and used for the fallback share
	 * text.
	 */
	int appNameResId = -1;
	/**
	 * The pending ringtone action (1, 2 or 3) and track index, held across the permission dialogs,
	 * the settings screen and the permission request; -1 means none, and each end of the chain
	 * resets both.
	 */
	private int pendingRequestType = -1;
	private int pendingRingtoneType = -1;
	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Overwritten by applyThemeColors; primaryColor keeps this start value only when -1 is passed
	 * and the toolbar theme attribute resolves to 0.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * Binding flags: onStart binds only when neither is set, playTrackAt binds when not bound, and
	 * onStop unbinds when either is set, then clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	// input permissions
	private boolean ringtoneAllowed = true;	// let user choose song as ringtone
	private boolean notificationAllowed = true;	// let user choose song as notification sound
	private boolean alarmAllowed = true;	// let user choose song as alarm sound
	private boolean shareAllowed = true;	// let user share audio
	private boolean shareActionEnabled = true;	// let user share audio from actionbar

	/**
	 * Visibility the blinker applies on its next tick; it starts false, so the first tick hides
	 * the time label and the second shows it again.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity on the main thread; details-dialog changes coming from task
	 * callbacks are posted through it.
	 */
	private final Handler mainHandler = new Handler();
	/**
	 * Display rotation recorded in onCreate; -1 until then.
	 */
	private int displayRotation = -1;
	/**
	 * Track index to start once both the playlist and the service are available; whichever of
	 * onServiceConnected and refreshPlaylistAdapter sees both first uses it and sets it back to
	 * -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Player binding callback: reconciles this screen's playlist with the one the service already
	 * holds, then handles any pending auto-play or refresh start.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder carries a reference to the service object; later checks still test
			// audioService for null in case get() returns nothing.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;

			// Drawn before reconciling so the controls reflect the service as soon as it connects;
			// playTrackAt below refreshes again if it starts a track, since serviceBound is
			// already true.
			refreshPlaybackUi();

			// A paused service on this playlist brings back the blinking time label that onStop
			// stopped.
			if (audioService != null &&
					isPlayingThisPlaylist() &&
					audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			if (playlist != null &&
					audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null &&
						servicePlaylist.size() != 0) {
					// When the service holds the same playlist, its instance replaces the local
					// one and goes into the adapter, so both sides share current index and
					// playback state; a different non-empty playlist in the service is left
					// untouched and the local one is kept.
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// same playlist as what the service has
						playlist = servicePlaylist;
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// the service has no playlist yet
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
				}

				// Auto-play wins over a pending refresh, and both are consumed here so the start
				// happens once. Example: autoPlayTrack 4 plays track 4 and also clears
				// refreshPending.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					refreshPending = false;
				} else if (refreshPending) {
					playTrackAt(0);
					refreshPending = false;
				}
			}

			// The icons follow getShuffleMode and getRepeatMode, which prefer the saved
			// preferences over the adopted playlist's modes.
			updateModeIcons();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its old reference.
			serviceBound = false;
		}
	};

	/**
	 * Cache binding callback: points the service at audio_cache.dat and hands it this screen's
	 * Audio273944_cache.dat through queueMergeAndDelete.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			audioCacheService.switchCacheFile("audio_cache.dat");
			audioCacheService.queueMergeAndDelete("Audio273944_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// adController is dropped together with the binding.
			adController = null;
		}
	};

	// toggles the current time label while playback is paused
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			// The null check lets the blinker tick before the time label has been looked up
			// without failing.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Seek bar poller: each run copies the service position into the bar and the time label, then
	 * schedules itself one second later only while the service reports playing, so a pause ends
	 * the loop and refreshPlaybackUi starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();
					// A position of -1 means the service has none; the label falls back to 0:00.
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds share text from an item's tags. Example: title "Song", artist "A", no album, year
	 * "1999" gives "Song (A, 1999)"; a shareable item adds a space and its URI; without a title
	 * only the URI is used. A null item leaves the text empty, and the result always passes
	 * through the listening_to format.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text = "";

		if (item != null) {
			String track = item.title;
			if (track != null &&
					track.length() > 0) {
				// has a title
				boolean hasCreator = false;
				boolean hasSource = false;
				boolean hasDate = false;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				text = track;
				if (artist != null &&
						artist.length() > 0) {
					hasCreator = true;
				}
				if (album != null &&
						album.length() > 0) {
					hasSource = true;
				}
				if (year != null &&
						year.length() > 0) {
					hasDate = true;
				}
				// Parentheses appear only when at least one of artist, album or year is present;
				// inside, they keep that order and every value after the first is preceded by a
				// comma.
				if (hasCreator ||
						hasSource ||
						hasDate) {
					text += " (";
					if (hasCreator) {
						text += artist;
						if (hasSource) {
							text += ", " + album;
						}
						if (hasDate) {
							text += ", " + year;
						}
					} else {
						if (hasSource) {
							text += album;
							if (hasDate) {
								text += ", " + year;
							}
						} else {
							if (hasDate) {
								text += year;
							}
						}
					}
					text += ")";
				}
				if (item.hasShareableUri()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.uri;
				}
			} else {
				// no title
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Second step of the ringtone chain: with storage permission already granted it acts at once;
	 * otherwise it asks, using the type (1, 2 or 3) as the request code so
	 * onRequestPermissionsResult can map the answer back.
	 */
	private void requestStoragePermissionThenSet(int type, int trackPosition) {
		// Remember what the type was, so onRequestPermissionsResult can do its thing
		pendingRequestType = type;
		pendingRingtoneType = trackPosition;

		int status = ContextCompat.checkSelfPermission(
				this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (status != PackageManager.PERMISSION_GRANTED) {
			boolean showRationale =
				ActivityCompat.shouldShowRequestPermissionRationale(
					this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
			// When the system says a rationale should be shown, the explanation dialog comes
			// first; its positive button makes the real request, while the negative button or a
			// cancel drops the pending action.
			if (showRationale) {
				String permissionRequest = getString(R.string.file_save_permission_request);
				showPermissionDialog(permissionRequest,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case Dialog.BUTTON_NEGATIVE:
								pendingRequestType = -1;
								pendingRingtoneType = -1;
								break;

							case Dialog.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(
									Audio273944.this,
									new String[] {android.Manifest.
										permission.
										WRITE_EXTERNAL_STORAGE},
									pendingRequestType);
								break;

							default:
								pendingRequestType = -1;
								pendingRingtoneType = -1;
								break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingRequestType = -1;
							pendingRingtoneType = -1;
						}
					});
				return;
			}
			// Direct request: the pending values stay set for onRequestPermissionsResult, which
			// clears them afterwards.
			ActivityCompat.requestPermissions(this,
					new String[] {
						android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
					},
					type);
			return;
		}

		// Type 3 maps to sound type 4, the alarm value in getSoundTypeName; types 1 and 2 pass
		// through unchanged.
		switch (type) {
			case 1:
			setMediaAsSound(trackPosition, 1);
			break;

			case 2:
			setMediaAsSound(trackPosition, 2);
			break;

			case 3:
			setMediaAsSound(trackPosition, 4);
			break;

			default:
			break;
		}

		// Reached only on the already-granted path, so the pending action is finished here.
		pendingRequestType = -1;
		pendingRingtoneType = -1;
	}

	/**
	 * Ensure the playlist is loaded via the playlist service using the
	 * specified age threshold for reloading.
	 *
	 * @param maxAge	Maximum age (in milliseconds) desired for the playlist
	 */
	private void startPlaylistLoad(long maxAge) {
		// The service answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
		// PlaylistManagerReceiver; the second one leads to expandPlaylist.
		Intent intent = new Intent(
				"com.VelviFen.Audio273944.PlaylistManager.action.LOAD",
				null, this, Audio273944_PlaylistManager.class);
		intent.putExtra("com.VelviFen.PlaylistManager.extra.FILENAME", "Audio273944_playlist.json");
		intent.putExtra("com.VelviFen.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Fills the details fields for a stream. Example: with stream info whose song title is "Live
	 * Set", the title becomes the item title, two line separators, then "Live Set"; the shoutcast
	 * text has five lines: online or offline (status 0 means offline), current and unique
	 * listeners, peak, maximum and bitrate. Without usable info only the title is set and
	 * shoutcast is empty; artist, album and year are blanked in both cases.
	 */
	private void fillTrackInfo(AudioItem item, StreamInfo info) {
		String shoutcast;
		if (info != null && info != StreamInfo.empty()) {
			String separator = System.getProperty("line.separator");
			trackInfoTitle = info.getSongTitle().length() > 0 ?
					item.title + separator + separator + info.getSongTitle() :
					item.title;
			shoutcast = new StringBuilder()
					.append(getString(info.status != 0 ?
							R.string.metadata_status_online :
							R.string.metadata_status_offline)).append(separator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(info.peakListeners))).append(separator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(info.maxListeners))).append(separator)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(info.bitrate)))
					.toString();
		} else {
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
	 * Called from the stream details callback: clears the pending fetch at once, then posts the
	 * dialog swap to the main handler, since managed dialogs and their views belong to the main
	 * thread.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo info) {
		pendingTask = null;
		pendingItem = null;
		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					fillTrackInfo(item, info);
					trackInfoScrollY = 0;
					// Set before showDialog because onPrepareDialog fills the dialog only while
					// showingTrackInfo is true.
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewTrackHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Sequential mode resets the plain shuffle icon in the secondary color; shuffle mode keeps the
	 * current drawable and turns it the primary color.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffle) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			int color;
			switch (shuffle) {
			case SEQUENTIAL:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = secondaryColor;
				break;
			case SHUFFLE:
				color = primaryColor;
				break;
			default:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies a shuffle mode to the local playlist and the service's copy, repaints the icon,
	 * stores the mode name under PLAYLIST_MODE and, when given a non-empty message, shows it as a
	 * toast; the menu callers pass null to stay silent.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffle, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffle;
			if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		// With no local playlist the service copy is shuffled unconditionally; otherwise only when
		// its order differs from the local one shuffled above.
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffle;
			// don't shuffle the same instance twice
			if (shuffle == Playlist.ShuffleMode.SHUFFLE &&
					(playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(shuffle);
		// commit stores the mode before returning, so the next getShuffleMode sees it.
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffle.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OFF shows the plain repeat icon in the secondary color, ONE_TRACK the repeat-one icon and
	 * ALL_TRACKS the plain icon, both in the primary color.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeat) {
		ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
		if (iv != null) {
			int color;
			switch (repeat) {
			case OFF:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = secondaryColor;
				break;
			case ONE_TRACK:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = primaryColor;
				break;
			case ALL_TRACKS:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				iv.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				color = primaryColor;
				break;
			default:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Same pattern as setShuffleMode: the service first, then the local playlist, the icon, the
	 * REPEAT_MODE preference and the optional toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeat, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeat);
		}
		if (playlist != null) {
			playlist.repeatMode = repeat;
		}
		updateRepeatIcon(repeat);
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeat.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * One click listener serves both buttons and tells them apart by the which argument; a cancel
	 * goes to cancelListener instead.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * The pause button shows only when the service is playing and it is this screen's playlist;
	 * otherwise play shows. Buttons are looked up lazily because the controls come from an
	 * inflated stub.
	 */
	private void updatePlayPauseVisibility(boolean playing) {
		boolean showPause = playing && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False when the cache service is unbound or the name is null or empty; otherwise asks the
	 * service for the file path and checks the file system. CacheSyncTask calls it from its
	 * background thread.
	 */
	private boolean cacheFileExists(String filename) {
		return audioCacheService != null &&
				filename != null &&
				filename.length() > 0 &&
				new File(audioCacheService.getItemPath(filename)).exists();
	}

	/**
	 * True for a non-null URI other than lastTrackInfoHtml; onPrepareDialog uses it to skip
	 * fetching that stream again.
	 */
	private boolean isNewTrackHtml(String trackUri) {
		return trackUri != null && !trackUri.equals(lastTrackInfoHtml);
	}

	/**
	 * First step of the ringtone chain on devices that need WRITE_SETTINGS: the pending values are
	 * stored before the dialog because onActivityResult reads them after the settings screen
	 * returns, to continue with the storage step.
	 */
	private void requestWriteSettingsPermission(int type, int track) {
		pendingRequestType = type;
		pendingRingtoneType = track;
		String permissionRequest = getString(R.string.write_settings_permission_request);
		showPermissionDialog(permissionRequest,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case Dialog.BUTTON_POSITIVE:
								// Opens the system write-settings screen for this package. The
								// answer comes back through onActivityResult with
								// REQUEST_WRITE_SETTINGS.
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.VelviFen"));
								startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
								break;

							case Dialog.BUTTON_NEGATIVE:
							default:
								pendingRequestType = -1;
								pendingRingtoneType = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingRingtoneType = -1;
					}
				});
	}

	/**
	 * Hand the given playlist to the audio service, keeping the current track
	 * if the service is already playing an equivalent playlist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Three outcomes: the service has no playlist, so newPlaylist is set as is; its playlist
		// matches the screen's playlist field, so only the playback state is copied; or it is the
		// same playlist as newPlaylist in another instance, so the service's current track is
		// located in newPlaylist. A different playlist returns early and leaves the service alone.
		if (audioService != null && newPlaylist != null) {
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				// Playlist.prepare runs before matches and isSamePlaylist below; keep it
				// ahead of any comparison added here.
				Playlist.prepare();
				if (!current.matches(playlist)) {
					if (!current.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service playlist's index is kept only if its item is the service's
					// current item; otherwise the current item is searched in newPlaylist, first
					// as an item, then by URI. Example: the service plays X, which newPlaylist
					// holds at 5, so index becomes 5.
					int index = current.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOf(item.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index that is -1 or out of range leaves newPlaylist's current index
					// unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new instance takes the service's playback state before it replaces the old
				// one.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// retryCount is reset whenever the service gets a new playlist, here as at the other
			// hand-over sites.
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	/**
	 * One Toast instance is reused, so a new message replaces the text of one still showing
	 * instead of queueing another toast.
	 */
	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * Colors the controls: -1 means derive the primary color from the toolbar theme, any other
	 * value is used as is. The secondary color starts equal to the primary and is replaced by the
	 * theme's secondary when the toolbar theme resolves; play, pause, prev, next, the title and
	 * both time labels get the primary, the shuffle and repeat indicators the secondary.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			// derive the color from the toolbar theme
			int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
				primaryColor = color;
			}
		} else {
			primaryColor = color;
		}
		secondaryColor = primaryColor;
		int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId), primaryColor);
		}

		ImageView iv;
		TextView tv;

		iv = (ImageView) findViewById(R.id.play);
		if (iv != null) {
			iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(R.id.pause);
		if (iv != null) {
			iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		tv = (TextView) findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(primaryColor);
		}
		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(primaryColor);
		}
		iv = (ImageView) findViewById(R.id.prev);
		if (iv != null) {
			iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(R.id.next);
		if (iv != null) {
			iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(R.id.indicator_shuffle);
		if (iv != null) {
			iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(R.id.indicator_repeat);
		if (iv != null) {
			iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(primaryColor);
		}
	}

	/**
	 * Final step of the ringtone chain; type is a sound type (1 ringtone, 2 notification, 4
	 * alarm). It refuses with a toast when external storage is not mounted, there is no playlist,
	 * the index is invalid, the item is a live stream, or a ringtone is asked for on a device
	 * without phone service; otherwise SetRingtoneService gets the item, folder and type.
	 */
	private void setMediaAsSound(int track, int type) {
		if (isStorageMounted()) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(track)) {
					item = playlist.getItem(track);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getSoundTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasCellularService() && type == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.VelviFen.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.VelviFen.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.VelviFen.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
				getSoundTypeName(type)), Toast.LENGTH_LONG).show();
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Marks the track current locally, and when the adapter has an item there and the service is
	 * known, hands over the playlist and starts the play action for that index.
	 */
	private void playTrackAt(int track) {
		if (playlist != null) {
			playlist.setCurrentIndex(track);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
		if ((adapter != null ? adapter.getItem(track) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(
					audioService.getPlayAction(),
					null,
					this,
					audioService.getClass());
			intent.putExtra("com.VelviFen.extra.TRACK_INDEX", track);
			startService(intent);
			// Dropping the cached title view makes refreshPlaybackUi treat the title as unset and
			// replace it with the service's now-playing text.
			trackTitleView = null;
			// Without a binding the play intent doubles as the bind intent, and onServiceConnected
			// then refreshes the controls.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlaybackUi();
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private static String getEventName() {
		return "Audio".toLowerCase() + EVENT_NAME_SUFFIX;
	}

	/**
	 * Maps 1 to ringtone, 2 to notification sound and 4 to alarm sound; any other value throws
	 * IllegalArgumentException, so callers pass only these three.
	 */
	private String getSoundTypeName(int type) {
		int id;
		if (type != 4) {
			switch (type) {
				case 1:
					id = R.string.ringtone;
					break;

				case 2:
					id = R.string.notification_sound;
					break;

				default:
					throw new IllegalArgumentException("Invalid type: " + type);
			}
		} else {
			id = R.string.alarm_sound;
		}
		return getString(id);
	}

	/**
	 * statusText changes even when the view cannot be found, so the saved title stays current.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Asks the playlist service to rebuild the playlist from the resource arrays and save it. The
	 * template with name, modes and owner class is placed in the manager's static slot before the
	 * intent is sent; the result arrives as PLAYLIST_EXPANDED, which stops the refresh animation
	 * started here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.VelviFen.Audio273944.PlaylistManager.action.EXPAND",
				null, getApplicationContext(),
				Audio273944_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.name = "Audio273944/playlist_12";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio273944_PlaylistManager.setLastPlaylist(builder.build());
		intent.putExtra("com.VelviFen.PlaylistManager.extra.FILES_RES_ID", R.array.Audio273944_track_files);
		intent.putExtra("com.VelviFen.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio273944_track_titles);
		intent.putExtra("com.VelviFen.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio273944_track_descriptions);
		intent.putExtra("com.VelviFen.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio273944_track_types);
		intent.putExtra("com.VelviFen.PlaylistManager.extra.FILENAME", "Audio273944_playlist.json");
		intent.putExtra("com.VelviFen.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use, with this activity as its click and context-menu listener,
	 * or swaps in the current playlist; then restores the scroll position and may start auto-play
	 * or a pending refresh.
	 */
	private void refreshPlaylistAdapter() {
		if (playlistView == null) {
			return;
		}
		if (playlistView.getAdapter() == null) {
			playlistView.setAdapter(new PlaylistAdapter(
					this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_audio273944));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Starts only when the service is stopped, or paused on a different playlist, so a
				// paused session of this playlist is not restarted. Example: the service is paused
				// here and autoPlayTrack is 2, so nothing plays, yet autoPlayTrack is still reset.
				if (audioService.isStopped() ||
						audioService.isPaused() && !isThisPlaylist) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// Without a pending refresh nothing else happens and refreshPending stays false.
				if (!refreshPending) {
					return;
				}
				boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						audioService.isPaused() && !isThisPlaylist) {
					playTrackAt(0);
				}
			}
			refreshPending = false;
		}
	}

	/**
	 * One preferences file named after the audio activity holds shuffle and repeat modes, while
	 * list position uses this activity's own getPreferences file.
	 */
	private SharedPreferences getAppPreferences() {
		return getSharedPreferences(
				"com.VelviFen.AudioActivity",
				Context.MODE_PRIVATE);
	}

	/**
	 * The preference value comes first; the playlist, then the service, then OFF are used only
	 * when getAppPreferences returns null, since a non-null file yields the stored name or OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = readSavedRepeatMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = readSavedShuffleMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * A stored name that is not a RepeatMode constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	private Playlist.RepeatMode readSavedRepeatMode() {
		SharedPreferences settings = getAppPreferences();
		return settings != null ?
				Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) :
				null;
	}

	/**
	 * The stored name must be a ShuffleMode constant for valueOf; when nothing is stored the
	 * result is SEQUENTIAL.
	 */
	private Playlist.ShuffleMode readSavedShuffleMode() {
		SharedPreferences prefs = getAppPreferences();
		return prefs != null ?
				Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) :
				null;
	}

	/**
	 * Scrolls to the first index saved by saveListPosition, or to 0 when none was saved.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// First visible index
			int index = prefs.getInt(PLAYLIST_LIST_INDEX, 0);
			if (playlistLayoutManager != null) {
				playlistLayoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Saves the first fully visible row (0 when none is fully visible) plus the playlist's
	 * playback state name and current index; called on every onPause and before a refresh.
	 */
	private void saveListPosition() {
		if (playlistLayoutManager != null) {
			int visibleIndex = playlistLayoutManager.findFirstCompletelyVisibleItemPosition();
			if (visibleIndex == RecyclerView.NO_POSITION) {
				visibleIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(PLAYLIST_LIST_INDEX, visibleIndex);
					if (playlist != null) {
						editor.putString(PLAYER_STATE, playlist.playbackState.name());
						editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * The gate for service broadcast handling and for enabling the seek bar: true only when the
	 * service's playlist is the same playlist as this screen's.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null &&
				playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Below API 23 there is no runtime write-settings grant, so the chain skips the settings
	 * screen.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE counts as
	 * none, which hides and refuses the ringtone option.
	 */
	private boolean hasCellularService() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	private static boolean isStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * The flag set here is what onCreateOptionsMenu checks; onCreate also starts the animation
	 * again when the manager reports an expansion still running.
	 */
	private void startRefreshAnimation() {
		boolean pending;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		} else {
			// start once the menu item exists
			pending = true;
		}
		startProgressWhenReady = pending;
	}

	/**
	 * Clearing the flag keeps a later onCreateOptionsMenu from restarting an animation that has
	 * ended.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Update the seek bar, time labels, track title and play/pause buttons
	 * from the state of the audio service.
	 */
	private void refreshPlaybackUi() {
		// Looked up on every call because onStop drops the cached seek bar.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// The controls are live only when the service plays this playlist; otherwise the bar
			// is disabled and the screen shows the no-track state.
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only if none is cached or it still shows no_track, so
					// a title or error text already shown stays until a broadcast changes it.
					if (trackTitleView == null ||
							statusText == null ||
							statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int pos = audioService.getPosition();
					String ts;
					if (pos != -1) {
						seekBar.setProgress(pos);
						ts = TimeFormatter.format(pos);
					} else {
						seekBar.setProgress(0);
						ts = "0:00";
					}
					setCurrentTimeText(ts);
					// Total time
					int duration = audioService.getDuration();
					// A duration of -1 shows 0:00; the same value also became the bar maximum
					// above.
					setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

					// Starts the one-second poller, which keeps rescheduling itself while playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}

				// Only user drags seek, and only while this playlist is playing; setProgress calls
				// from the poller and broadcasts arrive with fromUser false.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar bar) {
					}
				});

				updatePlayPauseVisibility(audioService.isPlaying());
				return;
			}
			// Not this playlist: reset the bar, both times and the title, stop blinking and redraw
			// the list.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseVisibility(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopTrackInfoBlink();
			RecyclerView.Adapter adapter = playlistView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * The playlist goes into the manager's static slot before the SAVE intent is sent, and the
	 * service saves it under the same file name used by load and expand.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.VelviFen.Audio273944.PlaylistManager.action.SAVE",
				null, this, Audio273944_PlaylistManager.class);
		intent.putExtra("com.VelviFen.PlaylistManager.extra.FILENAME", "Audio273944_playlist.json");
		Audio273944_PlaylistManager.setLastPlaylist(playlist);
		startService(intent);
	}

	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * Stops the blinker and leaves the time label visible, whatever phase the blink was in; does
	 * nothing until the label has been found.
	 */
	private void stopTrackInfoBlink() {
		if (blinker != null &&
				currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Row tap: negative indexes are ignored, anything else starts through playTrackAt.
	 */
	@Override
	public void onItemClick(int track) {
		if (track < 0) {
			return;
		}
		playTrackAt(track);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each menu item uses the track index as its id and the group id as the action code read by
	 * onContextItemSelected: 6 details, 1 ringtone, 2 notification, 3 alarm, 4 share. Nothing is
	 * added for an invalid index.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int track) {
		if (playlist != null &&
				playlist.isValidIndex(track)) {
			AudioItem item = playlist.getItem(track);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, track, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Ringtone is offered only on devices with phone service, matching the refusal in
			// setMediaAsSound.
			if (ringtoneAllowed && hasCellularService()) {
				menu.add(1, track, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, track, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, track, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, track, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio273944_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Return the array of strings denoting class names for the parent activities
	 * of this activity.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// REQUEST_WRITE_SETTINGS is the code used when the system write-settings screen was opened.
		// On return the permission is checked again, and only a granted one moves on to the
		// storage permission step.
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				// The chain continues only when both pending values are still set; without the
				// grant it ends and both are cleared.
				if (pendingRequestType != -1 && pendingRingtoneType != -1) {
					requestStoragePermissionThenSet(pendingRequestType, pendingRingtoneType);
				}
			} else {
				pendingRequestType = -1;
				pendingRingtoneType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		// Play hands the service the playlist and sends the current index (0 without a playlist)
		// with player type 0.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.VelviFen.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.VelviFen.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			// With the service on this playlist the service changes track; otherwise only the
			// local current index moves and the list is redrawn, without starting playback.
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				return;
			}
			if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				return;
			}
			if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the saved mode.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				return;
			}
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
			// step.
			switch (getRepeatMode()) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	/* Handle any item selected from this activity's context menu */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The menu item id is the track index and the group id selects the action. Groups 1 to 4
		// and 6 come from onCreateItemContextMenu.
		int track = item.getItemId();
		// An id of -1 carries no track and goes to the default handling.
		if (track == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		// Details: setting pendingItem before showDialog is what lets onPrepareDialog of the
		// progress dialog pick and start the fetch.
		if (groupId == 6) {
			// display track metadata
			if (playlist != null) {
				AudioItem ai = playlist.getItem(track);
				if (ai != null) {
					pendingItem = ai;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			return true;
		}

		boolean playingPlaylist;
		switch (groupId) {
			case 1:
				// set ringtone
				if (ringtoneAllowed) {
					// Example on API 23 or later without the grant: settings screen,
					// onActivityResult, storage permission request, onRequestPermissionsResult,
					// then setMediaAsSound with sound type 1. With the grant the settings step is
					// skipped.
					if (canWriteSettings()) {
						requestStoragePermissionThenSet(1, track);
					} else {
						requestWriteSettingsPermission(1, track);
					}
				}
				break;

			case 2:
				// set notification sound
				if (notificationAllowed) {
					if (canWriteSettings()) {
						requestStoragePermissionThenSet(2, track);
					} else {
						requestWriteSettingsPermission(2, track);
					}
				}
				break;

			case 3:
				// set alarm sound
				if (alarmAllowed) {
					if (canWriteSettings()) {
						requestStoragePermissionThenSet(3, track);
					} else {
						requestWriteSettingsPermission(3, track);
					}
				}
				break;

			case 4:
				// share this sound item
				if (shareAllowed) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem ai = playlist.getItem(track);
						if (ai != null) {
							String text = buildNowPlayingText(ai);
							String msg = text.length() == 0 ?
									getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId)) :
									text;
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, msg);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;

			case 11:
				// download file to AudioCacheService and play it immediately
				if (playlist != null) {
					AudioItem ai = playlist.getItem(track);
					// Downloads apply only to downloadable, non-live items; other items are
					// ignored without a message.
					if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream()) {
						// Separate request codes for the two PendingIntents: PendingIntents that
						// differ only in extras count as the same one, so a shared code would
						// reuse the first request's track index and title.
						int requestCode = RequestCodes.next();
						Playlist curPlaylist = playlist;
						String itemTitle = ai.title;

						// Play intent the cache service fires after the download; it carries the
						// track, the playlist id, the manager action prefix, an optional title and
						// a PendingIntent for the manager's load intent on the playlist file.
						Intent playIntent = new Intent(
								"com.VelviFen.audio.action.PLAY", null,
								this, AudioService.class);
						playIntent.putExtra("com.VelviFen.extra.TRACK_INDEX", track);
						playIntent.putExtra("com.VelviFen.extra.PLAYER_TYPE", 0);
						if (curPlaylist != null) {
							playIntent.putExtra("com.VelviFen.extra.PLAYLIST_ID", curPlaylist.id);
						}
						playIntent.putExtra("com.VelviFen.extra.PLAYLIST_MANAGER_PREFIX",
								Audio273944_PlaylistManager.getActionPrefix());
						if (itemTitle != null &&
								!itemTitle.isEmpty()) {
							playIntent.putExtra("com.VelviFen.extra.TITLE", itemTitle);
						}

						Intent loadIntent = Audio273944_PlaylistManager.createLoadIntent(
								this,
								"Audio273944_playlist.json");
						playIntent.putExtra("com.VelviFen.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode,
								playIntent, 0);
						if (pendingIntent != null) {
							// Bound: the PendingIntent goes straight to the service; unbound: the
							// service is started with a DOWNLOAD intent carrying the same autoplay
							// request.
							if (audioCacheService != null) {
								audioCacheService.download(ai.uri, false, true, pendingIntent);
							} else {
								// let the cache service start itself with the download request
								Intent downloadIntent = new Intent(
										"com.VelviFen.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								downloadIntent.putExtra("com.VelviFen.extra.FROM_URI", ai.uri);
								downloadIntent.putExtra("com.VelviFen.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.VelviFen.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(downloadIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			case 12:
				// download file via AudioCacheService (not played automatically)
				if (playlist != null) {
					AudioItem ai = playlist.getItem(track);
					if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream()) {
						// Plain download without autoplay; the unbound path starts the service
						// with AUTOPLAY false.
						if (audioCacheService == null) {
							Intent downloadIntent = new Intent(
									"com.VelviFen.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							downloadIntent.putExtra("com.VelviFen.extra.FROM_URI", ai.uri);
							downloadIntent.putExtra("com.VelviFen.extra.AUTOPLAY", false);
							startService(downloadIntent);
						} else {
							audioCacheService.downloadFile(ai.uri);
						}
					}
				}
				break;

			case 13:
				// cancel download of a file by AudioCacheService
				if (playlist != null && audioCacheService != null) {
					// Cancelling needs the bound cache service; without it nothing happens.
					AudioItem ai = playlist.getItem(track);
					if (ai != null) {
						audioCacheService.cancelDownload(ai.uri);
					}
				}
				break;

			case 14:
			case 15:
				// play the selected item
				playTrackAt(track);
				getEventName();
				getActivityTitleForAnalytics();
				break;

			case 16:
				// pause active item
				playingPlaylist = (audioService != null &&
						playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(track));
				// Pause acts only when the service plays this playlist and the chosen row is its
				// current track; stop below uses the same test.
				if (playingPlaylist) {
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(
							audioService.getPauseAction(),
							null,
							this, audioService.getClass()));
				}
				break;

			case 17:
				// stop active item
				playingPlaylist = (audioService != null &&
						playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(track));
				if (playingPlaylist) {
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(
							audioService.getStopAction(),
							null,
							this, audioService.getClass()));
				}
				break;

			case 18:
				// rewind the track and reset its cached position
				boolean needReset = false;
				// Rewind seeks to 0 only for the current track of this playlist; in both that case
				// and the other one the cached size is set to 0 when the cache service is bound,
				// and the list is redrawn if anything changed.
				if (audioService != null &&
						playlist != null) {
					playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(track);
					if (playingPlaylist) {
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setItemSize(playlist.getItemKey(track), 0);
						}
						needReset = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemSize(playlist.getItemKey(track), 0);
						needReset = true;
					}

					if (needReset) {
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case 19:
				// remove file from cache
				if (playlist != null) {
					AudioItem ai = playlist.getItem(track);
					if (ai != null) {
						// Deletion goes to the bound service or, when unbound, to a DELETE intent
						// with the item's URI.
						if (audioCacheService == null) {
							Intent deleteIntent = new Intent(
									"com.VelviFen.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							deleteIntent.putExtra("com.VelviFen.extra.FROM_URI", ai.uri);
							startService(deleteIntent);
						} else {
							audioCacheService.deleteFile(ai.uri);
						}
					}
				}
				break;

			// Unknown groups fall through to the superclass.
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Setup order: controls, list, saved state, playlist source, then audio stream, ad and
		// theme colors; the saved state is read before the playlist branch because
		// showingTrackInfo and pendingItem decide the load age.
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio273944_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the id defined in the inflated layout.
			stub.setInflatedId(-1);
			View child = stub.inflate();
			if (child == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton button;
		button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		playlistView = (RecyclerView) findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);
		playlistLayoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(playlistLayoutManager);

		if (appNameResId == -1) {
			appNameResId = AppUtils.getAppNameResId(this);
		}

		// true if a track info dialog is shown or being prepared
		boolean restoringTrackInfo;
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
			showingTrackInfo = restoringTrackInfo;
			lastTrackInfoHtml = savedInstanceState.getString(STATE_LAST_BAD7_HTML);
			pendingItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
			// A pending fetch counts as restoring details even if the dialog itself was not
			// showing.
			if (pendingItem != null) {
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL, 0);
			statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_READY);
			needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
		} else {
			restoringTrackInfo = false;
		}

		Intent intent = getIntent();
		if (intent != null) {
			// Auto-play is taken only from a fresh launch, so recreation does not restart a track.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1) : -1;
			intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
		}

		refreshPending = false;

		// Three paths: no manager work running and an expandable playlist starts a load; no work
		// and a fixed playlist is built here from the resource arrays; work already running leaves
		// the result to the receiver.
		if (!Audio273944_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio273944_track_types, R.array.Audio273944_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;	// will show refresh action
				// force a reload while a track info dialog is being restored
				startPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? PLAYLIST_EXPIRATION_MILLISECS : 0L);
			} else {
				// Fixed playlist: built synchronously with the saved modes and shown right away.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.name = "Audio273944/playlist_12";
				Playlist.PlaylistExpander tracks = builder.addTracks(this, R.array.Audio273944_track_files,
						R.array.Audio273944_track_titles,
						R.array.Audio273944_track_descriptions,
						R.array.Audio273944_track_types);
				tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.ownerClassName = getClass().getName();
				playlist = tracks.build();
				refreshPlaylistAdapter();
			}
		} else {
			// On a fresh start the refresh item's visibility still has to be computed; after
			// recreation it came from the bundle.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio273944_track_types, R.array.Audio273944_track_files);
				needRefreshAction = playlistExpandable;
			}
			// An expansion still running gets its animation back.
			if (Audio273944_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Hardware volume keys adjust music volume on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 asks for the theme-derived color; onToolbarSwatchReady may recolor later.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dlg;
		switch (id) {
		case DIALOG_TRACK_INFO:
			// The view is kept in trackInfoView so onPrepareDialog can fill it.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dlg = new AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Both OK and cancel clear showingTrackInfo, so a closed dialog is not
							// saved as showing.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
			break;

		// Progress dialog while details load; cancelling it cancels a pending task and removes the
		// dialog, so the next request builds a fresh one. With no task the cancel only closes it.
		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog progress = new ProgressDialog(this);
			dlg = progress;
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (pendingTask != null) {
						pendingTask.cancel(true);
						pendingTask = null;
						pendingItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			break;

		default:
			dlg = super.onCreateDialog(id);
			break;
		}
		return dlg;
	}

	/**
	 * Inflates the options menu, pins share to the action bar or removes it, keeps or removes the
	 * refresh item, and starts a deferred refresh animation.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// refreshMenuItem is assigned only here, which is why startRefreshAnimation defers until
		// this runs.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any details task; audioService is dropped here, the only place it becomes null.
	 */
	@Override
	public void onDestroy() {
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Handle activity-level actions here; otherwise parent class will handle them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;

		case R.id.refresh:
			// The position is saved first so restoreListPosition returns to it once the expanded
			// playlist is installed.
			saveListPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
				break;
			}
			handled = false;
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
				break;
			}
			handled = false;
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
				break;
			}
			handled = false;
			break;

		case R.id.share:
			// Share text: with a prepared service, the listening_to text of its now-playing title
			// (unless it is no_track) plus a shareable URI; otherwise the local current item;
			// finally the app name.
			String message = "";
			if (audioService != null &&
					audioService.isPrepared()) {
				String trackTitle = audioService.getNowPlayingText();
				if (trackTitle != null && trackTitle.length() > 0 &&
						!trackTitle.equals(getString(R.string.no_track))) {
					message = getString(R.string.listening_to, trackTitle);
				}
				AudioItem current = audioService.getCurrentItem();
				if (current != null && current.hasShareableUri()) {
					if (message.length() > 0) {
						message += " ";
					}
					message += current.uri;
				}
			} else if (playlist != null &&
					playlist.getCurrentIndex() != -1) {
				message = buildNowPlayingText(playlist.getCurrentItem());
			}
			if (message.length() == 0) {
				message = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, message);
			startActivity(intent);
			handled = true;
			break;

		// The shuffle menu items return false, so the item also reaches the superclass.
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;

		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
			break;

		default:
			handled = false;
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// The list position is saved on every pause.
		saveListPosition();
		retainingInstance = false;
	}

	/**
	 * Runs each time a managed dialog is shown: the details dialog is filled from the fields, and
	 * the progress dialog starts the fetch for pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		TextView tv;
		switch (id) {
		case DIALOG_TRACK_INFO:
			// Each of the five sections (artist, album, year, shoutcast, description) shows its
			// heading, divider and text only when its value is non-empty; a missing title shows
			// track_has_no_title.
			if (showingTrackInfo &&
					trackInfoView != null) {
				tv = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (tv != null) {
					tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
							trackInfoTitle :
							getString(R.string.track_has_no_title));
				}
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null
						&& trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null
						&& trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null
						&& trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null
						&& trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null
						&& trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);

						// restore the scroll position after layout
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
			}
			break;

		// Fetch paths: a live stream goes to Downloader unless its URI is lastTrackInfoHtml, an
		// asset to AssetInfoTask on its file descriptor, anything else to FileInfoTask on its URI;
		// each task is kept in pendingTask.
		case DIALOG_GETTING_TRACK_INFO:
			final AudioItem item = this.pendingItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isNewTrackHtml(item.uri)) {
						// launch background task to get the stream information
						this.pendingItem = item;
						Downloader task = new Downloader(new Downloader.Listener() {
							@Override
							public void onStreamInfo(StreamInfo info) {
								showTrackInfo(item,
										info != null ?
												info :
												StreamInfo.empty());
							}

							@Override
							public void onError(String url, int code) {
								// These two codes store the URI in lastTrackInfoHtml, so the next
								// request for it skips the download and shows empty details; other
								// codes leave it to be fetched again.
								if (code == -3 || code == -1) {
									lastTrackInfoHtml = url;
								}
							}
						});
						pendingTask = task;
						task.execute(item.uri);
						return;
					}
					// A URI stored in lastTrackInfoHtml shows the dialog with empty stream info
					// without fetching.
					showTrackInfo(item, StreamInfo.empty());
					return;
				}
				this.pendingItem = item;
				// The screen's own tag listener shows artist, album and year; showTrackInfo blanks them.
				TrackInfoListener callback = new TrackInfoLoadedListener(this, item);
				if (item.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(callback);
					pendingTask = task;
					try {
						String filename = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						// Example: folder "sounds" and uri "a.mp3" open "sounds/a.mp3"; a null or
						// empty folder opens "a.mp3" from the asset root.
						String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
						task.execute(getAssets().openFd(path));
						return;
					} catch (IOException e) {
						e.printStackTrace();
						// A missing asset clears the fetch and removes the progress dialog in a
						// post, after showDialog has returned.
						pendingTask = null;
						this.pendingItem = null;
						if (mainHandler != null) {
							mainHandler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(DIALOG_GETTING_TRACK_INFO);
								}
							});
						}
						return;
					}
				}
				FileInfoTask task = new FileInfoTask(callback);
				pendingTask = task;
				task.execute(item.uri);
				return;
			}
			// No pending item: the progress dialog is removed in a post.
			if (mainHandler != null) {
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				});
			}
			break;
		}
	}

	/**
	 * Checks the submenu entries that match the current modes; repeat defaults to the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
		if (shuffle != null) {
			SubMenu sub = shuffle.getSubMenu();
			if (sub != null) {
				MenuItem checked = sub.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checked != null) {
					checked.setChecked(true);
				}
			}
		}

		MenuItem repeat = menu.findItem(R.id.repeat_mode);
		if (repeat != null) {
			SubMenu sub = repeat.getSubMenu();
			if (sub != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int repeatId = R.id.repeat_mode_off;
				switch (repeatMode) {
				case ONE_TRACK:
					repeatId = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					repeatId = R.id.repeat_mode_all;
					break;

				default:
					break;
				}

				MenuItem checked = sub.findItem(repeatId);
				if (checked != null) {
					checked.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes are the ringtone action types, and 3 maps to sound type 4. A denial does
		// nothing, and the pending values are cleared for every code.
		switch (requestCode) {
			case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setMediaAsSound(pendingRingtoneType, 1);
			}
			break;

			case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setMediaAsSound(pendingRingtoneType, 2);
			}
			break;

			case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setMediaAsSound(pendingRingtoneType, 4);
			}
			break;

			default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		pendingRequestType = -1;
		pendingRingtoneType = -1;
	}

	/**
	 * Only an expandable playlist is refreshed on return: an EXPANDED status expands again, SAVED
	 * reloads with a one-day maximum age, any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio273944_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(PLAYLIST_EXPIRATION_MILLISECS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration change in progress; onPause clears it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Stores the details state and menu flags read back in onCreate; the scroll offset is read
	 * from the live dialog only while it is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (pendingItem != null) {
			savedInstanceState.putParcelable(STATE_GETTING_TRACK_INFO, pendingItem);
		}
		savedInstanceState.putString(STATE_LAST_BAD7_HTML, lastTrackInfoHtml);
		savedInstanceState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null) {
				trackInfoScrollY = sv.getScrollY();
				savedInstanceState.putInt(STATE_TRACK_INFO_SCROLL, trackInfoScrollY);
			}
		}
		savedInstanceState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
		savedInstanceState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
		savedInstanceState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
		savedInstanceState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
		savedInstanceState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		savedInstanceState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		savedInstanceState.putBoolean(STATE_START_PROGRESS_WHEN_READY, startProgressWhenReady);
		savedInstanceState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
		savedInstanceState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		savedInstanceState.putString(STATE_STATUS_TEXT, statusText);
	}

	/**
	 * Reconnects to the service and registers the three local receivers. Each receiver is created
	 * only when its field is null, and onStop nulls them, so registrations stay paired with
	 * onStop.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// The START intent with player type 0 binds, creating the service if needed.
		if (!serviceBound &&
				!serviceBinding) {
			serviceBinding = true;
			Intent bindingIntent = new Intent(
					"com.VelviFen.audio.action.START",
					null,
					this,
					AudioService.class);
			bindingIntent.putExtra("com.VelviFen.extra.PLAYER_TYPE", 0);
			bindService(bindingIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.VelviFen.broadcast.STATE_CHANGED");
			filter.addAction("com.VelviFen.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.VelviFen.broadcast.POSITION_CHANGED");
			filter.addAction("com.VelviFen.broadcast.TRACK_CHANGED");
			filter.addAction("com.VelviFen.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.VelviFen.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.VelviFen.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.VelviFen.Audio273944.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.VelviFen.Audio273944.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.VelviFen.Audio273944.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.VelviFen.Audio273944.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.VelviFen.Audio273944.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Runs with whatever audioService still holds; onServiceConnected refreshes again once the
		// binding completes.
		refreshPlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();

		// An expandable playlist is saved on every stop unless a save is already running.
		if (playlistExpandable &&
				!Audio273944_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinds whether the connection finished or is still pending, then clears both flags.
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cached views are dropped so they are looked up again after the next start.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
		stopTrackInfoBlink();
	}

	/**
	 * A background of -1 leaves the controls' background alone; the foreground color is passed on,
	 * where -1 again means theme-derived.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
		if (backgroundColor != -1) {
			themeColor = backgroundColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(themeColor);
			}
		}
		applyThemeColors(foregroundColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR actions and removed in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.VelviFen.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.VelviFen.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Handles playlist manager broadcasts: installs loaded or expanded playlists, falls back to
	 * expansion when nothing could be loaded, and stops the refresh animation on an expansion
	 * error.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.VelviFen.Audio273944.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// hand the playlist to the service unless it plays a different one
				boolean isThisPlaylist = true;
				// Computed before the field is replaced, so it compares the service with the
				// previous playlist: false with no service or a different one, true when the
				// service has none or the same one.
				if (audioService == null ||
						audioService.getPlaylist() != null &&
						!audioService.getPlaylist().isSamePlaylist(playlist)) {
					isThisPlaylist = false;
				}
				// The saved modes override whatever the loaded file carried.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loaded = Audio273944_PlaylistManager.getLastPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// syncServicePlaylist runs before the adapter refresh, so the index taken from
					// the service is already set on the playlist the list then shows.
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateModeIcons();
					savePlaylist();
					if (isThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					refreshPlaybackUi();
					if (audioService != null &&
							isPlayingThisPlaylist() &&
							audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
				return;
			}
			// Nothing to load: build the playlist from the resource arrays instead.
			if ("com.VelviFen.Audio273944.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
				return;
			}
			// Same install as the load case, without saving here, since the expand request already
			// asked the service to save after expanding.
			if ("com.VelviFen.Audio273944.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isThisPlaylist = true;
				if (audioService == null ||
						audioService.getPlaylist() != null &&
						!audioService.getPlaylist().isSamePlaylist(playlist)) {
					isThisPlaylist = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expanded = Audio273944_PlaylistManager.getLastPlaylist();
				if (expanded != null) {
					playlist = expanded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateModeIcons();
					if (isThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				stopRefreshAnimation();
				return;
			}
			// Only ERROR broadcasts carry a status handled here; valueOf requires a PlaylistStatus
			// name.
			if (!"com.VelviFen.Audio273944.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
					"com.VelviFen.Audio273944.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusStr = intent.getStringExtra("com.VelviFen.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status) {
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;

					default:
						break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Service broadcasts update the controls only while the service plays this playlist; all
	 * others are dropped.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.VelviFen.broadcast.STATE_CHANGED".equals(action)) {
				String stateStr = intent.getStringExtra("com.VelviFen.extra.STATE");
				intent.getIntExtra("com.VelviFen.extra.PLAYER_TYPE", 0);
				// The STATE extra must be a PlaybackState name; valueOf throws on anything else,
				// null included.
				switch (AudioService.PlaybackState.valueOf(stateStr)) {
				// Preparing shows the new title and the pause button at once, with the bar and
				// time at 0.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseVisibility(true);
					stopTrackInfoBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;

				// Stopped resets the bar and blanks a real title; a no_track title is kept.
				case Stopped:
					resetSeekBar();
					updatePlayPauseVisibility(false);
					stopTrackInfoBlink();
					if (statusText != null &&
							!statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;

				case Playing:
					refreshPlaybackUi();
					updatePlayPauseVisibility(true);
					stopTrackInfoBlink();
					break;

				// Paused swaps to the play button and starts the time label blinking.
				case Paused:
					updatePlayPauseVisibility(false);
					startBlinking();
					break;

				default:
					break;
				}
				// Every state change redraws the list.
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			// Position broadcasts move the bar and the label; a missing extra counts as 0.
			if ("com.VelviFen.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.VelviFen.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				return;
			}
			if ("com.VelviFen.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.VelviFen.extra.NOW_PLAYING_TEXT");
				// Example: the service is stopped and "Song" is shown, a non-empty text arrives,
				// and the title becomes empty; an empty or missing text shows no_track.
				if (nowPlayingText != null &&
						nowPlayingText.length() != 0) {
					// don't show the text while stopped
					if (audioService != null &&
							audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
							statusText != null &&
							!statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				} else {
					nowPlayingText = getString(R.string.no_track);
				}
				setTrackTitle(nowPlayingText);
				return;
			}
			// ERROR shows its message in the title; TRACK_CHANGED is not handled here.
			if (!"com.VelviFen.broadcast.TRACK_CHANGED".equals(action) &&
					"com.VelviFen.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.VelviFen.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Brings the cache states of the playlist's items in line with the cached
	 * files and the state of the audio service.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {
		/**
		 * The activity whose playlist, services and list this task reads and updates.
		 */
		Audio273944 activity;

		@Override
		protected Boolean doInBackground(Object... params) {
			Playlist playlist = activity.playlist;
			boolean changed = false;
			if (playlist != null &&
					activity.audioCacheService != null) {
				boolean cachingEnabled = NetworkSettings.isCachingEnabled();
				boolean downloadAllowed = NetworkSettings.isDownloadAllowed();

				// With the service known, play states are synced as well; without it only file
				// states.
				if (activity.audioService != null) {
					boolean isPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another playlist, rows are compared with
					// AudioItem.empty() instead of the service's current item.
					AudioItem currentItem = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int pos = 0; pos < count && !isCancelled(); pos++) {
						AudioItem indexedItem = activity.playlist.getItem(pos);
						if (indexedItem == null) {
							continue;
						}
						String uri = indexedItem.uri;
						boolean isCurrentTrack = indexedItem.matches(currentItem);
						if (activity.audioCacheService.containsItem(uri)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(uri);
							// A completed entry whose file is gone, or any completed entry while
							// caching is off, loses its completed mark.
							if (cacheItem.completed) {
								if (!(cachingEnabled && activity.cacheFileExists(cacheItem.fileName))) {
									activity.audioCacheService.setItemCompleted(uri, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								// A finished download becomes completed when its file exists and
								// caching is on, and otherwise resets to NONE.
								if (cachingEnabled && activity.cacheFileExists(cacheItem.fileName)) {
									activity.audioCacheService.setItemCompleted(uri, true);
								} else {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
							CacheItem.CacheState state = cacheItem.state;
							// Queued entries start downloading when downloads are allowed; entries
							// marked PLAYING or STREAMING that are not the service's current track
							// become STOPPED.
							if (downloadAllowed &&
									state == CacheItem.CacheState.QUEUED) {
								if (indexedItem.isDownloadable() && !indexedItem.type.isLiveStream()) {
									activity.audioCacheService.downloadFile(indexedItem.uri);
								}
							} else if ((state == CacheItem.CacheState.PLAYING ||
										state == CacheItem.CacheState.STREAMING) &&
									(!isPlaying || !isCurrentTrack)) {
								activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}

						// The current track gets STREAMING or PLAYING while the service plays, and
						// PAUSED while it is paused.
						if (isPlaying &&
								isCurrentTrack) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
								} else {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
								}
								changed = true;
							} else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				} else {
					// Without the service only completion marks and finished downloads are
					// reconciled.
					int count = activity.playlist.size();
					for (int pos = 0; pos < count && !isCancelled(); pos++) {
						AudioItem playlistItem = activity.playlist.getItem(pos);
						if (playlistItem == null) {
							continue;
						}
						String uri = playlistItem.uri;
						if (activity.audioCacheService.containsItem(uri)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(uri);
							if (cacheItem.completed) {
								if (cachingEnabled && activity.cacheFileExists(cacheItem.fileName)) {
									continue;
								}
								activity.audioCacheService.setItemCompleted(uri, false);
							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (cachingEnabled && activity.cacheFileExists(cacheItem.fileName)) {
									activity.audioCacheService.setItemCompleted(uri, true);
								} else {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}
							}
							changed = true;
						}
					}
				}
			}
			// True when any cache entry was changed, which makes onPostExecute redraw the list.
			return changed;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (!isCancelled() && result && activity.playlistView != null) {
				RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

/**
 * Holds the owner activity and the item to show; run works only through the owner's fields and
 * managed dialogs.
 */
static final class ShowTrackInfoRunnable implements Runnable
{
	
	final Audio273944 owner;
	
	final AudioItem audioItem;
	
	ShowTrackInfoRunnable(Audio273944 activity, AudioItem item)
	{
		owner = activity;
		audioItem = item;
	}
	
	
	/**
	 * Opens dialog 2 with only the item's title and description. Unlike the loaded listener, this
	 * clears pendingItem before the fields are set.
	 */
	@Override
	public final void run()
	{
		// The progress dialog goes first, so only the details dialog remains.
		owner.removeDialog(DIALOG_GETTING_TRACK_INFO);
		owner.pendingTask = null;
		
		owner.pendingItem = null;
		owner.trackInfoTitle = audioItem.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = audioItem.description;
		
		// A new dialog starts at the top of its text.
		owner.trackInfoScrollY = 0;
		
		// Set before showDialog so onPrepareDialog fills the views.
		owner.showingTrackInfo = true;
		owner.showDialog(DIALOG_TRACK_INFO);
	}
	
}
}
