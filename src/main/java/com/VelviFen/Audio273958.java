/*
 * Shows one audio playlist as a list with player controls, and keeps that list in step with a
 * bound AudioService, a playlist-manager service that loads, expands and saves it, and an
 * AudioCacheService that downloads tracks. onCreate either builds the list from resources or asks
 * the manager for it. onStart binds the player and registers three local broadcast receivers, and
 * onStop saves the list, unbinds and unregisters them. Player broadcasts drive the title, times,
 * seek bar and play/pause buttons, but only while isPlayingCurrentPlaylist says the service holds
 * this list. Shuffle and repeat modes live in a named preferences file, while scroll position and
 * track state go to the activity's own preferences file.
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
 * Displays a list of audio playlist items.
 */
public class Audio273958 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean firstRun = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * whether the "material" parent can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Request code for the system WRITE_SETTINGS screen opened by requestWriteSettingsPermission.
     * onActivityResult matches on it to resume the pending sound request. It stays apart from the
     * permission request codes 1 to 3 that setSoundWithPermission uses.
     */
    private static final int REQUEST_CODE_SETTINGS_PERMISSION = 50;

    /**
     * Ids passed to showDialog. onCreateDialog builds each dialog once and onPrepareDialog fills
     * it. GETTING_TRACK_INFO is the spinner shown while metadata loads, and TRACK_INFO is the
     * dialog that shows the result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * This file holds the shuffle and repeat modes. List index, player state and current track go
     * to getPreferences.
     */
    private static final String PREFS_NAME = "com.VelviFen.AudioActivity";
    /**
     * Keys in the PREFS_NAME file. Each value is an enum name written by setShuffleMode or
     * setRepeatMode and read back with valueOf, so renaming an enum constant makes old stored
     * values throw on load.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Keys in the activity's own getPreferences file, written by saveScrollPosition. In this class
     * only PREF_LIST_INDEX is read back, by restoreScrollPosition.
     */
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_CURRENT_TRACK = "currentTrack";

    /**
     * -1 means not yet resolved. onCreate fills it once from AppUtils, and the share paths use it
     * to name the app when no track text is available.
     */
    int appNameResId = -1;

    // Pending sound request type and track, kept while asking for permissions
    private int pendingRequestType = -1;
    /**
     * Both stay -1 when no request is pending. They are reset to -1 when a request completes, is
     * declined or is cancelled, and onActivityResult resumes only when both are set.
     */
    private int pendingTrackIndex = -1;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Reused by showToast, so a new message replaces the text of the toast already on screen
     * instead of queueing another one.
     */
    private Toast toast = null;

    /**
     * Last toolbar color from onToolbarSwatchReady; the same value is painted on the music
     * controls background.
     */
    private int toolbarColor;
    /**
     * Tint for play, pause, prev, next and the time texts, and for shuffle and repeat in their on
     * state. applyThemeColors replaces this initial value when it gets a title color or the
     * toolbar theme resolves.
     */
    private int primaryColor = -536870913;
    /**
     * Tint for shuffle and repeat in their off state. applyThemeColors sets it to primaryColor, or
     * to a secondary color derived from primaryColor when the toolbar theme resolves.
     */
    private int indicatorColor = -536870913;

    // RecyclerView
    protected RecyclerView recyclerView;
    /**
     * Kept so that saveScrollPosition can read the first fully visible row and
     * restoreScrollPosition can scroll back to it.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Holds the menu's refresh item only while refreshNeeded is true. startRefreshAnimation and
     * stopRefreshAnimation expand or collapse its action view.
     */
    private MenuItem refreshItem;
    /**
     * Set when a refresh animation is requested before refreshItem exists, so that
     * onCreateOptionsMenu starts it later. It is saved across recreation under the key
     * StartProgressWhenActionReady.
     */
    private boolean progressActive;
    /**
     * True for an expandable playlist; onCreateOptionsMenu uses it to decide whether the refresh
     * item stays in the menu.
     */
    private boolean refreshNeeded;
    /**
     * Content view of the track-info dialog, inflated in onCreateDialog and filled in
     * onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * True from showTrackInfo until the dialog is confirmed or cancelled. It is saved across
     * recreation, and while it is set onCreate loads the saved playlist with a zero age tolerance.
     */
    boolean showingTrackInfo;

    /**
     * Values shown by the track-info dialog. They are kept as fields so onSaveInstanceState can
     * store them and the dialog can be refilled after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is non-null while the spinner dialog is up, and it is
     * saved so that onCreate knows the spinner must come back.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata task. It is cancelled when the spinner is cancelled and in onDestroy,
     * and cleared by showTrackInfo once a result arrives.
     */
    InfoTask trackInfoTask;
    /**
     * Last stream URL whose info download failed with one of the error codes that are kept;
     * hasNewHtml skips downloading for it. The field is volatile, so a write made by the download
     * listener is seen by later reads.
     */
    volatile String lastBadHtml;

    /**
     * True when Playlist.isExpandable accepts the track arrays. It gates the reload in onRestart
     * and the save in onStop, and it is saved across recreation.
     */
    private boolean playlistExpandable;

    /**
     * The list the adapter shows. When the service holds the same list, this field is swapped for
     * the service's own instance, so index and mode changes made here reach the service directly.
     */
    private Playlist playlist;

    // Playback status
    private AudioService audioService;
    /**
     * serviceBound is set by onServiceConnected. bindRequested covers the gap between bindService
     * and that callback, so onStart does not bind twice and onStop still unbinds a pending bind.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private TextView trackTitleView;
    /**
     * Last text put into the title view, saved across recreation. Code compares it with the
     * no_track string to tell a real title from the placeholder.
     */
    private String statusText;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Broadcast receivers
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver is non-null only while it is registered. onStart creates and registers it, and
     * onStop unregisters it and clears the field, so each one is registered once per start.
     */
    private AudioServiceReceiver stateReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    // Context menu and share options
    private boolean ringtoneAllowed = true;
    /**
     * Each flag gates both whether the matching context-menu entry is added and whether its action
     * runs when the entry is chosen.
     */
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * Decides whether onCreateOptionsMenu keeps the share item, pinned to the action bar, or
     * removes it.
     */
    private boolean optionsShareAllowed = true;

    /**
     * Visibility that the blink runnable applies next; it flips on each run.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is being built, so runnables posted to it run on the UI thread.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Requests that track 0 start once both the playlist and the service are ready. onCreate sets
     * it false, and it is cleared whenever onServiceConnected or refreshAdapter consumes it.
     */
    private boolean pendingAutoPlay;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    // Keep track of display rotation
    private int displayRotation = -1;
    private AdController adController;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private CacheSyncTask cacheSyncTask;
    /**
     * Track index from the AutoPlayTrack extra on first creation; -1 means none. It is consumed by
     * onServiceConnected or refreshAdapter, whichever runs first with both the playlist and the
     * service present.
     */
    private int autoPlayTrack = -1;

    /**
     * Blinks the elapsed time while playback is paused: each run flips currentTimeView between
     * visible and invisible. It is started on Paused, and stopBlinking stops it and leaves the
     * view visible.
     */
    private Blinker blinkTask = new Blinker(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible
                        ? View.VISIBLE
                        : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * The maintainer of the service connection is responsible for invoking the
     * unbindService method.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // The controls are refreshed first so the seek bar and title reflect the service
            // before the playlist hand-off below changes anything.
            updateControls();

            // Resume blinking if the service is paused on our playlist
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkTask != null) {
                        blinkTask.start();
                    }
                }
            }

            // There are three cases. If the service has no list, it takes ours. If it has the same
            // list, we adopt its instance so both sides share one current index and one set of
            // modes. If it has a different list, nothing changes on either side.
            if (playlist == null || audioService == null) {
                // Skip check, since either we or the service have no playlist
            } else {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Give current playlist to the service
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Steal the reference to the service's playlist
                    playlist = servicePlaylist;
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A pending start has to wait for this callback because playTrackAt needs the
                // bound service. An explicit track index wins over pendingAutoPlay, which starts
                // at track 0, and both requests are cleared once used.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }

            }

            // Apply current modes
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            updateShuffleIndicator(shuffleMode);

            Playlist.RepeatMode repeatMode = getRepeatMode();
            updateRepeatIndicator(repeatMode);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy, so later
            // calls still reach the old service object.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // On connect, the service switches to the shared cache file audio_cache.dat and queues
            // a merge and delete of the per-activity file Audio273958_cache.dat.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            // Switch cache files
            audioCacheService.switchCacheFile("audio_cache.dat");
            audioCacheService.queueMergeAndDelete("Audio273958_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            adController = null;
        }
    };

    /**
     * Receives broadcast updates from the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about any other playlist are dropped, so a service playing a different
            // list leaves these controls unchanged.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.VelviFen.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.VelviFen.extra.STATE");
                intent.getIntExtra("com.VelviFen.extra.PLAYER_TYPE", 0);

                // Enum.valueOf throws IllegalArgumentException for an unknown name and
                // NullPointerException for a missing extra, so the service must send a valid state
                // name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // While a new track loads, the pause button shows, blinking stops, and the
                    // progress and elapsed time reset to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // A paused track keeps its position on the seek bar; the elapsed time blinks
                    // instead of being reset.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                        break;
                    case Stopped:
                        // The seek bar is looked up again here because onStop clears the field.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Stopping clears a real title, but the no_track placeholder stays on
                        // screen.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    default:
                        break;
                }

                // Refresh the list to show the current playing track
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.VelviFen.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position uses the same unit as the seek bar maximum, which
                    // updateControls takes from getDuration, so it maps straight onto progress.
                    int position = intent.getIntExtra("com.VelviFen.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.VelviFen.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.VelviFen.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder. While the service is stopped and a
                // real title is on screen, the new text is replaced by an empty string instead.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }

                setTrackTitleText(text);
            } else if ("com.VelviFen.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.VelviFen.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.VelviFen.extra.ERROR_MESSAGE");
                // A missing message leaves the current title in place.
                if (error != null) {
                    setTrackTitleText(error);
                }
            }
        }
    }

    /**
     * Receives broadcast updates from the SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.VelviFen.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            } else if ("com.VelviFen.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }
        }
    }

    /**
     * Receives broadcast updates from the Playlist Manager service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // LOADED and EXPANDED both install the manager's current playlist with the stored
            // modes and hand it to the service. LOADED also saves the list back and refreshes the
            // controls and blinking, while EXPANDED ends the refresh animation.
            if ("com.VelviFen.Audio273958.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service keeps our playlist if it has none or the same one
                boolean samePlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                // Add modes from preferences
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // samePlaylist above was computed from the old field value, before this
                // replacement. A null service list counts as a match, and a missing service counts
                // as no match.
                Playlist pl = Audio273958_PlaylistManager.getCurrentPlaylist();
                // If the manager has no current playlist, the shown list and the service stay as
                // they were.
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist checks matches against the field playlist, which
                    // now equals pl. Call it only after the field has been replaced.
                    syncServicePlaylist(playlist);

                    // refreshAdapter may also start an auto-play track now that both the list and
                    // the service may be present.
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Saving sets this list as the manager's current one and has the manager write
                    // it to the JSON file.
                    savePlaylistState();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updateControls();

                    // Update blinking, based on state
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getPlaybackState()
                                == AudioService.PlaybackState.Paused) {
                            if (blinkTask != null) {
                                blinkTask.start();
                            }
                        }
                    }
                }
            } else if ("com.VelviFen.Audio273958.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so the list is rebuilt from resources and the
                // manager is asked to expand and save it.
                expandPlaylist();
            } else if ("com.VelviFen.Audio273958.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The service keeps our playlist if it has none or the same one
                boolean samePlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                // Add modes from preferences
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist pl = Audio273958_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // The refresh animation ends whether or not the manager had a playlist to hand
                // over.
                stopRefreshAnimation();
            } else if ("com.VelviFen.Audio273958.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.VelviFen.Audio273958.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING is acted on, by ending the refresh animation. valueOf
                // throws for a status name the enum does not have.
                String statusName = intent.getStringExtra("com.VelviFen.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);
                    switch (playlistStatus) {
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

    /**
     * Receives broadcast updates from the AudioCache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Nothing to do
        }
    }

    /**
     * Called when the activity is created.
     *
     * @param savedInstanceState saved instance state, if available
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The broadcast manager is fetched first because onStart, which runs after onCreate,
        // registers every receiver through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio273958_activity_title);

        // Main controls
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        // The stub is filled with music_controls. setInflatedId(NO_ID) lets the inflated root keep
        // the id given in its own layout, and the stub is hidden if inflation returns nothing.
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            controls.setInflatedId(View.NO_ID);
            View inflated = controls.inflate();
            if (inflated == null) {
                controls.setVisibility(View.GONE);
            }
        }

        // Main buttons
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
        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain this view; it is used without a null check here and whenever the
        // list is redrawn later.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once; the share actions pass it to AppUtils.getAppName when there is no track
        // text.
        if (appNameResId == -1) {
            appNameResId = AppUtils.getAppNameResId(this);
        }

        boolean pendingShowDialog = false;
        // Every key read here must match one that onSaveInstanceState writes, including the
        // spelling LastBad7Html.
        if (savedInstanceState != null) {
            // Restore state
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

            // If getting info, we must re-create the dialog
            if (trackInfoItem != null) {
                // Managed dialogs restored by the framework go through onPrepareDialog again,
                // which restarts the fetch from trackInfoItem; pendingShowDialog makes the
                // playlist load below use zero tolerance.
                pendingShowDialog = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // A restored title is put back on screen at once and becomes statusText again.
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startIntent = getIntent();
        if (startIntent != null) {
            // AutoPlayTrack is honoured only on first creation. After recreation it is -1, so a
            // rotation does not start the track a second time.
            autoPlayTrack = savedInstanceState == null ? startIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            startIntent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;
        // When the manager is idle, the list is either requested from the saved file, if it is
        // expandable, or built straight from resources. When the manager is busy, this waits for
        // its broadcast instead.
        if (!Audio273958_PlaylistManager.isLoadingOrExpanding(this)) {
            // Determine if the asset files actually exist
            playlistExpandable = Playlist.isExpandable(
                    this, R.array.Audio273958_track_types,
                    R.array.Audio273958_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;

                // Try to load the existing playlist
                loadPlaylist(showingTrackInfo || pendingShowDialog
                        ? 0L
                        : 86400000L);
            } else {
                // Not expandable; build the playlist from resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio273958/playlist_16";
                Playlist.PlaylistExpander resourceExpander = expander
                        .addTracks(this, R.array.Audio273958_track_files,
                                R.array.Audio273958_track_titles,
                                R.array.Audio273958_track_descriptions,
                                R.array.Audio273958_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshAdapter();
            }
        } else {
            // We are already loading or expanding
            if (savedInstanceState == null) {
                // First creation; update status
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio273958_track_types,
                        R.array.Audio273958_track_files);
                refreshNeeded = playlistExpandable;
            }

            // While the manager expands, the refresh spinner runs; if the menu is not built yet,
            // startRefreshAnimation records the request in progressActive.
            if (Audio273958_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        // Keep track of rotation, to detect any change
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display defaultDisplay = wm.getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }

        // -1 makes applyThemeColors take colors from the toolbar theme until onToolbarSwatchReady
        // supplies a title color.
        applyThemeColors(-1);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Continues a pending sound request once the WRITE_SETTINGS screen returns.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // This is the return from the system WRITE_SETTINGS screen. If access was granted, the
        // saved request continues into the storage-permission step; otherwise the pending request
        // is dropped.
        if (requestCode == REQUEST_CODE_SETTINGS_PERMISSION) {
            // WRITE_SETTINGS result, if needed
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingRequestType, pendingTrackIndex);
                }
            } else {
                // Cancel all further processing of requests
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }

        // The superclass still gets every result, including this request code.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Called when a view has been clicked.
     *
     * @param v The view that was clicked.
     */
    @Override
    public void onClick(View v) {
        // A null view is ignored, as there is no id to dispatch on.
        if (v == null) {
            return;
        }

        int id = v.getId();
        if (id == R.id.play) {
            // The service is given this playlist before the play intent is sent. The intent
            // carries the list's current index, or 0 when there is no list.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.VelviFen.extra.TRACK_INDEX",
                        playlist != null
                                ? playlist.getCurrentIndex()
                                : 0);
                intent.putExtra("com.VelviFen.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service plays this list, the service moves to the previous track. Otherwise
            // only the local index moves and the list redraws to show it, without starting
            // playback.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();

                // Refresh the list to show the current track
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        } else if (id == R.id.next) {
            // Same split as prev: the service advances when it plays this list, and otherwise only
            // the local list advances with reason MANUAL.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);

                // Refresh the list to show the current track
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles SEQUENTIAL and SHUFFLE; any other mode also goes to SEQUENTIAL. The toast
            // text names the new state.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; each step stores the mode and
            // shows a toast.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Perform actions on the context menu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // onCreateItemContextMenu uses the playlist position as the item id and the action as the
        // group id. An id of -1 is not one of these items.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        // Groups 1 to 3 are ringtone, notification and alarm. Each needs WRITE_SETTINGS first, and
        // then storage permission through setSoundWithPermission. For example, choosing alarm on
        // row 5 arrives as group 3 with item id 5.
        int groupId = item.getGroupId();
        switch (groupId) {
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            case 4:
                if (shareAllowed) {
                    // Share the given playlist item
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            String shareText = formatTrackTitle(trackItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        AppUtils.getAppName(this, appNameResId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT,
                                    shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 6:
                // Track info
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null) {
                        // trackInfoItem must be set before showDialog, because onPrepareDialog
                        // reads it to decide what to fetch.
                        trackInfoItem = trackItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case 11:
                // Download and play
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    // Only downloadable items that are not live streams can be downloaded and then
                    // played.
                    if (trackItem != null
                            && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        // A fresh request code for each PendingIntent keeps getService from
                        // returning an existing pending intent, since intents that differ only in
                        // their extras count as equal.
                        int unique = RequestCodes.next();

                        Playlist pl = playlist;
                        String title = trackItem.title;

                        Intent intent = new Intent("com.VelviFen.audio.action.PLAY",
                                null, this, AudioService.class);
                        intent.putExtra("com.VelviFen.extra.TRACK_INDEX", index);
                        intent.putExtra("com.VelviFen.extra.PLAYER_TYPE", 0);
                        if (pl != null) {
                            intent.putExtra("com.VelviFen.extra.PLAYLIST_ID",
                                    pl.id);
                        }
                        intent.putExtra("com.VelviFen.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio273958_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.VelviFen.extra.TITLE", title);
                        }

                        // The playlist load intent goes along, so the service can reload this list
                        // from Audio273958_playlist.json when it fires the play intent.
                        Intent loadIntent = Audio273958_PlaylistManager.createLoadIntent(this,
                                "Audio273958_playlist.json");
                        intent.putExtra("com.VelviFen.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(
                                        this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent pending = PendingIntent.getService(
                                this, unique, intent, 0);
                        // With the cache service bound, it downloads directly with the play intent
                        // attached. Otherwise a DOWNLOAD intent starts the cache service and
                        // carries the same play intent with AUTOPLAY set.
                        if (pending != null) {
                            if (audioCacheService != null) {
                                // Download and delay auto-playing
                                audioCacheService.download(
                                        trackItem.uri,
                                        false,
                                        true,
                                        pending);
                            } else {
                                // Autoplay
                                Intent cacheIntent = new Intent(
                                        "com.VelviFen.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra(
                                        "com.VelviFen.extra.FROM_URI",
                                        trackItem.uri);
                                cacheIntent.putExtra("com.VelviFen.extra.AUTOPLAY",
                                        true);
                                cacheIntent.putExtra(
                                        "com.VelviFen.extra.AUTOPLAY_INTENT",
                                        pending);
                                startService(cacheIntent);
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
                // Download without playing
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null
                            && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        // Without a bound cache service, the download goes through a service
                        // intent with AUTOPLAY false; with one, downloadFile is called directly.
                        if (audioCacheService == null) {
                            Intent cacheIntent = new Intent(
                                    "com.VelviFen.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra(
                                    "com.VelviFen.extra.FROM_URI",
                                    trackItem.uri);
                            cacheIntent.putExtra("com.VelviFen.extra.AUTOPLAY",
                                    false);
                            startService(cacheIntent);
                        } else {
                            audioCacheService.downloadFile(trackItem.uri);
                        }
                    }
                }
                break;
            case 13:
                // Cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null) {
                        audioCacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                // Play track
                playTrackAt(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause track
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass()));
                }
                break;
            case 17:
                // Stop track
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                break;
            case 18:
                // Rewind track
                if (audioService != null && playlist != null) {
                    // For the current track of the playing list, playback seeks to 0 and the
                    // cached size is reset. For any other row, only the cached size is reset,
                    // which needs the cache service. The list redraws only if something changed.
                    boolean changedCurrent = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getItemKey(index), 0);
                        }
                        changedCurrent = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getItemKey(index), 0);
                        changedCurrent = true;
                    }

                    if (changedCurrent) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Delete cached file
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null) {
                        // As with downloads, a DELETE intent is sent when the cache service is not
                        // bound, and deleteFile is called when it is.
                        if (audioCacheService == null) {
                            Intent cacheIntent = new Intent(
                                    "com.VelviFen.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra(
                                    "com.VelviFen.extra.FROM_URI",
                                    trackItem.uri);
                            startService(cacheIntent);
                        } else {
                            audioCacheService.deleteFile(trackItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group reports the selection as consumed, even when its action did nothing.
        return true;
    }

    /**
     * Called when the activity becomes visible again.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // If playlist was in a transitional state, continue processing
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio273958_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll row and the track state are written on every pause, so refreshAdapter can
        // restore the row later.
        saveScrollPosition();
        retainingInstance = false;
    }

    /**
     * Marks that the instance is being retained across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag is set before the superclass builds the retained object; onPause clears it
        // again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info and playlist state so it can be restored in
     * {@link #onCreate onCreate(Bundle)}.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Save scroll position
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

        // These keys pair with the reads in onCreate; the saved state key names differ from the
        // field names.
        outState.putBoolean("StartProgressWhenActionReady", progressActive);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds to the audio service, registers the receivers and updates the controls.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The player type is re-read on every start so changes made in settings apply when the
        // activity returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested blocks a second bindService while the first is still connecting;
        // BIND_AUTO_CREATE creates the service if it is not running.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent intent = new Intent("com.VelviFen.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.VelviFen.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        // Register broadcast receiver
        if (stateReceiver == null) {
            // CATEGORY_DEFAULT is added to each filter; broadcasts that carry no categories still
            // match it.
            IntentFilter filter = new IntentFilter(
                    "com.VelviFen.broadcast.STATE_CHANGED");
            filter.addAction(
                    "com.VelviFen.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.VelviFen.broadcast.POSITION_CHANGED");
            filter.addAction("com.VelviFen.broadcast.TRACK_CHANGED");
            filter.addAction("com.VelviFen.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            stateReceiver = new AudioServiceReceiver();
            if (stateReceiver != null) {
                broadcastManager.registerReceiver(stateReceiver, filter);
            }
        }

        // Set ringtone
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.VelviFen.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.VelviFen.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Playlist manager
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.VelviFen.Audio273958.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.VelviFen.Audio273958.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.VelviFen.Audio273958.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.VelviFen.Audio273958.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.VelviFen.Audio273958.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Update UI
        updateControls();
    }

    /**
     * Saves the playlist, unbinds from the audio service and unregisters the receivers.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save playlist (again)
        if (playlistExpandable) {
            if (!Audio273958_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistState();
            }
        }

        // Cancel the old sync task, in case it's still running
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the audio service
        if (serviceBound || bindRequested) {
            // Unbinding only while a bind is outstanding avoids the IllegalArgumentException that
            // unbindService throws for an unknown connection.
            unbindService(playerConnection);
            // Both flags are cleared so the next onStart binds again.
            serviceBound = false;
            bindRequested = false;
        }

        // Unregister broadcast receivers
        if (stateReceiver != null) {
            broadcastManager.unregisterReceiver(stateReceiver);
            stateReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }


        // Clear references
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
        stopBlinking();
    }

    /**
     * Called when the saved toolbar color swatch has been retrieved.
     *
     * @param color      toolbar color
     * @param titleColor title color
     */
    @Override
    protected void onToolbarSwatchReady(int color, int titleColor) {
        // -1 means there is no toolbar color. The title color is still applied, and a -1 title
        // color makes applyThemeColors fall back to the theme.
        if (color != -1) {
            toolbarColor = color;

            LinearLayout musicControls = (LinearLayout)
                    findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(titleColor);
    }

    /**
     * Called when the user manually exits or goes Home.
     */
    @Override
    protected void onUserLeaveHint() {
        // Disabled
    }

    /**
     * Handles the result of the storage permission request.
     *
     * @param requestCode request code
     * @param permissions permission names
     * @param grantResults grant results
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        // Codes 1 to 3 are the request types used by setSoundWithPermission; each is mapped to a
        // RingtoneManager type for the saved pendingTrackIndex.
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request ends here whatever the outcome, including for request codes handled
        // by the superclass.
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Indicates if the activity indicated by {@link #getParentClassNamesArray} is available.
     *
     * @return True if the parent class exists in the app; false otherwise.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Lowercases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio273958_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is pinned to the action bar with its share icon.
        if (optionsShareAllowed) {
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

        // Make sure we retrieve refresh item for further changes
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);

            if (progressActive) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;

            menu.removeItem(R.id.refresh);
        }

        // The superclass variant gets the inflater and the menu, with false as its last argument.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Checks the current shuffle and repeat modes in their sub-menus.
     *
     * @param menu menu to be used
     * @return true to display the menu; false to cancel it
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
            if (shuffleModeMenu != null) {
                // SEQUENTIAL checks the off item, and every other shuffle mode checks the on item.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int selectedId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem menuItem = shuffleModeMenu.findItem(selectedId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
            if (repeatModeMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF, and any mode not listed, checks the off item.
                int selectedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        selectedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem menuItem = repeatModeMenu.findItem(selectedId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Perform actions on the options menu.
     *
     * @param item the item that was selected
     * @return true if the menu selection was consumed; false otherwise.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The result starts true and is cleared for cases that are not consumed, so those also go
        // to the superclass through the final ||.
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    result = false;
                }
                break;
            case R.id.share: {
                // Share what is currently playing
                String shareText = "";
                // With a prepared track, the text is listening_to with the now-playing text, plus
                // the item's URI if it is shareable. Otherwise the list's current item is
                // formatted, and if both give nothing the app name is used.
                if (audioService != null && audioService.isPrepared()) {
                    String text = audioService.getNowPlayingText();
                    if (text != null && text.length() > 0
                            && !text.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, text);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if (playlist != null
                        && playlist.getCurrentIndex() != -1) {
                    shareText = formatTrackTitle(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            AppUtils.getAppName(this, appNameResId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT,
                        shareText);
                startActivity(shareIntent);
                break;
            }
            // Shuffle items return false, so the superclass also receives them after the mode has
            // been applied.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            default:
                result = false;
        }

        return result || super.onOptionsItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // OK and cancel both clear showingTrackInfo, so the dialog is not brought back after a
            // recreation.
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dlg, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dlg) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // The spinner has no progress bar of its own; cancelling it cancels the running
                // task and removes the dialog, so the next show builds it fresh.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                // Create a loading dialog
                progressDialog.setIndeterminate(true);

                // Listen for cancellation
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // If no task is running, cancelling only closes the spinner and
                        // trackInfoItem stays set.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;

                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Load existing data, if any exists
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(
                        R.id.title_text);
                if (titleText != null) {
                    // An empty or missing title shows the track_has_no_title string instead.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                // Artist
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView headingText = (TextView) trackInfoView.findViewById(
                        R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (headingText != null) {
                        headingText.setText(trackInfoArtist);
                        headingText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (headingText != null) {
                        headingText.setVisibility(View.GONE);
                    }
                }

                // Album
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                headingText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (headingText != null) {
                        headingText.setText(trackInfoAlbum);
                        headingText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (headingText != null) {
                        headingText.setVisibility(View.GONE);
                    }
                }

                // Year
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                headingText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (headingText != null) {
                        headingText.setText(trackInfoYear);
                        headingText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (headingText != null) {
                        headingText.setVisibility(View.GONE);
                    }
                }

                // Shoutcast
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                headingText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (headingText != null) {
                        headingText.setText(trackInfoShoutcast);
                        headingText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (headingText != null) {
                        headingText.setVisibility(View.GONE);
                    }
                }

                // Description
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                headingText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (headingText != null) {
                        headingText.setText(trackInfoDescription);
                        headingText.setVisibility(View.VISIBLE);

                        // Restore the scroll position once laid out
                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(
                                R.id.scrollview);
                        // The scroll offset is applied in a posted runnable, after layout, because
                        // scrolling before the text is measured would have no room to move.
                        if (scroll != null) {
                            scroll.post(new Runnable() {

                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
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
                    if (headingText != null) {
                        headingText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Dialog to get track info
            AudioItem item = trackInfoItem;
            // The fetch starts each time the spinner is prepared, including after a recreation,
            // and is chosen by the kind of item.
            if (item != null) {
                // A live stream downloads its stream info unless its URL is lastBadHtml, in which
                // case the dialog opens with StreamInfo.empty().
                if (item.type.isLiveStream()) {
                    // Live stream
                    if (hasNewHtml(item.uri)) {
                        // Load new data
                        trackInfoItem = item;

                        StreamInfoDownloadListener listener =
                                new StreamInfoDownloadListener(Audio273958.this,
                                        item);

                        Downloader downloader = new Downloader(listener);
                        trackInfoTask = downloader;

                        downloader.execute(item.uri);
                    } else {
                        // Display existing data
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    // Local or on-demand stream
                    trackInfoItem = item;

                    MetadataLoadedCallback listener =
                            new MetadataLoadedCallback(Audio273958.this,
                                    item);

                    // Asset paths are resolved under the playlist folder, for example folder
                    // "songs" and uri "a.mp3" give "songs/a.mp3".
                    if (item.isAsset()) {
                        // Get asset file descriptor
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;

                        // Execute the task
                        try {
                            String filename = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                // Establish the full path to read
                                filename = folder + "/" + filename;
                            }

                            AssetFileDescriptor fd = getAssets().openFd(filename);
                            assetTask.execute(fd);
                        } catch (IOException e) {
                            e.printStackTrace();

                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (uiHandler != null) {
                                uiHandler.post(
                                        new MetadataFallbackTask(
                                                this, item));
                            }
                        }
                    } else {
                        // Extract metadata from a File or URI
                        FileInfoTask fileTask = new FileInfoTask(listener);
                        trackInfoTask = fileTask;

                        fileTask.execute(item.uri);
                    }
                }
            } else {
                // Simply display an error
                if (uiHandler != null) {
                    uiHandler.post(new MetadataErrorTask(this));
                }
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // A running task is cancelled so its result cannot reach this activity after it is gone.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Shows the track info dialog for the given item and its stream metadata.
     *
     * @param item     source audio item
     * @param metadata stream metadata
     */
    void showTrackInfo(final AudioItem item, final StreamInfo metadata) {
        // The task and item are cleared first so a recreation does not restart the fetch. The
        // dialog work is posted to uiHandler so it runs on the UI thread.
        trackInfoTask = null;
        trackInfoItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // Store data, so that we can restore it later, and display it
                    String shoutcast = "";
                    // StreamInfo.empty() is compared by reference, so only that exact instance
                    // counts as no data. With data, a title "Radio" and song "Tune" become
                    // "Radio", two line separators, then "Tune".
                    if (metadata == null || StreamInfo.empty() == metadata) {
                        trackInfoTitle = item.title;
                    } else {
                        String endl = System.getProperty("line.separator");

                        // Use the whole thing as the title
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + endl + endl
                                    + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status reads as online. Listener counts and bitrate follow,
                        // each on its own line.
                        shoutcast = getString(metadata.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + endl
                                + getString(R.string.metadata_current_listeners,
                                metadata.currentListeners,
                                metadata.uniqueListeners) + endl
                                + getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners) + endl
                                + getString(R.string.metadata_max_listeners,
                                metadata.maxListeners) + endl
                                + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }

                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // The dialog is shown after every field is set, because onPrepareDialog reads
                    // them.
                    showDialog(DIALOG_TRACK_INFO);

                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's current track
     * when it plays the same list.
     *
     * @param newPlaylist playlist to hand over
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the service holds a list, it must either match the field playlist or be the same list
        // as newPlaylist; otherwise nothing is handed over. With no service list, newPlaylist is
        // handed over at once.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Playlist.prepare() is called before the lists are compared.
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service list's index is kept while it still points at the item the
                    // service plays. Otherwise the item is looked up in the new list by item, then
                    // by URI. For example, a service on item X with X at index 4 of the new list
                    // gives 4.
                    int current = servicePlaylist.getCurrentIndex();
                    if (current == -1
                            || !AudioItem.areSame(
                            servicePlaylist.getItem(current),
                            audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            current = newPlaylist.indexOf(serviceItem);
                            if (current == -1) {
                                current = newPlaylist.indexOf(serviceItem.uri);
                            }
                        } else {
                            current = -1;
                        }
                    }

                    // An index of -1, or one outside the new list, leaves the new list's current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(current)) {
                        newPlaylist.setCurrentIndex(current);
                    }
                }

                // The new list takes the service's playback state, so rows and saved state show
                // what the service is doing.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Update UI fields for shuffling.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // Only SHUFFLE keeps the current drawable and tints it with primaryColor; every other mode
        // resets the icon and uses indicatorColor.
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    // Disable
                    shuffleButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(indicatorColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    // Enable
                    shuffleButton.setColorFilter(primaryColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    // Disable
                    shuffleButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(indicatorColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies and stores the shuffle mode.
     *
     * @param shuffleMode shuffle mode
     * @param displayText text to show, if any
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String displayText) {
        // The shown list is shuffled first, and the service's list is handled after it so the two
        // can be compared.
        Playlist pl = playlist;
        if (pl != null) {
            pl.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                pl.shuffle();
            }
        }

        Playlist playlist = audioService != null
                ? audioService.getPlaylist()
                : null;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // After ours was shuffled above, the service's list is shuffled only when it does
                // not have ours' order (per Playlist.hasSameOrder) or when we have no list.
                if (pl == null || !playlist.hasSameOrder(pl)) {
                    playlist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        // Store shuffle preference
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                edit.commit();
            }
        }

        if (displayText != null && displayText.length() > 0) {
            showToast(displayText);
        }
    }

    /**
     * Update UI fields for the repeat mode.
     *
     * @param repeatMode repeat mode
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // ONE_TRACK swaps to the repeat-one icon, and ALL_TRACKS keeps the plain repeat icon but
        // tints it with primaryColor.
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                case OFF:
                    // Disable
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(indicatorColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    // Enable
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(primaryColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    // Enable
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(
                            this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(primaryColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    // Disable
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(indicatorColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies and stores the repeat mode.
     *
     * @param repeatMode repeat mode
     * @param displayText text to show, if any
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String displayText) {
        // The service, the shown list, the indicator and preferences are each updated, so the mode
        // holds whether or not the service is bound.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        // Store repeat preference
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(PREF_REPEAT_MODE, repeatMode.name());
                edit.commit();
            }
        }

        if (displayText != null && displayText.length() > 0) {
            showToast(displayText);
        }
    }

    /**
     * Sets the given track as a sound, asking for storage permission first if needed.
     *
     * @param type                   kind of request (1 ringtone, 2 notification, 3 alarm)
     * @param trackIndex             index of the track this request refers to
     */
    private void setSoundWithPermission(int type, int trackIndex) {
        // The request is recorded first, so the permission callbacks know which track and type to
        // act on.
        this.pendingRequestType = type;
        this.pendingTrackIndex = trackIndex;

        // Without storage permission, a rationale dialog or a direct request follows, using the
        // type 1 to 3 as the request code, and onRequestPermissionsResult finishes the job. With
        // permission, the sound is set at once.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dlg,
                                                int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the pending type, so a ringtone
                                        // request comes back to onRequestPermissionsResult as code
                                        // 1.
                                        ActivityCompat.requestPermissions(
                                                Audio273958.this,
                                                new String[]{
                                                        Manifest.permission.
                                                                WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        return;
                                    // showConfirmDialog gives the same listener to both buttons,
                                    // so cancel arrives here and drops the pending request.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Allow for further processing of requests
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Set sound right away
            switch (type) {
                case 1:
                    setItemAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setItemAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setItemAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // Allow for further processing of requests
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Initiate playlist manager load process.
     *
     * @param millisecondsTolerance maximum age of a saved playlist to load
     */
    private void loadPlaylist(long millisecondsTolerance) {
        // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED when no saved list
        // fits within the tolerance; PlaylistManagerReceiver handles both.
        Intent loadIntent = new Intent(
                "com.VelviFen.Audio273958.PlaylistManager.action.LOAD",
                null, Audio273958.this,
                Audio273958_PlaylistManager.class);
        loadIntent.putExtra("com.VelviFen.PlaylistManager.extra.FILENAME",
                "Audio273958_playlist.json");
        loadIntent.putExtra("com.VelviFen.PlaylistManager.extra.MAX_AGE_MILLISECS",
                millisecondsTolerance);
        startService(loadIntent);
    }

    /**
     * Update the UI with the current time.
     */
    private void setCurrentTimeText(String text) {
        // The view is looked up lazily and cached; without it the text is dropped.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Update UI with the current status.
     */
    private void setTrackTitleText(String text) {
        // statusText is updated even when no title view exists, so it can be saved and restored.
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Plays the current playlist track at the given position.
     *
     * @param index List index to play
     */
    private void playTrackAt(int index) {
        // The local index moves even when nothing can be started below.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // The item is read through the adapter, which must be a PlaylistAdapter. Without an item
        // or a bound service, no playback starts.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null
                ? adapter.getItem(index)
                : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, Audio273958.this, audioService.getClass());
            intent.putExtra("com.VelviFen.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing the cached view makes the next title update look it up again.
            trackTitleView = null;

            // If the service is not bound yet, the same play intent is used to bind, and the
            // controls update once onServiceConnected runs.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection,
                        BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    /**
     * Apply toolbar and label theme color.
     *
     * @param titleColor color that is useful for displaying titles, or -1 to use the theme's
     */
    private void applyThemeColors(int titleColor) {
        // With -1, the toolbar theme's primary color is used when that theme resolves, and
        // otherwise primaryColor keeps its old value. Any other value is used directly.
        if (titleColor == -1) {
            int resolvedToolbarTheme = ThemeUtils.resolveResourceId(
                    this, R.attr.toolbar_theme);
            if (resolvedToolbarTheme != 0) {
                titleColor = ThemeUtils.getPrimaryColor(
                        ThemeUtils.getThemedContext(this, resolvedToolbarTheme));
                primaryColor = titleColor;
            }
        } else {
            primaryColor = titleColor;
        }

        // Indicators default to primaryColor and switch to the theme's secondary color, derived
        // from primaryColor, when the toolbar theme resolves.
        indicatorColor = primaryColor;
        int resolvedToolbarTheme = ThemeUtils.resolveResourceId(
                this, R.attr.toolbar_theme);
        if (resolvedToolbarTheme != 0) {
            indicatorColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.getThemedContext(this, resolvedToolbarTheme), primaryColor);
        }

        // Apply toolbar title color
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryColor,
                    PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor,
                    PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(primaryColor);
        }

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(primaryColor);
        }

        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(primaryColor,
                    PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(primaryColor,
                    PorterDuff.Mode.SRC_IN);
        }

        // Apply indicator color
        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(indicatorColor,
                    PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(indicatorColor,
                    PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(primaryColor);
        }
    }

    /**
     * Handle seek and related controls.
     */
    private void updateControls() {
        // The seek bar is looked up on every call, and without it nothing else is updated.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if (audioService != null && isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(true);

            if (audioService.isPrepared()) {
                // The seek bar maximum is the track duration, so progress and the service position
                // share one unit.
                int duration = audioService.getDuration();
                seekBar.setMax(duration);

                // The title is filled from the service only when no view is cached, or when it
                // shows nothing or the placeholder, so an error message on screen is kept.
                if (trackTitleView == null
                        || statusText == null
                        || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitleText(audioService.getNowPlayingText());
                }

                String text;
                int position = audioService.getPosition();
                // A position of -1 means unknown; it shows as 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    text = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(0);
                    text = "0:00";
                }

                setCurrentTimeText(text);
                duration = audioService.getDuration();
                if (duration != -1) {
                    text = TimeFormatter.format(duration);
                } else {
                    text = "0:00";
                }
                setTotalTimeText(text);

                // Update seekbar
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            // Only drags by the user seek, and only on this list. Progress set by code, as from
            // progressUpdater, is ignored here.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress,
                                              boolean fromUser) {
                    if (fromUser) {
                        if (audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");

            // Reset even if still playing
            setTrackTitleText(getString(R.string.no_track));

            stopBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only when playing is true and the service plays this list; for example, a
        // Playing broadcast about another list still shows the play button.
        boolean actualPlaying = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (actualPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (actualPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Update the UI with the total time.
     */
    private void setTotalTimeText(String text) {
        // Looked up lazily and cached like the other text views.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Updates the seek bar and current time once a second while playing.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            // Reschedules itself every 1000 ms only while the service plays; pausing ends the loop
            // until updateControls starts it again.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        // A -1 position is clamped by the seek bar to its minimum, and the text
                        // shows 0:00.
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Update again only if we are still playing
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as a row no longer in the adapter, are ignored.
        if (position < 0) {
            return;
        }

        // Play track immediately
        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Called when a context menu is about to be shown.
     *
     * @param menu     Menu to modify items
     * @param position View's position clicked to show the context menu
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry uses its action as the group id and the row position as the item id, matching
        // the switch in onContextItemSelected.
        if (playlist == null) {
            return;
        }

        if (!playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);

            // Track information
            menu.add(6, position, 0,
                    R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Allow the setting of a ringtone, alarm, notification
        if (ringtoneAllowed && hasPhoneHardware()) {
            menu.add(1, position, 0,
                    R.string.audio_context_menu_ringtone);
        }

        if (notificationAllowed) {
            menu.add(2, position, 0,
                    R.string.audio_context_menu_notification_sound);
        }

        if (alarmAllowed) {
            menu.add(3, position, 0,
                    R.string.audio_context_menu_alarm_sound);
        }

        if (shareAllowed) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Returns the preferences that hold the playback modes.
     *
     * @return shared preferences
     */
    private SharedPreferences getPrefs() {
        // This file holds only the shuffle and repeat modes. Scroll and track state use
        // getPreferences.
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns the repeat mode to apply.
     *
     * @return repeat mode
     */
    private Playlist.RepeatMode getRepeatMode() {
        // The stored mode is used first. The list's mode, then the service's, then OFF are
        // fallbacks for a null load.
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            // Initiate with a default setting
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
     * Returns the shuffle mode to apply.
     *
     * @return shuffle mode
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // The stored mode is used first. The list's mode, then the service's, then SEQUENTIAL are
        // fallbacks for a null load.
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            // Initiate with a default setting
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

    /**
     * Returns the saved repeat mode to apply.
     *
     * @return repeat mode
     */
    private Playlist.RepeatMode loadRepeatMode() {
        // Missing values default to OFF; a stored name that the enum lacks makes valueOf throw.
        SharedPreferences prefs = getPrefs();
        return prefs != null
                ? Playlist.RepeatMode.valueOf(prefs.getString(
                PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()))
                : null;
    }

    /**
     * Returns the saved shuffle mode to apply.
     *
     * @return shuffle mode
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        // Missing values default to SEQUENTIAL; a stored name that the enum lacks makes valueOf
        // throw.
        SharedPreferences prefs = getPrefs();
        return prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString(
                PREF_PLAYLIST_MODE,
                Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Returns the formatted share text for a track.
     *
     * @param item audio item
     * @return formatted title
     */
    private String formatTrackTitle(AudioItem item) {
        // For example, title "Song", artist "Band" and album "Live" give "Song (Band, Live)", then
        // a space and the URI if shareable, all wrapped in the listening_to string. Without a
        // title, only the URI is used.
        String text = "";

        // Title (artist, album, year), followed by the URL for remote items
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    text = title + " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                } else {
                    text = title;
                }

                if (item.hasShareableUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                // No title; use the URL
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Returns the text corresponding to the given sound type.
     *
     * @param type Either 1, 2, or 4.
     * @return Local text describing the sound type
     */
    private String getSoundTypeLabel(int type) {
        // The type is a RingtoneManager constant: TYPE_RINGTONE is 1, TYPE_NOTIFICATION is 2 and
        // TYPE_ALARM is 4. Any other value throws.
        int resId;
        switch (type) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    /**
     * Saves list position and playlist state, if possible.
     */
    private void saveScrollPosition() {
        if (layoutManager == null) {
            return;
        }
        // -1 means no row is fully visible, for example on an empty list; it is stored as 0.
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1) {
            listIndex = 0;
        }

        // getPreferences is this activity's own file, separate from PREFS_NAME, which holds the
        // modes.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putInt(PREF_LIST_INDEX, listIndex);
                if (playlist != null) {
                    edit.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
                    edit.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                }

                edit.commit();
            }
        }
    }

    /**
     * Returns {@code true} if the current playlist is the one used by the
     * {@link AudioService}; {@code false} otherwise.
     *
     * @return value indicating if the service plays this list
     */
    private boolean isPlayingCurrentPlaylist() {
        // True only with a bound service and a local list that isSamePlaylist matches against the
        // service's list.
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void expandPlaylist() {
        // Expand the list from resources and save it
        Intent introIntent = new Intent("com.VelviFen.Audio273958.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Audio273958_PlaylistManager.class);
        // A list built with the same name, modes and owner, but without addTracks, becomes the
        // manager's current list before the expand intent is sent. The manager expands from the
        // resource ids in the extras and saves afterward.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio273958/playlist_16";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio273958_PlaylistManager.setCurrentPlaylist(expander.build());

        introIntent.putExtra("com.VelviFen.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio273958_track_files);
        introIntent.putExtra("com.VelviFen.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio273958_track_titles);
        introIntent.putExtra(
                "com.VelviFen.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio273958_track_descriptions);
        introIntent.putExtra(
                "com.VelviFen.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio273958_track_types);
        introIntent.putExtra("com.VelviFen.PlaylistManager.extra.FILENAME",
                "Audio273958_playlist.json");
        introIntent.putExtra("com.VelviFen.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(introIntent);

        // The spinner runs until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
        startRefreshAnimation();
    }

    /**
     * Update the list adapter, and start a pending track, if needed.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter with this activity as its context and both listeners;
        // later calls only swap the list.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist,
                    R.layout.audio_list_row_audio273958));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore scroll position
        restoreScrollPosition();

        // Start a requested track, if any
        if (playlist != null && audioService != null) {
            // A requested track starts only if the service is stopped or paused on a different
            // list. The request is consumed either way.
            if (autoPlayTrack >= 0) {
                // A requested track starts only if the service is stopped, or paused on another
                // list. For example, a service paused on this same list keeps its place and the
                // request is dropped.
                boolean differentPlaylist = !playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped()
                        || (audioService.isPaused() && differentPlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (pendingAutoPlay) {
                boolean differentPlaylist = !playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped()
                        || (audioService.isPaused() && differentPlaylist)) {
                    // Start from the beginning
                    playTrackAt(0);
                }
            } else {
                // With no request pending there is nothing to clear.
                return;
            }

            pendingAutoPlay = false;
        }
    }

    /**
     * Returns whether the given URL differs from the last one whose info could not be read.
     *
     * @param url stream url in question
     * @return true if the url is set and not the last bad one
     */
    private boolean hasNewHtml(String url) {
        // A null URL returns false, as does the URL stored as lastBadHtml.
        return url != null && !url.equals(lastBadHtml);
    }

    private void setItemAsSound(int index, int type) {
        // The checks run in order: external storage mounted, a playlist present, a valid item, not
        // a live stream, and phone hardware for ringtones. Each failure shows a toast and stops.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist.isValidIndex(index)) {
            item = playlist.getItem(index);
        }

        if (item == null) {
            Toast.makeText(
                    this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_live_stream,
                            getSoundTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
            return;
        } else if (!hasPhoneHardware() &&
                type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(
                    this,
                    R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Launch the ringtone service
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.VelviFen.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.VelviFen.SetRingtoneService.AUDIO_FOLDER",
                playlist.folder);
        intent.putExtra("com.VelviFen.SetRingtoneService.RINGTONE_TYPE", type);

        startService(intent);
    }

    private void restoreScrollPosition() {
        // Defaults to row 0 when no position has been saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(Audio273958.PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private boolean hasPhoneHardware() {
        // A missing telephony service counts as phone hardware; only PHONE_TYPE_NONE counts as
        // none.
        TelephonyManager tm = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);
        return tm == null
                || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void savePlaylistState() {
        Intent saveIntent = new Intent("com.VelviFen.Audio273958.PlaylistManager.action.SAVE",
                null, this,
                Audio273958_PlaylistManager.class);
        saveIntent.putExtra("com.VelviFen.PlaylistManager.extra.FILENAME",
                "Audio273958_playlist.json");
        // The manager's current list is set before the intent is sent, so the save writes this
        // list.
        Audio273958_PlaylistManager.setCurrentPlaylist(
                playlist);
        startService(saveIntent);
    }

    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener positiveListener,
            DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves both buttons and tells them apart by the which argument; the
        // cancel listener covers back presses.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, positiveListener)
                .setNegativeButton(android.R.string.cancel, positiveListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Returns whether the app may change system settings.
     */
    private boolean canWriteSettings() {
        // Below API 23 (M) there is no WRITE_SETTINGS grant to check, so access counts as given.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? Settings.System.canWrite(this)
                : true;
    }

    /**
     * Request WRITE_SETTINGS permission.
     */
    private void requestWriteSettingsPermission(final int type, final int index) {
        // The request is recorded so that onActivityResult can resume it after the settings screen
        // closes.
        this.pendingRequestType = type;
        this.pendingTrackIndex = index;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dlg,
                                        int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Intent to open the Settings app
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the settings page for the com.VelviFen
                                // package.
                                intent.setData(Uri.parse(
                                        "package:com.VelviFen"));
                                startActivityForResult(intent,
                                        REQUEST_CODE_SETTINGS_PERMISSION);
                                return;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Allow for further processing of requests
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private void startRefreshAnimation() {
        // If the menu item does not exist yet, progressActive records the request for
        // onCreateOptionsMenu.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressActive = false;
        } else {
            progressActive = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        // progressActive is cleared even without a menu item, so a finished refresh does not
        // restart when the menu is built.
        progressActive = false;
    }

    /**
     * Display a short message.
     *
     * @param text text to display
     */
    private void showToast(String text) {
        // Empty or null text shows nothing.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void stopBlinking() {
        // Without a time view, the blinker keeps running.
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Synchronizes the cache item states with the current playlist and playback.
     */
    final class CacheSyncTask extends
            AsyncTask<Object, Boolean, Boolean> {

        /**
         * Must be set before execute; doInBackground reads the playlist and both services through
         * it.
         */
        Audio273958 activity;

        @Override
        protected Boolean doInBackground(Object... params) {
            Playlist pl = activity.playlist;
            boolean changed = false;
            if (pl != null && activity.audioCacheService != null) {
                // Caching and download-all settings are read once per run.
                boolean keepCache = NetworkSettings.isCachingEnabled();
                boolean downloadAll = NetworkSettings.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean playingCurrent = activity.playlist.isSamePlaylist(
                            activity.audioService.getPlaylist());
                    // When the service is on another list, AudioItem.empty() stands in for its
                    // item so the rows of this list are compared against it.
                    AudioItem current = playingCurrent
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    int size = activity.playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String key = item.uri;
                        // latest marks the row whose item matches the service's current item.
                        boolean latest = item.matches(current);

                        // Sync present items
                        if (activity.audioCacheService.containsItem(key)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(key);
                            // Clear the item if its file is missing
                            if (cacheItem.completed) {
                                boolean match = keepCache &&
                                        activity.audioCacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(activity.audioCacheService
                                                .getItemPath(cacheItem.fileName))
                                                .exists();
                                if (!match) {
                                    activity.audioCacheService.setItemCompleted(
                                            key, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state ==
                                    CacheItem.CacheState.DOWNLOADED) {
                                boolean match = keepCache &&
                                        activity.audioCacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(activity.audioCacheService
                                                .getItemPath(cacheItem.fileName))
                                                .exists();
                                if (match) {
                                    activity.audioCacheService.setItemCompleted(key,
                                            true);
                                } else {
                                    activity.audioCacheService.setItemStatus(key,
                                            CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // With download-all on, queued items start downloading, skipping live
                            // streams and items that cannot be downloaded.
                            if (downloadAll &&
                                    state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() &&
                                        !item.type.isLiveStream()) {
                                    activity.audioCacheService.downloadFile(item.uri);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) {
                                // A row still marked playing or streaming is set to STOPPED once
                                // the service is off this list or has moved to another track.
                                if (!playingCurrent || !latest) {
                                    // Either not playing or no longer at current index
                                    activity.audioCacheService.setItemStatus(
                                            key,
                                            CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // Mark the track the service is on
                        if (playingCurrent && latest) {
                            if (activity.audioService.isPlaying()) {
                                activity.audioCacheService.setItemStatus(key,
                                        activity.audioService.isStreaming()
                                                ? CacheItem.CacheState.STREAMING
                                                : CacheItem.CacheState.PLAYING);
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(key,
                                        CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the service, only file presence is synced; continue skips rows where
                    // nothing changed, so changed stays accurate.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String key = item.uri;

                        // Sync present items
                        if (activity.audioCacheService.containsItem(key)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(key);
                            // Clear the item if its file is missing
                            if (cacheItem.completed) {
                                boolean match = keepCache &&
                                        activity.audioCacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(activity.audioCacheService
                                                .getItemPath(cacheItem.fileName))
                                                .exists();
                                if (match) {
                                    continue;
                                }
                                activity.audioCacheService.setItemCompleted(
                                        key, false);
                            } else if (cacheItem.state ==
                                    CacheItem.CacheState.DOWNLOADED) {
                                boolean match = keepCache &&
                                        activity.audioCacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(
                                                activity.audioCacheService.getItemPath(
                                                        cacheItem.fileName)
                                        ).exists();
                                if (match) {
                                    activity.audioCacheService.setItemCompleted(key,
                                            true);
                                } else {
                                    activity.audioCacheService.setItemStatus(key,
                                            CacheItem.CacheState.NONE);
                                }
                            } else {
                                continue;
                            }

                            changed = true;
                        }
                    }
                }
            }

            // The result tells onPostExecute whether any cache state changed.
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The list is redrawn only when this run changed something and was not cancelled.
            if (!isCancelled() && result && activity.recyclerView != null) {
                // Refresh the list only if it has changed
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

/**
 * Download callbacks for stream info: onError records the failing URL for codes -1 and -3, and
 * onStreamInfo hands the data to showTrackInfo.
 */
static final class StreamInfoDownloadListener implements Downloader.Listener
{
	final Audio273958 activity;
	final AudioItem item;
	StreamInfoDownloadListener(Audio273958 audio, AudioItem audioitem)
	{
		activity = audio;
		item = audioitem;
	}

	@Override
	public final void onError(String url, int code)
	{
		// only the urls of these two codes are kept
		if (code == -3 || code == -1)
			{
			// Other codes are dropped, so lastBadHtml keeps the last kept url.
			activity.lastBadHtml = url;
			}
	}

	@Override
	public final void onStreamInfo(StreamInfo info)
	{
		// showTrackInfo posts its dialog work to the UI handler, so this callback may come from
		// any thread.
		activity.showTrackInfo(item, info);
	}
}
}
