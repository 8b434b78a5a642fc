/*
 * Lists an audio playlist and remote-controls a bound AudioService. The playlist is either built
 * inline or loaded, expanded and saved by Audio273938_PlaylistManager; it is shown in a
 * RecyclerView and installed in the service when a track is played. The service and the manager
 * report back by local broadcast, and AudioServiceReceiver and PlaylistManagerReceiver turn those
 * broadcasts into updates of the seek bar, times, buttons, title and list. Binding and receivers
 * are set up in onStart and undone in onStop. Context-menu actions set ringtone, notification or
 * alarm sounds after permission checks, share a track, show its info in a managed dialog, or drive
 * cache downloads.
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
 * The activity is its own View.OnClickListener for the transport buttons, and also the adapter's
 * item-click and context-menu listener. updateList passes this for all three roles, and the menu
 * built in onCreateItemContextMenu is decoded again in onContextItemSelected.
 */
public class Audio273938 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener 
			 {
	
	
	/**
	 * Created in onCreate. Later methods call recyclerView.getAdapter() without a null check, so
	 * they rely on onCreate having run first.
	 */
	protected RecyclerView recyclerView;
	/**
	 * Also used by saveListPosition and restoreListPosition to read and set the first visible row.
	 */
	protected LinearLayoutManager layoutManager;
	/**
	 * In-process broadcast manager. The three receivers are registered through it in onStart and
	 * removed in onStop.
	 */
	private LocalBroadcastManager broadcastManager;
	private int swatchColor; 
    /**
     * Set when startRefreshAnimation runs before the options menu has created refreshItem;
     * onCreateOptionsMenu then starts the animation. It is kept in the saved instance state, so a
     * recreated activity resumes the spinner.
     */
    private boolean startProgressWhenReady;
	/**
	 * Decides in onCreateOptionsMenu whether the refresh item stays in the menu. It is set true
	 * only when the playlist is expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * Each receiver field doubles as a registered flag: non-null means registered. So onStart
	 * registers each receiver only once, and onStop unregisters only what was registered.
	 */
	private AudioServiceReceiver audioServiceReceiver;	
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Static, so every instance of this activity shares one checker.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	private MenuItem refreshItem;	
	/**
	 * True when the track arrays need the playlist manager, which then loads, expands and saves
	 * the playlist. A non-expandable playlist is built inline in onCreate instead.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, whichever of onServiceConnected and updateList first finds both a service and a
	 * playlist plays track 0 and clears the flag. An autoPlayTrack of 0 or more takes precedence
	 * over it.
	 */
	private boolean autoPlayPending;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and set false again in onPause.
	 */
	private boolean retainingInstance;

	
	private AudioService audioService;
	/**
	 * serviceBound is true only between onServiceConnected and either a disconnect or onStop.
	 * bindRequested records that bindService was called, so onStart does not bind twice while a
	 * connection is pending. onStop unbinds if either flag is set.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	/**
	 * A freshly bound service is reconciled with this screen here. The controls are refreshed and
	 * the blink resumes for a paused track of this playlist. Then either the service is given this
	 * playlist or this screen adopts the service's copy, and any pending auto-play runs.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {			
			// get a reference to our service
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			
			// Runs before the playlist reconciliation below, so it reflects whatever playlist the
			// service already held. A later playTrack call refreshes the controls again, because
			// serviceBound is already true.
			refreshControls();
			if (audioService!=null && isCurrentPlaylist()) {
				if (audioService.getPlaybackState()==AudioService.PlaybackState.Paused) {
					if (blinker!=null) {
						blinker.start();
					}					
				}
			}

			// Nothing here happens until both the playlist and the service exist. If the playlist
			// is still loading, the LOADED or EXPANDED handler installs it later.
			if (playlist != null && audioService != null) {
				Playlist curPlaylist = audioService.getPlaylist();
				// A missing or empty service playlist is replaced by this one, with auto-play
				// turned off and the retry count reset.
				if (curPlaylist == null || curPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSamePlaylist(curPlaylist)) {					
					// If the service already holds the same playlist, this screen switches to the
					// service's instance and points the adapter at it. The current index and
					// playback state seen here then match what is playing. A different playlist in
					// the service is left untouched.
					playlist = curPlaylist;
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
	            	if (adapter != null) {
	            		adapter.setPlaylist(curPlaylist);
	            	}
				}

				// Auto-play requests are one-shot. After playing, both values are reset so a later
				// reconnect does not start the track again. Example: launched with AutoPlayTrack
				// 3, this calls playTrack(3), then autoPlayTrack becomes -1 and autoPlayPending
				// becomes false.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			
			// Repainted after connecting because getShuffleMode and getRepeatMode fall back to the
			// service's modes when no preferences are available.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());			
		}
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared. The audioService reference stays set until onDestroy.
			serviceBound = false;
		}
	};

	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	

	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	/**
	 * Once bound, the cache service is first switched to audio_cache.dat and then asked to queue
	 * Audio273938_cache.dat for merging and deletion, in that order.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// get a reference to our service
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			audioCacheService.switchCacheFile("audio_cache.dat");
		
			audioCacheService.queueMergeAndDelete("Audio273938_cache.dat");
		}
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// Losing the cache service also drops adController.
			adController = null;
		}
	};
	
	

	/**
	 * Text shown by the track info dialog (id 2). showTrackInfo or the track info listener fills
	 * these fields, and onPrepareDialog copies them into the views. onSaveInstanceState and
	 * onCreate carry them across recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched. It is set before showDialog(3) and cleared when
	 * showTrackInfo runs or the fetch fails or is canceled. It is saved as a parcelable, and a
	 * non-null value after recreation counts as a visible track info dialog.
	 */
	AudioItem pendingItem;
	/**
	 * The running background fetch for pendingItem. It is canceled when the progress dialog is
	 * canceled or the activity is destroyed.
	 */
	InfoTask infoTask;
	/**
	 * URL of the last live stream whose info fetch reported code -1 or -3. hasNewHtml returns
	 * false for it, so the next request for that stream shows the dialog with empty stream info
	 * instead of fetching again.
	 */
	volatile String lastBadHtml;
	/**
	 * Vertical scroll of the dialog's ScrollView. It is read in onSaveInstanceState and reapplied
	 * by onPrepareDialog after the text is laid out.
	 */
	int trackInfoScrollY;
    View trackInfoView;
    /**
     * True from showTrackInfo until the dialog is dismissed with OK or canceled.
     * onSaveInstanceState reads the scroll offset only while it is true.
     */
    boolean showingTrackInfo;  
	
	private ImageButton playButton;
	private ImageButton pauseButton;
	private Playlist playlist;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Created lazily and reused, so a new message replaces the text of the current toast instead
	 * of queuing another toast.
	 */
	private Toast toast = null;
	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private AdController adController;
	/**
	 * Resolved in onCreate and used as the app-name fallback when building share text.
	 */
	int appNameResId = -1;
	/**
	 * Describes a ringtone action waiting on a permission. The request code is 1, 2 or 3 for
	 * ringtone, notification or alarm. pendingRingtoneType holds the playlist position of the
	 * chosen item, not a RingtoneManager type. Both fields return to -1 once the request is
	 * granted, refused or abandoned.
	 */
	private int pendingRequestCode = -1;
	private int pendingRingtoneType = -1;
	/**
	 * The last title text set, kept even when the title view is missing. refreshControls uses it
	 * to avoid overwriting a title already shown, the Stopped handler uses it to decide whether to
	 * blank the title, and it is saved across recreation.
	 */
	private String statusText;	

	private CacheSyncTask cacheTask;
	private TextView titleView;
	/**
	 * Starting values only; applyThemeColors replaces both from the theme or the toolbar swatch.
	 * activeColor paints the transport buttons, title and times. inactiveColor paints the shuffle
	 * and repeat indicators while they are off.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	/**
	 * The first four flags gate the item context-menu entries and their handling in
	 * onContextItemSelected. shareActionEnabled decides whether the share action stays in the
	 * options menu.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareActionEnabled = true;
	private boolean blinkVisible = false;	
	/**
	 * A no-argument Handler binds to the looper of the thread that constructs the activity, which
	 * is the main thread, so runnables posted through it run on the UI thread.
	 */
	final private Handler handler = new Handler();
	/**
	 * Display rotation recorded in onCreate; it stays -1 until then.
	 */
	private int displayRotation = -1;
	/**
	 * Track index from the launch intent's AutoPlayTrack extra. It is read only on a fresh start,
	 * so recreation does not replay it. -1 means no request.
	 */
	private int autoPlayTrack = -1;
	// toggles the current time view to make it blink while paused
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				// Each tick applies blinkVisible and then flips it, so the time text alternates
				// between shown and hidden. stopBlinking restores it to visible.
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Polls the service once a second while playing. Each run copies the position into the seek
	 * bar and time text, and reschedules itself only if isPlaying() is still true, so it stops on
	 * its own after a pause or stop. refreshControls starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {		
		@Override
		public final void run() {
			if (audioService!=null && seekBar!=null) {		
				int pos = audioService.getPosition();		
				if (pos!=-1) {					
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.format(pos));						
				}
				else {
					// A position of -1 means no position is known, so the time text shows 0:00.
					seekBar.setProgress(pos);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}				
			}
		}
	};
	
    
    /**
     * Builds the share text for an item: the title, then the non-empty artist, album and year in
     * parentheses, then the URI when hasShareableUri() holds. An item without a title falls back
     * to its URI alone. The result is formatted into the listening_to string, which also happens
     * for a null item, with an empty argument.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                nowPlayingText = item.title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Only the non-empty parts are joined with ", ", so no leading or doubled
                // separator appears. Example: title Song, artist A, no album, year 1999 gives
                // "Song (A, 1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText += " (";
                    if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasAlbum) {
                            nowPlayingText += ", " + album;
                        }
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                }
                if (item.hasShareableUri()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                nowPlayingText = item.uri;
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }
    

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Audio-specific helper functions
    ///////////////////////////////////////////////////////////////////////////////////////////////

    private void setWithPermission(int actionCode, int ringtoneType) {
        // Records the action first so the permission callbacks can resume it. If storage
        // permission is granted, it starts the set-ringtone work at once and clears the pending
        // action. Otherwise it shows a rationale dialog or requests the permission directly.
        // actionCode is used as the request code so onRequestPermissionsResult can map the answer
        // back.
        pendingRequestCode = actionCode;
        pendingRingtoneType = ringtoneType;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            // actionCode 1, 2 and 3 select TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM. The
            // ringtoneType argument is passed on as the item index.
            switch (actionCode) {
                case 1:
                    startSetRingtone(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtone(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtone(ringtoneType, RingtoneManager.TYPE_ALARM);
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Requests with pendingRequestCode, which holds the actionCode
                                    // stored above unless another request has replaced it in the
                                    // meantime.
                                    ActivityCompat.requestPermissions(Audio273938.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                    break;
                                // Cancel, or any other button, abandons the pending action.
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
                                    pendingRingtoneType = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            pendingRequestCode = -1;
                            pendingRingtoneType = -1;
                        }
                    }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, actionCode);
            }
        }
    }

    private void requestWriteSettingsPermission(int actionCode, int ringtoneType) {
        // Used when the app may not write system settings. It keeps the action pending and uses a
        // rationale dialog to send the user to the system settings screen. That screen returns
        // through onActivityResult with request code 50, which retries setWithPermission if the
        // right was granted.
        pendingRequestCode = actionCode;
        pendingRingtoneType = ringtoneType;
        showPermissionRationale(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // let the user grant the permission in the system settings
                            Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // A package URI opens the write-settings screen for this app rather
                            // than the list of all apps.
                            settingsIntent.setData(Uri.parse("package:com.VelviFen"));
                            startActivityForResult(settingsIntent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingRingtoneType = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                }
            }
        );
    }
    
    /**
     * Asks the playlist manager service to read the saved playlist JSON; maxAgeMilliSecs tells it
     * how old the saved file may be. The answer arrives asynchronously as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED, and the latter leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        // create and start intent service to load the playlist
        Intent loadIntent = new Intent("com.VelviFen.Audio273938.PlaylistManager.action.LOAD", null, this, Audio273938_PlaylistManager.class);
        loadIntent.putExtra("com.VelviFen.PlaylistManager.extra.FILENAME", "Audio273938_playlist.json");
        loadIntent.putExtra("com.VelviFen.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(loadIntent);     
    }

    /**
     * Reached from fetch listeners, so the dialog work is posted to handler. The posted work
     * clears the fetch state, removes the progress dialog (id 3), fills the track info fields and
     * shows the info dialog (id 2). Example: item title "Radio" with stream song "Tune" gives
     * "Radio", two line separators, then "Tune".
     */
    void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
					String shoutcastText = "";
					// With no stream info, or the marker returned by StreamInfo.empty(), the
					// stream section stays blank and the title stays as the item's title.
					if (streamInfo == null || streamInfo == StreamInfo.empty()) {
						shoutcastText = "";
						trackInfoTitle = item.title;
					}
					else {
						String ls = System.getProperty("line.separator");
						// A non-zero status selects the online text, and zero selects the offline
						// text. The following lines add listener counts, peak, maximum and
						// bitrate.
						shoutcastText = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + ls +
						getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + ls +
						getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + ls +
						getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + ls +
						getString(R.string.metadata_bitrate, streamInfo.bitrate);
						// The song title is appended only when it is non-empty.
						trackInfoTitle = streamInfo.getSongTitle().length() > 0 ? item.title + ls + ls + streamInfo.getSongTitle() : item.title;
					}
					trackInfoShoutcast = shoutcastText;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
					hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * One click listener serves both OK and Cancel and tells them apart by the button value. Back
     * or an outside touch reaches the cancel listener instead.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener);
        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Shows pause and hides play only when the service is playing and holds this screen's
     * playlist; every other case shows play. The buttons are looked up on first use and cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlayingPlaylist = isPlaying && isCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty, and a file exists at the
     * path the service maps that name to. CacheSyncTask uses it to decide whether a finished
     * download is kept.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }
    
    /**
     * False for a null URL and for the URL of the last failed stream-info fetch, so that stream is
     * not fetched again.
     */
    private boolean hasNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Controller functions
    ///////////////////////////////////////////////////////////////////////////////////////////////

    private boolean isCurrentPlaylist() {
        // Compares with isSamePlaylist, not by reference, and is false while the service is
        // unbound or no playlist is loaded. Broadcast handling, the seek bar and the prev/next
        // buttons all check it, so this screen neither shows nor steers playback of another
        // playlist.
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Moves the service onto a newly loaded or expanded playlist without losing its place. If the
     * service holds nothing, the new list is simply installed. If the service's playlist belongs
     * to another playlist altogether, the method returns and leaves the service alone.
     */
    private void updateServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentHandler = audioService.getPlaylist();
            if (currentHandler != null) {
                Playlist.prepare();
                // If the service's playlist matches this screen's previous one, the track search
                // is skipped and only the playback state is copied. Otherwise isSamePlaylist()
                // decides whether the new list replaces the service's at all.
                if (!currentHandler.matches(playlist)) {
                    if (!currentHandler.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // verify current track and position in both playlists
                    int newIndex = currentHandler.getCurrentIndex();
                    // The service's index is kept only if it still points at the item being
                    // played. Otherwise that item is looked up in the new list by value, then by
                    // URI. Example: the service is on index 4 and its item sits at 6 in the new
                    // list, giving index 6.
                    if (newIndex == -1 || !AudioItem.areSame(currentHandler.getItem(newIndex), audioService.getCurrentItem())) {
                        // get the current item in the new playlist
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            newIndex = newPlaylist.indexOf(item);
                            if (newIndex == -1) {
                                // fallback on url
                                newIndex = newPlaylist.indexOf(item.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                // update state
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Also reached when the service had no playlist, in which case no state is copied.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }
    
    /**
     * Applies the mode to this screen's playlist and to the service's playlist. On SHUFFLE it
     * reshuffles this one, and reshuffles the service's only when this screen has no playlist or
     * the orders differ. The mode is stored under PLAYLIST_MODE, which getShuffleMode reads first.
     * Menu paths pass a null message, so no toast appears.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist srvPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (srvPlaylist != null) {
            srvPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !srvPlaylist.hasSameOrder(playlist) : true)) {
                srvPlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        // save shuffle preference
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit() writes the preference to disk before returning.
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // UI functions
    ///////////////////////////////////////////////////////////////////////////////////////////////
    
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // SEQUENTIAL resets the shuffle icon and paints it with the inactive color. SHUFFLE keeps
        // the current icon and uses the active color.
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    
    /**
     * The service takes the mode through its setter, and this screen's playlist through its field.
     * The mode is then stored under REPEAT_MODE and the indicator repainted.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        // save repeat preference
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }
    
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // OFF and ALL_TRACKS use the plain repeat icon, and ONE_TRACK uses the repeat-one icon.
        // OFF ends painted with the inactive color, the other two with the active color.
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    
    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }
        
    @Override
    protected void onToolbarSwatchReady(int darkVibrantColor, int accentColor) {
        // -1 means no swatch color, so the controls bar keeps its background. The accent color is
        // passed on, where -1 again means "take the color from the theme".
        if (darkVibrantColor != -1) {
            this.swatchColor = darkVibrantColor;
            LinearLayout ll = (LinearLayout)findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(swatchColor);
            }
        }
        applyThemeColors(accentColor);
    }

    /**
     * Takes activeColor from the given color, or from the toolbar theme's primary color when the
     * argument is -1. inactiveColor comes from the toolbar theme's secondary color, with
     * activeColor passed along; without a toolbar theme it equals activeColor. Buttons, title and
     * times are then tinted active, and shuffle and repeat inactive until their indicator updates
     * repaint them.
     */
    private void applyThemeColors(int themeColor) {
        if (themeColor == -1) {
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                this.activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
        } else {
            this.activeColor = themeColor;
        }
        this.inactiveColor = this.activeColor;
        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId), this.activeColor);
        }
        
        ImageView imageView;
        
        imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Validates before handing the work to SetRingtoneService. External storage must be mounted, a
     * playlist loaded and the index valid. The item must not be a live stream, and a ringtone
     * additionally needs a phone. Each failure shows its own toast. itemIndex is the playlist
     * position carried through the permission flow.
     */
    private void startSetRingtone(int itemIndex, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(
                this,
                getString(R.string.unable_to_set_no_external_storage,
                getSoundTypeName(ringtoneType)),
                Toast.LENGTH_LONG
            ).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        } else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        // The service receives the item, the playlist folder and the ringtone type. Its outcome
        // comes back as a RINGTONE_SET or ERROR broadcast to SetRingtoneReceiver.
        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
        ringtoneIntent.putExtra("com.VelviFen.SetRingtoneService.AUDIO_ITEM", item);
        ringtoneIntent.putExtra("com.VelviFen.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        ringtoneIntent.putExtra("com.VelviFen.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(ringtoneIntent);
    }
    
    /**
     * The view is looked up on first use and cached. onStop clears titleView and seekBar but not
     * this view.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Plays a row. It sets the row as this playlist's current index. If the adapter has an item
     * there and the service is known, it installs this playlist in the service and sends a play
     * intent with the index. Without a service reference nothing is sent.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is taken from the adapter rather than the playlist; a null item ends the
        // method.
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item != null) {
            if (audioService != null) {
                // always use the current playlist
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoPlay(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.VelviFen.extra.TRACK_INDEX", trackIndex);
                startService(playIntent);
                // Clearing the cached title view makes the next refreshControls with a prepared
                // service treat the title as unset and replace it with the service's now-playing
                // text.
                titleView = null;            
                // A service that disconnected but is still referenced is bound again. A bound
                // service just gets its controls refreshed.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshControls();
                }
            }
        }
    }
    
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }
    
    /**
     * Maps a RingtoneManager type to its display name. Any other value throws
     * IllegalArgumentException, so callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getSoundTypeName(int ringtoneType) {
        int resId = 0;
        switch (ringtoneType) {
            case (RingtoneManager.TYPE_RINGTONE):
                resId = R.string.ringtone;
                break;
            case (RingtoneManager.TYPE_NOTIFICATION):
                resId = R.string.notification_sound;
                break;
            case (RingtoneManager.TYPE_ALARM):
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(resId);
    }
    
    private void setTrackTitle(String title) {
        // statusText is set before the view lookup, so later checks and the saved state see the
        // title even when the view is absent.
        this.statusText = title;
        // then update the UI
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    
    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays. A playlist
     * with the name, expand mode, current modes and owner class is built first and handed over as
     * the manager's static current playlist. The arrays, file name and save flag travel in the
     * intent. The result returns as PLAYLIST_EXPANDED, or as an ERROR with ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        // create new intent to expand the playlist
        Intent expandIntent = new Intent("com.VelviFen.Audio273938.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio273938_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio273938/playlist_8";
        // current shuffle and repeat mode to the playlist after expanding
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Playlist newPlaylist = expander.build();
        Audio273938_PlaylistManager.setCurrentPlaylist(newPlaylist);
        expandIntent.putExtra("com.VelviFen.PlaylistManager.extra.FILES_RES_ID", R.array.Audio273938_track_files);
        expandIntent.putExtra("com.VelviFen.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio273938_track_titles);
        expandIntent.putExtra("com.VelviFen.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio273938_track_descriptions);
        expandIntent.putExtra("com.VelviFen.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio273938_track_types);
        expandIntent.putExtra("com.VelviFen.PlaylistManager.extra.FILENAME", "Audio273938_playlist.json");
        // The EXPANDED handler, unlike the LOADED one, does not call savePlaylist; saving after
        // expansion is requested through this extra instead.
        expandIntent.putExtra("com.VelviFen.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // start refreshing action
        startRefreshAnimation();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // RecyclerView functions
    ///////////////////////////////////////////////////////////////////////////////////////////////
    
    private void updateList() {
        // Creates the adapter on the first call and swaps the playlist into it afterwards, then
        // scrolls to the saved row. A pending auto-play runs only when the service is stopped, or
        // paused on a different playlist, so it does not interrupt a playing track. The request is
        // cleared either way. Example: autoPlayTrack 2 while another playlist plays skips playback
        // and resets autoPlayTrack to -1.
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio273938));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            // if we just finished loading the playlist and autoplay is off, 
            // jump immediately to the track selected or the first track
            if (autoPlayTrack >= 0) {
                boolean isPlaylistFromService = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistFromService)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending) {
                boolean isPlaylistFromService = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistFromService)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Preferences
    ///////////////////////////////////////////////////////////////////////////////////////////////
    
    private SharedPreferences getPrefs() {
        // Named preferences file holding the shuffle and repeat modes. The list position goes to
        // the activity's own preferences file instead.
        return getSharedPreferences("com.VelviFen.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * loadRepeatPref falls back to OFF when nothing is stored, so the playlist and service
     * fallbacks are reached only when preferences are unavailable. Example: with nothing stored
     * and a playlist set to ALL_TRACKS, this still returns OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        repeatMode = loadRepeatPref();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }
    
    /**
     * Same order as getRepeatMode: the stored value, defaulting to SEQUENTIAL, decides unless
     * preferences are unavailable.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        shuffleMode = loadShufflePref();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode loadRepeatPref() {
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            // valueOf throws IllegalArgumentException if the stored string is not a constant name
            // of the enum.
            return Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            return null;
        }
    }
    
    private Playlist.ShuffleMode loadShufflePref() {
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            return Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            return null;
        }
    }
    
    /**
     * Scrolls to the row saved by saveListPosition, or to row 0 when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int scrollToIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollToIndex);
            }
        }
    }
    
    /**
     * Stores the first fully visible row, with -1 (no row fully visible) saved as 0. It also
     * stores the playlist's playback state and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int anchorIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (anchorIndex == -1) {
                anchorIndex = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", anchorIndex);
                    // save player state and index for later use
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 (API 23) writing system settings needs no runtime grant, so it counts
        // as allowed.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);

    }

    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager counts as having a phone. Only PHONE_TYPE_NONE gives false,
        // which hides the ringtone menu entry and blocks setting a ringtone.
        return tm == null ||tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise the request is
     * remembered for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }
    
    /**
     * Also drops a deferred request, so a menu created later does not start the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

        private void refreshControls() {
            // The seek bar is looked up on every call because onStop clears it. Without a service,
            // or with another playlist in it, the controls are reset to a disabled, zeroed "no
            // track" state. Otherwise the seek bar is enabled and, once the service is prepared,
            // sized to the duration and filled with the position, times and title.
            seekBar = (SeekBar)findViewById(R.id.seekbar);
            if (seekBar != null) {
                if (audioService == null || !isCurrentPlaylist()) {
                    seekBar.setEnabled(false);
                    seekBar.setProgress(0);
                    updatePlayPauseButtons(false);
                    setCurrentTimeText("0:00");
                    setTotalTimeText("0:00");
                    setTrackTitle(getString(R.string.no_track));
                    stopBlinking();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // If we already have text set, just leave it there to avoid flickering
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // A position or duration of -1 is shown as 0:00.
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // Restarts the once-a-second poller while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                
                // A new listener replaces the previous one on every refresh. A user drag seeks the
                // service only when it plays this playlist, but the time text follows the thumb
                // either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });                        
                // Reached only when the service holds this playlist, so the pause button can be
                // shown.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    
    /**
     * Hands the playlist to the manager through its static current playlist, set before the SAVE
     * intent is sent. The manager writes it to the same JSON file that loadPlaylist reads.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.VelviFen.Audio273938.PlaylistManager.action.SAVE", null, this, Audio273938_PlaylistManager.class);
        saveIntent.putExtra("com.VelviFen.PlaylistManager.extra.FILENAME", "Audio273938_playlist.json");
        Audio273938_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Forces the time text visible, since a blink tick may have left it hidden. Nothing happens
     * until the time view has been looked up.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // PlaylistAdapter.ItemClickListener implementation
    ///////////////////////////////////////////////////////////////////////////////////////////////
    
    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // PlaylistAdapter.ContextMenuListener implementation
    ///////////////////////////////////////////////////////////////////////////////////////////////
    
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry's group id selects the action and its item id carries the row position;
        // onContextItemSelected decodes both. The groups are 6 for track info (added only when the
        // item exists), 1 ringtone, 2 notification, 3 alarm and 4 share. Invalid positions get no
        // entries.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone is offered only on devices with a phone.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // AndromoActivity overrides
    ///////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio273938_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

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
        // Asks the shared static checker, with the key "material", whether a parent screen can be
        // reached.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes from the write-settings screen opened by
        // requestWriteSettingsPermission. Its result code is not used; canWriteSettings is checked
        // instead. When the right was granted, the pending action re-enters setWithPermission,
        // which may still ask for storage permission. A refusal drops the action.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    // if we have pending request, start it over
                    if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                        setWithPermission(pendingRequestCode, pendingRingtoneType);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                }
                break;
            default:
                break;
        }
        // The base class still receives every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    @Override
    public void onClick(final View v) {
        if (v == null) {
            return;
        }
        // Play installs this playlist in the service and plays its current index, or 0 without a
        // playlist. Pause and stop act on the service whatever playlist it holds. Prev and next
        // drive the service only for this playlist; otherwise they move this playlist's index
        // locally. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, OFF.
        int id = v.getId();
        
        if (id == R.id.play) {
            if (audioService != null) {
                // always use the current playlist
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.VelviFen.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.VelviFen.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        }
        else if (id == R.id.prev) {
            if (isCurrentPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
            }
            else if (playlist != null) {
                // Moves the selection without playing; the list redraw shows the new current row.
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter(); 
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (isCurrentPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            }
            else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter(); 
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // The mode is read through getShuffleMode, so the stored preference decides which way
            // the toggle goes.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Example: a stored REPEAT_MODE of OFF becomes ONE_TRACK and shows the
            // repeating_current_song toast.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

     @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The item id is the row position set by onCreateItemContextMenu, and the group id is the
        // action. A position of -1 and unknown groups fall through to the base class.
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                // Ringtone, notification and alarm check the write-settings right first and
                // storage permission second, passing 1, 2 or 3 as the action code.
                case 1: // set as ringtone
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setWithPermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2: // set as notification sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setWithPermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3: // set as alarm sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setWithPermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                 // Shares the built now-playing text as plain text through ACTION_SEND. A missing
                 // playlist or item gets a toast instead.
                 case 4: // share
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String nowPlayingText = buildNowPlayingText(audioItem);
                                // The fallback names the app instead of a track.
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                                }
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // The fetch itself starts in onPrepareDialog for dialog 3, which reads
                // pendingItem.
                case 6: // track info
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            pendingItem = trackItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Downloads the track and then plays it. A PLAY intent for AudioService carries
                // the index, player type, playlist id, manager action prefix, title and a pending
                // intent that reloads the saved playlist. It is wrapped in a service PendingIntent
                // and given to the bound cache service, or sent in a DOWNLOAD intent with AUTOPLAY
                // true.
                case 11: // download the track and play it when ready
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                            // Distinct codes from RequestCodes.next() keep each PendingIntent from
                            // matching an existing one with an equal intent and the same request
                            // code.
                            int playerRequestCode = RequestCodes.next();
                            String itemTitle = trackItem.title;
                            Intent changeIntent = new Intent("com.VelviFen.audio.action.PLAY", null, this, AudioService.class);
                            changeIntent.putExtra("com.VelviFen.extra.TRACK_INDEX", position);
                            changeIntent.putExtra("com.VelviFen.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                changeIntent.putExtra("com.VelviFen.extra.PLAYLIST_ID", playlist.id);
                            }

                            // Add playlist manager action prefix to restart intent
                            changeIntent.putExtra("com.VelviFen.extra.PLAYLIST_MANAGER_PREFIX", Audio273938_PlaylistManager.getActionPrefix());
                            // Add item title to download intent
                            if (itemTitle != null && !itemTitle.isEmpty()) {
                                changeIntent.putExtra("com.VelviFen.extra.TITLE", itemTitle);                                    
                            }

                            // create load intent to make sure updated playlist is in saved file
                            Intent loadIntent = Audio273938_PlaylistManager.createLoadIntent(this, "Audio273938_playlist.json");
                            int loadRequestCode = RequestCodes.next();
                            PendingIntent loadPendingIntent = PendingIntent.getService(this, loadRequestCode, loadIntent, 0);
                            changeIntent.putExtra("com.VelviFen.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                            PendingIntent playbackPendingIntent = PendingIntent.getService(this, playerRequestCode, changeIntent, 0);
                            if (playbackPendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(trackItem.uri, false, true, playbackPendingIntent);
                                }
                                else {
                                    Intent apiIntent = new Intent("com.VelviFen.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    apiIntent.putExtra("com.VelviFen.extra.FROM_URI", trackItem.uri);
                                    apiIntent.putExtra("com.VelviFen.extra.AUTOPLAY", true);
                                    apiIntent.putExtra("com.VelviFen.extra.AUTOPLAY_INTENT", playbackPendingIntent);
                                    startService(apiIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Live streams and non-downloadable items are skipped. Without a bound cache
                // service the download is requested by intent with AUTOPLAY false; with one it
                // starts directly.
                case 12: // download
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                                if (audioCacheService == null) {
                                    // asynchronous download
                                    Intent downloadIntent = new Intent("com.VelviFen.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.VelviFen.extra.FROM_URI", trackItem.uri);
                                    downloadIntent.putExtra("com.VelviFen.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                                else {
                                    audioCacheService.downloadFile(trackItem.uri);
                                }
                            }
                        }
                    }
                    break;
                case 13: // cancel download
                    if (playlist != null && audioCacheService != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            audioCacheService.cancelDownload(trackItem.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the row.
                case 14:
                case 15: // play
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop apply only when the row is the current track of the service's
                // playlist, and that playlist must be this one.
                case 16: // pause
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17: // stop
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                // For the current track of this playlist, the player is rewound to 0 and the
                // cached size reset. For any other row only the cached size is reset, and only
                // with a bound cache service. The list is redrawn when something changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean doRefresh = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            // rewind the player
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getItemKey(position), 0);
                            }
                            doRefresh = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getItemKey(position), 0);
                            doRefresh = true;
                        }
                        if (doRefresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the downloaded copy, by intent when the cache service is unbound and
                // directly otherwise.
                case 19: // delete download
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            if (audioCacheService == null) {
                                // asynchronous delete
                                Intent downloadIntent = new Intent("com.VelviFen.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.VelviFen.extra.FROM_URI", trackItem.uri);
                                startService(downloadIntent);
                            }
                            else {
                                audioCacheService.deleteFile(trackItem.uri);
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
     * Sets up the screen in a fixed order: the controls are inflated and wired, the list created,
     * saved state restored and launch auto-play read. Then the playlist is either requested from
     * the manager or built inline. Finally the volume stream, content ad, display rotation and
     * theme colors are set.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio273938_activity_title);
        
        // The stub is replaced by the music_controls layout. With NO_ID the inflated root keeps
        // its own id, and a failed inflation hides the stub.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
         if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }         
         }
        
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that changes to its content do not change its own
        // size.
        recyclerView.setHasFixedSize(true);
        
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        if (appNameResId == -1) {
            appNameResId = AppUtils.getAppNameResId(this);
        }

        boolean isShowingTrackInfo;
        if (savedInstanceState != null) {
            // isShowingTrackInfo is also true when a fetch was in progress, so in that case the
            // playlist load below is also asked for a maximum age of 0.
            isShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = isShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                isShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // These three flags come from the bundle. In the busy-manager branch below they are
            // not recomputed when a bundle exists.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            isShowingTrackInfo = false;
        }
        
        Intent launchIntent = getIntent();
        if (launchIntent != null) {
            // Read only on a fresh start; a recreated activity gets -1.
            autoPlayTrack = savedInstanceState == null ? launchIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            launchIntent.getBooleanExtra("fromNotification", false);
        }
            
        
        autoPlayPending = false;
        // if the playlist manager is idle, load or build the playlist
        if (!Audio273938_PlaylistManager.isLoadingOrExpanding(this)) {
            // Whether the playlist is expandable is decided from the track type and file arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio273938_track_types, R.array.Audio273938_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // saved playlist may be up to one day old, unless track info is being shown
                loadPlaylist(!showingTrackInfo && !isShowingTrackInfo ? 86400000L : 0L);
            }
            else {
                // just expand immediately and update the UI
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio273938/playlist_8";
                expander = expander.addTracks(this, R.array.Audio273938_track_files, R.array.Audio273938_track_titles, 
                    R.array.Audio273938_track_descriptions, R.array.Audio273938_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // always use the current shuffle and repeat mode in the playlist after loading
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                // A built-in playlist is used directly and shown at once, with no manager round
                // trip or refresh action.
                playlist = expander.build();
                updateList();
            }
        }
        else {
            // playlist service is busy. 
            if (savedInstanceState == null) {
                // Without a saved bundle the flags are recomputed; with one they already came from
                // it. The running load or expansion reports through PlaylistManagerReceiver, which
                // is registered in onStart.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio273938_track_types, R.array.Audio273938_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio273938_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the toolbar theme's primary color. onToolbarSwatchReady
        // can repaint later with a swatch color.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs: 2 is the track info dialog and 3 is the progress dialog shown while info is
     * fetched. onCreateDialog runs once per id and onPrepareDialog runs before each show.
     * removeDialog(3) discards the progress dialog, so the next showDialog(3) builds and prepares
     * it anew, which restarts the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // Create the dialog.
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    });
                dialog = builder.create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Canceling stops a running fetch and discards both the dialog and the pending
                // item.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * When enabled, share is shown as an always-visible action; otherwise it is removed. The
     * refresh item is kept only when needRefreshAction is set. Its stored reference lets
     * startRefreshAnimation work, and a request deferred before the menu existed is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);                
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Uses the base class's three-argument variant.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancels a running info fetch, then drops the pending item and the service reference.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;
        int id = item.getItemId();
        // Returns true for handled items. Shuffle items leave processed false, so the base class
        // also receives them. Repeat items count as handled only when a playlist is loaded.
        if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            processed = true;
        }
        else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            processed = false;
        }
        else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            processed = false;
        }
        else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                processed = true;
            }
        }
        else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                processed = true;
            }
        }
        else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                processed = true;
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
            processed = true;
        }
        else if (id == R.id.refresh) {
            // The list position is saved before the playlist is rebuilt, and updateList scrolls
            // back to it when the result arrives.
            saveListPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            processed = true;
        }
        else if (id == R.id.share) {
            // Share text comes from a prepared service's now-playing text, plus the shareable URI
            // of its current item. Without a prepared service it comes from this playlist's
            // current item. Failing both, it names the app.
            String nowPlayingText = "";
            if (audioService != null && audioService.isPrepared()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    nowPlayingText = getString(R.string.listening_to, title);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.hasShareableUri()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += audioItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem audioItem = playlist.getCurrentItem();
                nowPlayingText = buildNowPlayingText(audioItem);
            }
            if (nowPlayingText.length() == 0) {
                nowPlayingText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
            }
            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
            startActivity(shareIntent);
            processed = true;
        }
        
        return processed || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saved on every pause so restoreListPosition can return to the same row.
        saveListPosition();
        retainingInstance = false;
    }
    
    /**
     * Fills a managed dialog before each show. For dialog 2, each section's heading, line and text
     * are shown only when its field is non-empty. For dialog 3 it starts the info fetch for
     * pendingItem. Live streams use a Downloader unless the URL last failed; other items are read
     * from an asset file descriptor or a file URI.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView;
                    textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                        textView.setText(title);
                    }
                    
                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }
                    
                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }
                    
                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            // The saved offset is applied in a post, so it runs after the new text
                            // has been laid out.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;
                    if (item.type.isLiveStream()) {
                        // A live stream is fetched again only if its URL is not the last failed
                        // one; otherwise the dialog shows with no stream info.
                        if (hasNewHtml(item.uri)) {
                            pendingItem = item;
                            Downloader.Listener listener = new Downloader.Listener() {
                                @Override
                                public void onStreamInfo(StreamInfo streamInfo) {
                                    showTrackInfo(item, streamInfo);
                                }
                                @Override
                                public void onError(String url, int code) {
                                    // Only codes -1 and -3 mark the URL as failed.
                                    if (code == -3 || code == -1) {
                                        lastBadHtml = url;
                                    }
                                }
                            };		            	  
                            Downloader downloader = new Downloader(listener);
                            infoTask = downloader;
                            downloader.execute(item.uri);
                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    }
                    else {
                        pendingItem = item;

                        // Audio273938_TrackInfoListener shows artist, album and year; showTrackInfo blanks them.
                        TrackInfoListener listener = new Audio273938_TrackInfoListener(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                            infoTask = assetInfoTask;
                            try {
                                String fileName = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Example: folder "music" and file "a.mp3" give "music/a.mp3". A
                                // null or empty folder leaves the file name alone.
                                String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                                assetInfoTask.execute(getAssets().openFd(assetPath));
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    // removeDialog is posted rather than run inside
                                    // onPrepareDialog, so it takes effect after the dialog being
                                    // prepared has been shown.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            Toast.makeText(Audio273938.this, getString(R.string.unable_to_get_track_info, item.title), Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            FileInfoTask fileInfoTask = new FileInfoTask(listener);
                            infoTask = fileInfoTask;
                            fileInfoTask.execute(item.uri);
                        }
                    }
                }
                else {
                    // With no item to fetch, the dialog is removed and a toast reports it.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                Toast.makeText(Audio273938.this, R.string.unable_to_get_current_track, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // look for a shuffle mode submenu
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        // Checks the submenu entry matching the current mode. The mode is read through
        // getShuffleMode and getRepeatMode, so the stored preference decides.
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                // set menu item checked state based on shuffle mode
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int itemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                // set menu item checked state based on repeat mode
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request codes 1, 2 and 3 are the action codes from setWithPermission, and
        // pendingRingtoneType carries the row index. Any other code goes to the base class.
        // Afterwards the pending action is cleared whatever the outcome, even for an unrelated
        // code.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(this.pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(this.pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(this.pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on restart, according to the manager's recorded
        // status. EXPANDED rebuilds, and SAVED reloads with the same 86,400,000 ms (one day)
        // limit. Other statuses leave the list as it is.
        if (playlistExpandable) {
            // resume any ads
            AdManager.refresh();
            
            PlaylistStatus status = Audio273938_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
        // Marks that instance state is being retained across a configuration change; onPause
        // resets it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back, including the literal "LastBad7Html", which must
     * stay identical on both sides.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is saved only while the info dialog is showing. Otherwise the key is
        // absent and onCreate defaults it to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
        
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Binds the service, registers the three receivers and refreshes the controls. Until
        // onServiceConnected runs, refreshControls shows the disabled "no track" state.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to AudioService
        if (!serviceBound && !bindRequested) {
            // bindService with BIND_AUTO_CREATE creates the service if needed. Binding does not
            // deliver this intent to onStartCommand; the service sees it in onBind.
            bindRequested = true;
            Intent startIntent = new Intent("com.VelviFen.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.VelviFen.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Service broadcasts for AudioServiceReceiver: state, now-playing text, position, track
        // change and errors.
        if (audioServiceReceiver == null) {
            IntentFilter receiverFilter = new IntentFilter("com.VelviFen.broadcast.STATE_CHANGED");
            receiverFilter.addAction("com.VelviFen.broadcast.NOW_PLAYING_TEXT_CHANGED");
            receiverFilter.addAction("com.VelviFen.broadcast.POSITION_CHANGED");
            receiverFilter.addAction("com.VelviFen.broadcast.TRACK_CHANGED");
            receiverFilter.addAction("com.VelviFen.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, receiverFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter receiverFilter = new IntentFilter("com.VelviFen.SetRingtoneService.RINGTONE_SET");
            receiverFilter.addAction("com.VelviFen.SetRingtoneService.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, receiverFilter);
            }
        }

        // Playlist manager results: loaded, not loaded, saved, expanded and error.
        if (playlistReceiver == null) {
            IntentFilter receiverFilter = new IntentFilter("com.VelviFen.Audio273938.PlaylistManager.broadcast.PLAYLIST_LOADED");                
            receiverFilter.addAction("com.VelviFen.Audio273938.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");                
            receiverFilter.addAction("com.VelviFen.Audio273938.PlaylistManager.broadcast.PLAYLIST_SAVED");                
            receiverFilter.addAction("com.VelviFen.Audio273938.PlaylistManager.broadcast.PLAYLIST_EXPANDED");                
            receiverFilter.addAction("com.VelviFen.Audio273938.PlaylistManager.broadcast.ERROR");                
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, receiverFilter);
            }
        }

        refreshControls();
    }

    @Override
    public void onStop() {
        super.onStop();
        
        // Undoes onStart. It saves an expandable playlist unless the manager is already saving or
        // expanding, cancels the cache sync, unbinds, unregisters, and drops cached views so the
        // next start looks them up again.
        if (playlistExpandable && !Audio273938_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from AudioService 
        if (serviceBound || bindRequested) {
            // unbindService also cancels a bind that has not connected yet, so both flags are
            // reset together.
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
                
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
         
         titleView = null;
         seekBar = null;
         stopRefreshAnimation();
         stopBlinking();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Applies service broadcasts only while the service holds this playlist. STATE_CHANGED
     * switches the controls for each state and redraws the list. POSITION_CHANGED moves the seek
     * bar and time. NOW_PLAYING_TEXT_CHANGED and ERROR set the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // ignore events unless we are the current playlist
            if (!isCurrentPlaylist()) {
                return;
            }

            if ("com.VelviFen.broadcast.STATE_CHANGED".equals(action)) {
                String stateKey = intent.getStringExtra("com.VelviFen.extra.STATE");
                intent.getIntExtra("com.VelviFen.extra.PLAYER_TYPE", 0);
                // valueOf throws when the STATE extra is missing or is not a PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateKey);
                switch(state) {
                    case Playing:
                        refreshControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // The time text blinks while paused; Playing, Stopped and Preparing stop the
                    // blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }					
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A real track title is cleared on stop, while "no track" is left as it
                        // is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing already shows the pause button and resets the position display.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());

                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");		 						
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter(); 
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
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
                // Empty text becomes "no track". When the service is stopped and the title is not
                // "no track", incoming text is blanked, matching the Stopped handling above.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                // when stopped, clear the text unless the title shows "No Track"
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }                    
                }
                setTrackTitle(nowPlayingText);
                return;
            }
            if ("com.VelviFen.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }
            if ("com.VelviFen.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.VelviFen.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
                return;
            }
        }
    }

    /**
     * Handles playlist manager results. LOADED and EXPANDED adopt the manager's current playlist
     * with the stored shuffle and repeat modes, reconcile it with the service and redraw the list.
     * NOT_LOADED falls back to expanding. ERROR with ERROR_EXPANDING stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.VelviFen.Audio273938.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
         		// Computed before playlist is replaced, so it compares the service with the old
         		// playlist: true when the service has no playlist or holds the same one. In that
         		// case the new playlist is installed in the service again below and the retry
         		// count reset.
         		boolean needPlaylistRestart = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
           	 	// restore previously-set flags
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
 				Playlist currentPlaylist = Audio273938_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    
                    // if service is playing, verify current track and install new playlist
                    updateServicePlaylist(playlist);
                    updateList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Saved back after loading; the EXPANDED branch below does not save.
                    savePlaylist();
                    if (needPlaylistRestart) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    refreshControls();
                    // A paused track of this playlist resumes blinking after the reload.
                    if (audioService!=null && isCurrentPlaylist()) {
                    	if (audioService.getPlaybackState()==AudioService.PlaybackState.Paused) {
                    		if (blinker!=null) {
                    			blinker.start();
                    		}					
                    	}
                    } 					
                }
                return;
            }
            if ("com.VelviFen.Audio273938.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // playlist file does not exist, expand the playlist instead
                expandPlaylist();
                return;
            }
            if ("com.VelviFen.Audio273938.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            	boolean needPlaylistRestart = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // restore previously-set flags
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                Playlist currentPlaylist = Audio273938_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    
                    // if service is playing, verify current track and install new playlist
                    updateServicePlaylist(playlist);
                    updateList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (needPlaylistRestart) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // Stopped even when the manager returned no playlist.
                stopRefreshAnimation();
                return;
            }
            
            if ("com.VelviFen.Audio273938.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }
            if ("com.VelviFen.Audio273938.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.VelviFen.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws if the STATUS extra is not a PlaylistStatus name. Statuses
                    // other than ERROR_EXPANDING are ignored.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
                return;
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both ringtone actions are accepted and return without further work.
            String action = intent.getAction();
            if ("com.VelviFen.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }
            if ("com.VelviFen.SetRingtoneService.ERROR".equals(action)) {
                return;
            }
        }
    }

    /**
     * Background pass that reconciles the cache service's record of each playlist item with files
     * on disk and with the player. A completed download loses its mark when its file is gone or
     * NetworkSettings.isCachingEnabled() is false. DOWNLOADED items become completed or NONE. With
     * the service known, allowed queued downloads restart, stale PLAYING or STREAMING marks become
     * STOPPED, and the current track follows the player.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        /**
         * The activity whose playlist and services are read. doInBackground dereferences it, so it
         * must be assigned before execute.
         */
        Audio273938 activity;
        
        @Override
        protected Object doInBackground(Object... params) {
            boolean needRefresh = false;
            Playlist currentPlaylist = activity.playlist;
            // Nothing is checked without a playlist or a bound cache service, and the result is
            // then false.
            if (currentPlaylist != null && activity.audioCacheService != null) {
                
                boolean onWiFi = NetworkSettings.isCachingEnabled();
                boolean isOnline = NetworkSettings.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist()); 
                    // When the service holds another playlist, AudioItem.empty() is used as the
                    // comparison target for the current track.
                    AudioItem currentTrack = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    
                    int count = activity.playlist.size();
                    // isCancelled() is checked for each item, so cancel(true) in onStop ends the
                    // loop early.
                    for (int i=0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUrl = item.uri;
                            boolean isCurrentTrack = item.matches(currentTrack);
                            if (activity.audioCacheService.containsItem(itemUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemUrl);
                                if (cacheItem.completed) {
                                    // Keeping a finished download requires caching enabled and the
                                    // file present; otherwise it is marked incomplete. Example:
                                    // caching enabled but the file deleted gives
                                    // setItemCompleted(url, false).
                                    boolean keepDownload = onWiFi && activity.cachedFileExists(cacheItem.fileName);
                                    if (!keepDownload) {
                                        activity.audioCacheService.setItemCompleted(itemUrl, false);
                                        needRefresh = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean keepDownload = onWiFi && activity.cachedFileExists(cacheItem.fileName);
                                    if (keepDownload) {
                                        activity.audioCacheService.setItemCompleted(itemUrl, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
                                    }
                                    needRefresh = true;
                                }
                                
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // check if we need to continue download
                                if (isOnline && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {                      
                                        // restart download
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }                              
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrentTrack)) {
                                    // A play mark on a row that is no longer the service's current
                                    // track is reset to STOPPED.
                                    activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.STOPPED);
                                    needRefresh = true;
                                }
                            }
                            
                            // check if player is streaming, playing or paused on the current track
                            if (samePlaylist && isCurrentTrack) {
                                // The current track's mark follows the player: STREAMING or
                                // PLAYING while playing, PAUSED while paused. Any other player
                                // state leaves the mark unchanged.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.PLAYING);
                                    }
                                    needRefresh = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.PAUSED);
                                    needRefresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service reference only the download checks run, and play marks are
                    // left as they are.
                    int count = activity.playlist.size();
                    for (int i=0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUrl = item.uri;
                            if (activity.audioCacheService.containsItem(itemUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemUrl);
                                if (cacheItem.completed) {
                                    boolean keepDownload = onWiFi && activity.cachedFileExists(cacheItem.fileName);
                                    if (!keepDownload) {
                                        activity.audioCacheService.setItemCompleted(itemUrl, false);
                                        needRefresh = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean keepDownload = onWiFi && activity.cachedFileExists(cacheItem.fileName);
                                    if (keepDownload) {
                                        activity.audioCacheService.setItemCompleted(itemUrl, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
                                    }
                                    needRefresh = true;
                                }
                            }
                        }
                    }
                }
            }
            // Returned boxed as a Boolean and unboxed in onPostExecute.
            return needRefresh;
        }
        
        @Override
        protected void onCancelled() {
        }
        
        @Override
        protected void onPostExecute(Object result) {
            Boolean needRefresh = (Boolean)result;
            // Runs on the UI thread and redraws only when the pass changed something and was not
            // canceled.
            if (!isCancelled() && needRefresh && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }    

}
