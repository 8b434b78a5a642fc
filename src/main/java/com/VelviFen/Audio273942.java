/*
 * Shows one playlist of audio tracks in a RecyclerView with a bar of playback controls, and drives
 * a bound AudioService by sending it start-service intents with play, pause, stop, previous and
 * next actions. The playlist is either built here from resource arrays or loaded and expanded by
 * Audio273942_PlaylistManager, which reports back through local broadcasts that
 * PlaylistManagerReceiver turns into a new playlist field and then hands to the service. The
 * playlist, audioService and audioCacheService fields are shared by the connection callbacks, the
 * receivers and the UI handlers, so most steps first test them for null. onStart binds the service
 * and registers the receivers, and onStop saves the playlist, unbinds and unregisters, so service
 * broadcasts update the screen only while the activity is started. The per-track context menu sets
 * a track as ringtone, notification or alarm sound through a chain: the write-settings screen
 * first, then the storage permission, then SetRingtoneService.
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
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for PlaylistAdapter, so every row tap and row menu ends up in onItemClick,
 * onCreateItemContextMenu or onContextItemSelected below.
 */
public class Audio273942 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    // Private constants
    private static final int SET_RINGTONE_REQUEST_CODE = 1;
    /**
     * Values 1 to 3 serve three roles: they are stored in pendingPermissionRequest, passed as the
     * requestPermissions code, and matched in onRequestPermissionsResult to pick the
     * RingtoneManager sound type.
     */
    private static final int SET_NOTIFICATION_REQUEST_CODE = 2;
    private static final int SET_ALARM_REQUEST_CODE = 3;
    /**
     * These dialog ids share numbers with the request codes above, but they belong to the separate
     * id space of showDialog, onCreateDialog and onPrepareDialog, so the overlap doesn't collide.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GET_TRACK_INFO_DIALOG = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult looks for it to resume a
     * pending ringtone, notification or alarm request.
     */
    private static final int WRITE_SETTINGS_CODE = 50;

    // Private data
    private static boolean firstLaunch = true;
    /**
     * Static, so one checker is shared by every instance of this activity across recreations.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * -1 means not resolved yet; onCreate looks the id up once, and the share actions pass it to
     * AppUtils.getAppName for their fallback message.
     */
    int appNameResId = -1;
    private int toolbarColor;
    /**
     * The pending pair holds the action code and the track position while a permission dialog or
     * settings screen is open; -1 in either means nothing is pending, and every cancel path resets
     * both.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Mirrors the text last put in the track title view; it is saved in the instance state and
     * compared against R.string.no_track to tell a placeholder from a real title.
     */
    private String statusText;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    // Placeholder colors until the toolbar theme colors are applied
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * bindRequested turns true when bindService is called and serviceBound only once
     * onServiceConnected runs; onStop unbinds when either is set, so a bind that never connected
     * is still released.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;
    /**
     * Set and cleared only by cacheConnection; case 13 of the context menu needs audioCacheService
     * itself rather than this flag.
     */
    private boolean cacheBound;
    /**
     * These flags decide which entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them; shareActionEnabled decides whether the toolbar share
     * item is kept.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * A running cache sync task is cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Fetched first thing in onCreate because onStart registers all three receivers with it and
     * onStop unregisters them.
     */
    private LocalBroadcastManager localBroadcastManager;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * True while the track info result dialog is on screen; it survives recreation through the
     * ShowingTrackInfo key and is cleared by the dialog's OK and cancel handlers.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    AudioItem trackInfoItem;
    InfoTask trackInfoTask;
    int trackInfoScrollY;
    /**
     * Holds the URI for which a stream info page was not wanted; isNewTrackInfoHtml compares a
     * live stream's URI against it to skip the download and open an empty info dialog. Volatile
     * because it may be read and written off the UI thread.
     */
    volatile String lastBadHtml;

    private Playlist playlist;
    /**
     * True when the resource arrays describe a playlist that the manager service must expand; it
     * switches on refresh, save and reload handling in onRestart, onStop and the menu.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once both the service and the playlist are ready; refreshAdapter
     * and onServiceConnected each consume it.
     */
    private boolean pendingSelection;
    /**
     * Set when the framework asks for a non-configuration instance, meaning a configuration change
     * is under way, and cleared again in onPause.
     */
    private boolean retainingConfiguration;
    /**
     * Toggled on each blinker tick so the current time alternates between shown and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Records that the refresh progress action should be shown while the menu item doesn't exist
     * yet; onCreateOptionsMenu expands it later, and it is saved across recreation.
     */
    private boolean progressPending;
    /**
     * Keeps the refresh item in the options menu; it is set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    private AdController adController;
    /**
     * -1 until onCreate reads the default display rotation.
     */
    private int rotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means none, and it is reset
     * after its first use so the track starts only once.
     */
    private int autoPlayTrack = -1;
    /**
     * Created during field initialisation, so it posts to the looper of the thread that builds the
     * activity; track info results are posted through it to reach the UI thread.
     */
    private final Handler uiHandler = new Handler();
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Started while the service is paused on this playlist, this makes the current time label
     * flash; stopBlinking halts it and leaves the label visible.
     */
    private Blinker blinker = new Blinker(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                // The flag is read before it is flipped, so successive ticks alternate visible and
                // invisible even though each tick runs the same code.
                if (blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Service connection
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder exposes the service through serviceReference; get() may yield null, which
            // is why each step below tests audioService again.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // The controls are redrawn first so the seek bar, time labels and buttons match the
            // service before the playlists are reconciled.
            updatePlaybackUi();

            // A paused service on this same playlist gets the blinking time display at once rather
            // than after the next state broadcast.
            if (audioService != null && isCurrentPlaylistPlaying())
            {
                AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                if (playbackState == AudioService.PlaybackState.Paused)
                {
                    if (blinker != null)
                    {
                        blinker.start();
                    }
                }
            }

            // If the service already holds a non-empty playlist that isSamePlaylist matches, the
            // activity adopts the service's instance so both share one current index and state;
            // otherwise the service is given the activity's playlist.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        // The retry counter is reset and auto-play turned off whenever the
                        // activity hands over or adopts a playlist, the same pattern used before
                        // every play request below.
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
                    // Service needs a Playlist
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }

                // The launch intent's track wins over a pending selection; both requests are
                // cleared here so neither fires again from refreshAdapter.
                if (autoPlayTrack >= 0)
                {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingSelection = false;
                }
                else if (pendingSelection)
                {
                    playTrackAt(0);
                    pendingSelection = false;
                }
            }

            // The shuffle and repeat indicators are redrawn from the stored preferences now that
            // the service may supply fallback modes.
            Playlist.ShuffleMode mode = getShuffleMode();
            updateShuffleIndicator(mode);

            Playlist.RepeatMode repeatMode = getRepeatMode();
            updateRepeatIndicator(repeatMode);
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; the audioService reference is kept until onDestroy nulls
            // it.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            // Once the cache service connects, it is told to use audio_cache.dat and to queue
            // Audio273942_cache.dat for merging and deletion, in that order.
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            audioCacheService.switchCacheFile("audio_cache.dat");
            audioCacheService.queueMergeAndDelete("Audio273942_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // Losing the cache service also drops the ad controller reference.
            adController = null;
        }
    };

    @Override
    protected boolean isParentReachable()
    {
        // Reachability of the parent screen is delegated to the shared checker with the "material"
        // key.
        return parentChecker.isReachable(this, "material");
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
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent activity class names come from the resource array, not from the manifest.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio273942_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * Runs on the UI thread through seekBar.postDelayed and reposts itself every 1000 ms only
     * while the service reports it is playing, so the loop ends on its own after a pause or stop.
     * A position of -1 means the service has none, and the label then shows 0:00.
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
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        String time = TimeFormatter.format(position);
                        setCurrentTimeText(time);
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    boolean isPlaying = audioService.isPlaying();
                    if (isPlaying)
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must come before anything that registers a receiver, since onStart reads this field.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio273942_activity_title);

        // The stub is replaced by the music_controls layout; with NO_ID as the inflated id the
        // inflated root keeps the id from its own layout. If inflation yields null, the stub is
        // hidden.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null)
        {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View inflatedControls = controlsStub.inflate();
            if (inflatedControls == null)
            {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Play and pause buttons are cached in fields because updatePlayPauseButtons toggles them
        // often; the other buttons only need their listener once.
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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        // The recycler is used without a null test, so the audio_main layout must contain
        // R.id.recycler; many methods below call recyclerView.getAdapter() with the same
        // assumption.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1)
        {
            appNameResId = AppUtils.getAppNameResId(this);
        }

        // trackInfoPending is true when the info dialog was showing or a track info fetch was in
        // flight (a saved GettingTrackInfo item); it decides the playlist max age below.
        boolean trackInfoPending;
        if (savedInstanceState != null)
        {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            // The key LastBad7Html must stay identical to the one written in onSaveInstanceState,
            // or the value is lost on recreation.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
            {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // A restored status text is put straight back into the title view so the bar doesn't
            // flash the default title.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitleText(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            trackInfoPending = false;
        }

        Intent singleTrackIntent = getIntent();
        if (singleTrackIntent != null)
        {
            // The AutoPlayTrack extra is honoured only on a fresh start; after recreation the same
            // intent comes back, and this check keeps the track from restarting.
            autoPlayTrack = savedInstanceState == null ? singleTrackIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            singleTrackIntent.getBooleanExtra("fromNotification", false);
        }

        // Any pending selection from earlier is dropped; only onServiceConnected or refreshAdapter
        // may play after this point.
        pendingSelection = false;

        // When the manager isn't already loading or expanding, the activity chooses between asking
        // it to load a saved expandable playlist and building a static playlist from the resource
        // arrays itself.
        if (!Audio273942_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio273942_track_types, R.array.Audio273942_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;

                long maxAge;
                if (!showingTrackInfo && !trackInfoPending)
                {
                    // One day in milliseconds: 60 × 60 × 24 × 1000 = 86,400,000. While the info
                    // dialog is being restored, 0 is passed instead.
                    maxAge = 60 * 60 * 24 * 1000;
                }
                else
                {
                    maxAge = 0;
                }

                refreshPlaylist(maxAge);
            }
            else
            {
                // The name must equal the one expandPlaylist uses so both paths describe the same
                // playlist; the static case is built here and shown at once through
                // refreshAdapter.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Audio273942/playlist_11";
                Playlist.PlaylistExpander tracks = builder.addTracks(this, R.array.Audio273942_track_files,
                        R.array.Audio273942_track_titles, R.array.Audio273942_track_descriptions,
                        R.array.Audio273942_track_types);
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();
                refreshAdapter();
            }
        }
        else
        {
            // The manager is busy, so the activity waits for its broadcast; on a fresh start the
            // expandable flags are worked out here, while after recreation the saved ones are
            // kept, and a running expansion shows the progress action.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio273942_track_types, R.array.Audio273942_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio273942_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
        {
            rotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the primary colour from the toolbar theme attribute.
        applyThemeColors(-1);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int theme)
    {
        // -1 means no vibrant colour was found; then the control bar keeps its background and only
        // the theme colours are reapplied.
        if (vibrantColor != -1)
        {
            toolbarColor = vibrantColor;

            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null)
            {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        // The theme argument is passed on as the colour, so a theme of -1 again means resolve from
        // the toolbar theme.
        applyThemeColors(theme);
    }

    /**
     * Works out primaryColor (from the argument, or from the toolbar theme when the argument is
     * -1) and secondaryColor (derived from primary through the theme, otherwise equal to it), then
     * tints the transport buttons and time and title texts with primary and the shuffle and repeat
     * indicators with secondary.
     */
    private void applyThemeColors(int color)
    {
        if (color == -1)
        {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            // If the toolbar_theme attribute resolves to 0, primaryColor keeps its current value,
            // which on the first call is the initial field value.
            if (theme != 0)
            {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
            }
        }
        else
        {
            primaryColor = color;
        }

        secondaryColor = primaryColor;
        // secondaryColor starts as a copy of primary, so without a toolbar theme both indicators
        // get the same tint as the buttons.
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0)
        {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), primaryColor);
        }

        ImageView img = (ImageView) findViewById(R.id.play);
        if (img != null)
        {
            img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView) findViewById(R.id.pause);
        if (img != null)
        {
            img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView txt = (TextView) findViewById(R.id.track_title);
        if (txt != null)
        {
            txt.setTextColor(primaryColor);
        }

        txt = (TextView) findViewById(R.id.time_current);
        if (txt != null)
        {
            txt.setTextColor(primaryColor);
        }

        img = (ImageView) findViewById(R.id.prev);
        if (img != null)
        {
            img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView) findViewById(R.id.next);
        if (img != null)
        {
            img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView) findViewById(R.id.indicator_shuffle);
        if (img != null)
        {
            img.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView) findViewById(R.id.indicator_repeat);
        if (img != null)
        {
            img.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        txt = (TextView) findViewById(R.id.time_total);
        if (txt != null)
        {
            txt.setTextColor(primaryColor);
        }
    }

    /**
     * The empty body doesn't call super, so none of the base class's leave-hint handling runs for
     * this screen.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Sends a LOAD request to the playlist manager with the JSON file name and the maximum age in
     * milliseconds; the outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * to PlaylistManagerReceiver.
     */
    private void refreshPlaylist(long maxAge)
    {
        Intent playlistManagerIntent = new Intent("com.VelviFen.Audio273942.PlaylistManager.action.LOAD", null, this, Audio273942_PlaylistManager.class);
        playlistManagerIntent.putExtra("com.VelviFen.PlaylistManager.extra.FILENAME", "Audio273942_playlist.json");
        playlistManagerIntent.putExtra("com.VelviFen.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(playlistManagerIntent);
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist, restores the
     * saved scroll position, then consumes autoPlayTrack or pendingSelection, but starts playback
     * only if the service is stopped, or paused on a different playlist, so a playlist that is
     * already playing isn't restarted.
     */
    private void refreshAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio273942);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if (playlist != null)
        {
            if (audioService != null)
            {
                if (autoPlayTrack >= 0)
                {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                    if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist))
                    {
                        playTrackAt(autoPlayTrack);
                    }
                    // Cleared even when nothing was started, so a later refresh can't replay the
                    // launch track.
                    autoPlayTrack = -1;
                }
                else if (pendingSelection)
                {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                    if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist))
                    {
                        playTrackAt(0);
                    }
                }
                // Reached only when the service exists; without a service the pending selection
                // waits for onServiceConnected.
                pendingSelection = false;
            }
        }
    }

    /**
     * Looks the seek bar up again on each call because onStop nulls the field, then shows either
     * the live state of the service's track or a reset bar when the service isn't on this
     * playlist.
     */
    private void updatePlaybackUi()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // isCurrentPlaylistPlaying only checks that the service holds this playlist, so a
            // paused or preparing track also enables the bar.
            if (audioService != null && isCurrentPlaylistPlaying())
            {
                seekBar.setEnabled(true);

                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The title is taken from the service only when no title view is cached, no
                    // status is recorded, or the status is the no-track placeholder, so an error
                    // message already shown isn't overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        String currentTitle = audioService.getNowPlayingText();
                        setTrackTitleText(currentTitle);
                    }

                    int currentPos = audioService.getPosition();
                    if (currentPos != -1)
                    {
                        seekBar.setProgress(currentPos);

                        String progressText = TimeFormatter.format(currentPos);
                        setCurrentTimeText(progressText);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int max = audioService.getDuration();
                    String maxText;
                    // A duration of -1 from the service is shown as 0:00 rather than formatted.
                    if (max != -1)
                    {
                        maxText = TimeFormatter.format(max);
                    }
                    else
                    {
                        maxText = "0:00";
                    }
                    setTotalTimeText(maxText);

                    boolean isPlaying = audioService.isPlaying();
                    if (isPlaying)
                    {
                        // Starts the once-per-second progressUpdater loop while the track plays.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // A drag seeks the service only when it holds this playlist, but the time label
                // follows the thumb either way; programmatic setProgress calls pass fromUser false
                // and are ignored here.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isCurrentPlaylistPlaying())
                            {
                                audioService.seekTo(progress);
                            }
                            String progressText = TimeFormatter.format(progress);
                            setCurrentTimeText(progressText);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // The service isn't on this playlist: the bar is disabled and reset, the title
                // falls back to the no-track text, and the rows are redrawn so no row stays marked
                // as playing.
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
     * Exactly one of play and pause is visible; pause shows only when the caller says playback is
     * on and the service holds this playlist, so a service playing another playlist leaves play
     * visible here.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean playlistPlaying = isPlaying && isCurrentPlaylistPlaying();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (playlistPlaying)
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
            if (playlistPlaying)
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
     * Writes the keys that onCreate reads back; the dialog's scroll offset is captured only while
     * the info dialog is visible and its view has a scroll view.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        if (trackInfoItem != null)
        {
            // Kept only while a track info fetch is in flight, so onCreate can treat the fetch as
            // pending after recreation.
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Read on every start so a preference change made on another screen takes effect when
        // returning here.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding once per start cycle; BIND_AUTO_CREATE creates the service if needed, and the
        // START action and player type 0 travel in the binding intent.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            Intent startIntent = new Intent("com.VelviFen.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.VelviFen.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null, and onStop
        // unregisters and nulls all three, so repeated onStart calls never register twice.
        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.VelviFen.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.VelviFen.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.VelviFen.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.VelviFen.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.VelviFen.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.VelviFen.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.VelviFen.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.VelviFen.Audio273942.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.VelviFen.Audio273942.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.VelviFen.Audio273942.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.VelviFen.Audio273942.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.VelviFen.Audio273942.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // The controls are redrawn from whatever service state is already known;
        // onServiceConnected redraws them again once binding completes.
        updatePlaybackUi();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only an expandable playlist is reconciled after a restart: an EXPANDED status triggers a
        // fresh expansion, and SAVED reloads the file with a one-day maximum age of 86,400,000 ms.
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Audio273942_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                refreshPlaylist(1000 * 60 * 60 * 24);
            }
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // The list position is stored at every pause so refreshAdapter can scroll back to it after
        // recreation or reload.
        saveScrollPosition();
        retainingConfiguration = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Flags that a configuration change is retaining state; onPause clears it again.
        retainingConfiguration = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // The playlist is saved on stop unless the manager is already saving or expanding, which
        // would otherwise overlap two writes of the same file.
        if (playlistExpandable)
        {
            if (!Audio273942_PlaylistManager.isSavingOrExpanding(Audio273942.this))
            {
                savePlaylist();
            }
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // unbindService is called only when a bind was requested or completed, pairing every
        // bindService from onStart or playTrackAt with one unbind.
        if (serviceBound || bindRequested)
        {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping the cached views makes the next updatePlaybackUi look them up again; a null
        // title view also lets it refresh the title from the service.
        trackTitleView = null;
        seekBar = null;

        // The progress action is collapsed and the blinker stopped so nothing keeps animating
        // while the activity is hidden.
        hideRefreshAction();
        stopBlinking();
    }

    @Override
    public void onDestroy()
    {
        // A running track info task is cancelled so it can't post results to a destroyed activity.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        // The service reference is dropped here, not in onServiceDisconnected, so it stays usable
        // until destruction.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is enabled, the share item is shown as an action with its icon; otherwise
        // it is removed from the menu.
        if (shareActionEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is remembered so showRefreshAction can expand it; a progress request
        // recorded before the menu existed is carried out now.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending)
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the sub-menu entry that matches the current mode each time the menu opens, so the
        // menu follows changes made with the indicator buttons.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Any mode other than SEQUENTIAL marks the "on" entry.
                int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                MenuItem modeItem = subMenu.findItem(id);
                if (modeItem != null)
                {
                    modeItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id;

                // ONE_TRACK and ALL_TRACKS have their own entries; any other mode checks the "off"
                // entry.
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }

                MenuItem modeItem = subMenu.findItem(id);
                if (modeItem != null)
                {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        // pass marks the item as handled here; the shuffle cases leave it false, so after changing
        // the mode the item is still passed on to the base class.
        boolean pass = false;

        switch (menuItem.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                pass = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                pass = true;
                break;
            case R.id.repeat_mode_off:
                // Repeat changes from the menu need a playlist; without one the item is left for
                // the base class.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    pass = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    pass = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    pass = true;
                }
                break;
            // The share text comes from the service when it has a prepared track: its now-playing
            // text, if it isn't the no-track placeholder, followed by the item's URI when
            // shareable. Otherwise it is built from the playlist's current item, and if still
            // empty it mentions the app name.
            case R.id.share:
                String msg = "";
                if (audioService != null && audioService.isPrepared())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track)))
                    {
                        msg = getString(R.string.listening_to, title);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.hasShareableUri())
                    {
                        if (msg.length() > 0)
                        {
                            msg += " ";
                        }
                        msg += item.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    msg = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (msg.length() == 0)
                {
                    msg = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(intent);
                pass = true;
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    // Stop is sent to the service as a start-service intent carrying its stop
                    // action, like every other transport command.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                pass = true;
                break;
        }

        if (pass || super.onOptionsItemSelected(menuItem))
        {
            return true;
        }

        return false;
    }

    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }

        switch (view.getId())
        {
            case R.id.play:
                if (audioService != null)
                {
                    // Play always hands the current playlist to the service first, then starts at
                    // the playlist's current index, or at 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.VelviFen.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.VelviFen.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.prev:
                // When the service holds this playlist, previous and next go to the service;
                // otherwise only the local cursor moves and the rows are redrawn so the
                // highlighted row follows.
                if (isCurrentPlaylistPlaying())
                {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
            case R.id.next:
                if (isCurrentPlaylistPlaying())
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
                break;
            case R.id.indicator_shuffle:
                // Two-state toggle; the message passed along is shown as a toast by
                // setShuffleMode.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Each tap moves one step round the cycle OFF, ONE_TRACK, ALL_TRACKS, back to OFF.
                switch (repeatMode)
                {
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
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        // Context entries carry the track position as their item id and the action as their group
        // id, as set up in onCreateItemContextMenu.
        int position = menuItem.getItemId();

        if (position == RecyclerView.NO_POSITION)
        {
            return super.onContextItemSelected(menuItem);
        }

        int groupId = menuItem.getGroupId();

        // onCreateItemContextMenu adds groups 6, 1, 2, 3 and 4; groups 11 to 19 act on the cache
        // and on playback for the chosen position.
        switch (groupId)
        {
            case 6:
                // Track info
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(position);
                    if (item != null)
                    {
                        trackInfoItem = item;
                        showDialog(GET_TRACK_INFO_DIALOG);
                    }
                }
                break;
            case 1:
                if (ringtoneEnabled)
                {
                    // Setting a system sound needs the write-settings permission first; only when
                    // it is already granted does the flow go on to the storage permission and the
                    // actual set.
                    if (!canWriteSettings())
                    {
                        requestWriteSettingsPermission(SET_RINGTONE_REQUEST_CODE, position);
                    }
                    else
                    {
                        requestStoragePermissionAndSet(SET_RINGTONE_REQUEST_CODE, position);
                    }
                }
                break;
            case 2:
                if (notificationEnabled)
                {
                    if (!canWriteSettings())
                    {
                        requestWriteSettingsPermission(SET_NOTIFICATION_REQUEST_CODE, position);
                    }
                    else
                    {
                        requestStoragePermissionAndSet(SET_NOTIFICATION_REQUEST_CODE, position);
                    }
                }
                break;
            case 3:
                if (alarmEnabled)
                {
                    if (!canWriteSettings())
                    {
                        requestWriteSettingsPermission(SET_ALARM_REQUEST_CODE, position);
                    }
                    else
                    {
                        requestStoragePermissionAndSet(SET_ALARM_REQUEST_CODE, position);
                    }
                }
                break;
            case 4:
                if (shareEnabled)
                {
                    // Shares the chosen row rather than the playing track; buildNowPlayingText
                    // supplies the text, with the app-name message as fallback.
                    Intent intent = null;

                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(position);
                        if (item != null)
                        {
                            String msg = buildNowPlayingText(item);
                            if (msg.length() == 0)
                            {
                                msg = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, msg);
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
            case 11:
                // Download into the cache, then play
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream())
                    {
                        // A fresh request code for each PendingIntent keeps it from being matched
                        // to an earlier PendingIntent with the same code and an equal intent,
                        // since extras don't count when they are compared.
                        int requestCode = RequestCodes.next();

                        // The local copy shadows the field for the rest of this case.
                        Playlist playlist = this.playlist;

                        int trackIndex = position;

                        String title = item.title;
                        Intent intent = new Intent("com.VelviFen.audio.action.PLAY", null, this, AudioService.class);

                        intent.putExtra("com.VelviFen.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.VelviFen.extra.PLAYER_TYPE", 0);
                        if (playlist != null)
                        {
                            intent.putExtra("com.VelviFen.extra.PLAYLIST_ID", playlist.id);
                        }
                        intent.putExtra("com.VelviFen.extra.PLAYLIST_MANAGER_PREFIX", Audio273942_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            intent.putExtra("com.VelviFen.extra.TITLE", title);
                        }

                        // A second PendingIntent, able to reload the playlist file, travels with
                        // the play intent and gets its own fresh request code.
                        Intent pendingIntent = Audio273942_PlaylistManager.createLoadIntent(this, "Audio273942_playlist.json");
                        intent.putExtra("com.VelviFen.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), pendingIntent, 0));

                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (autoPlayIntent != null)
                        {
                            // A bound cache service gets the request directly; otherwise the same
                            // download is started through an intent carrying the URI, the
                            // auto-play flag and the PendingIntent.
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(item.uri, false, true, autoPlayIntent);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.VelviFen.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.VelviFen.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.VelviFen.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.VelviFen.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(downloadIntent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // Download into the cache
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream())
                    {
                        // Without a bound cache service the download is requested by intent with
                        // auto-play off; with one, downloadFile is called directly.
                        if (audioCacheService == null)
                        {
                            Intent intent = new Intent("com.VelviFen.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.VelviFen.extra.FROM_URI", item.uri);
                            intent.putExtra("com.VelviFen.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        else
                        {
                            audioCacheService.downloadFile(item.uri);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; without it the entry does nothing.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem item = playlist.getItem(position);
                    if (item != null)
                    {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            case 14:
            case 15:
                // Groups 14 and 15 both just play the chosen track.
                playTrackAt(position);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                if (audioService != null && playlist != null)
                {
                    // Pause and stop act only when the chosen row is the current track of the
                    // playlist the service holds; for any other row they do nothing.
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrentTrack =
                            isCurrentPlaylist && playlist.isCurrentIndex(position);

                    if (isCurrentPlaylist && isCurrentTrack)
                    {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null)
                {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrentTrack =
                            isCurrentPlaylist && playlist.isCurrentIndex(position);

                    if (isCurrentPlaylist && isCurrentTrack)
                    {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 18:
                // Rewind to the start of the track
                if (audioService != null && playlist != null)
                {
                    boolean iscurrent = false;

                    // Only the service's current track is seeked to 0; in both branches a bound
                    // cache service records size 0 for the item's key, and the rows are redrawn
                    // only when something changed.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null)
                        {
                            audioCacheService.setItemSize(playlist.getItemKey(position), 0);
                        }
                        iscurrent = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setItemSize(playlist.getItemKey(position), 0);
                        iscurrent = true;
                    }

                    if (iscurrent)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            case 19:
                // Remove from the cache
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(position);
                    if (item != null)
                    {
                        // Deletion goes by intent when the cache service isn't bound, otherwise
                        // straight to deleteFile.
                        if (audioCacheService == null)
                        {
                            Intent intent = new Intent("com.VelviFen.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.VelviFen.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                        else
                        {
                            audioCacheService.deleteFile(item.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int position)
    {
        // Long presses on rows outside the playlist produce no menu at all.
        if (playlist == null || !playlist.isValidIndex(position))
        {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null)
        {
            contextMenu.setHeaderTitle(item.title);
            // Every entry uses its group id as the action and the track position as its item id,
            // which is how onContextItemSelected recovers both.
            contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry is offered only on devices with a telephony radio; setMediaAsSound
        // checks this again before setting.
        if (ringtoneEnabled && hasPhoneService())
        {
            contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled)
        {
            contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled)
        {
            contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled)
        {
            contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0)
        {
            return;
        }

        playTrackAt(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the playlist cursor, checks that the adapter has an item at the index, and only then
     * asks the service to play it; without an adapter item, or without a service, nothing is
     * played beyond the cursor move.
     */
    private void playTrackAt(int trackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }

        // recyclerView must already exist, since it is used without a null test.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item == null)
        {
            return;
        }

        if (audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.VelviFen.extra.TRACK_INDEX", trackIndex);

            startService(intent);

            // Clearing the cached title view lets updatePlaybackUi replace the title with the new
            // track's text.
            trackTitleView = null;

            // When the service isn't bound yet, the play intent also serves as the binding intent;
            // otherwise the controls are refreshed at once.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updatePlaybackUi();
            }
        }
    }

    private static String getAnalyticsEventName()
    {
        // Always yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Registers an empty playlist builder with the manager and sends an EXPAND request naming the
     * four resource arrays and the file to save to afterwards; the progress action shows until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.VelviFen.Audio273942.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio273942_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Audio273942/playlist_11";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        // The playlist shell is handed to the manager through its static setter before the intent
        // is sent, so it is in place when the service handles the request.
        Audio273942_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.VelviFen.PlaylistManager.extra.FILES_RES_ID", R.array.Audio273942_track_files);
        intent.putExtra("com.VelviFen.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio273942_track_titles);
        intent.putExtra("com.VelviFen.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio273942_track_descriptions);
        intent.putExtra("com.VelviFen.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio273942_track_types);
        intent.putExtra("com.VelviFen.PlaylistManager.extra.FILENAME", "Audio273942_playlist.json");
        intent.putExtra("com.VelviFen.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshAction();
    }

    /**
     * Publishes the current playlist to the manager through the static setter and only then starts
     * the SAVE request, so the service saves this playlist.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.VelviFen.Audio273942.PlaylistManager.action.SAVE", null, this,
                Audio273942_PlaylistManager.class);
        intent.putExtra("com.VelviFen.PlaylistManager.extra.FILENAME", "Audio273942_playlist.json");

        Audio273942_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    private void stopBlinking()
    {
        // Without a found current-time view the blinker is left running; once the view exists, it
        // is stopped and the label left visible.
        if (blinker == null)
        {
            return;
        }

        if (currentTimeView != null)
        {
            blinker.stop();

            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stores the pending action and track, then asks for confirmation; OK opens the system screen
     * for changing write settings for this package, whose result arrives in onActivityResult, and
     * any other button or a cancel clears the pending pair.
     */
    private void requestWriteSettingsPermission(int requestCode, final int trackIndex)
    {
        pendingPermissionRequest = requestCode;
        pendingPermissionTrack = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI is built from a literal, so it must match the
                                // app's real package name for the settings screen to open on this
                                // app.
                                intent.setData(Uri.parse("package:" + "com.VelviFen"));
                                startActivityForResult(intent, WRITE_SETTINGS_CODE);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                    }
                }
        );
    }

    /**
     * Records the pending action and track, and applies the sound at once when storage permission
     * is already granted; otherwise it shows a rationale dialog before requesting, or requests
     * directly, and onRequestPermissionsResult finishes the job.
     */
    private void requestStoragePermissionAndSet(int requestCode, final int trackIndex)
    {
        pendingPermissionRequest = requestCode;
        pendingPermissionTrack = trackIndex;

        int hasWritePermission = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasWritePermission == PackageManager.PERMISSION_GRANTED)
        {
            // Request codes outside 1 to 3 fall through without setting anything; the pending pair
            // is still cleared.
            switch (requestCode)
            {
                case SET_RINGTONE_REQUEST_CODE:
                    setMediaAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case SET_NOTIFICATION_REQUEST_CODE:
                    setMediaAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case SET_ALARM_REQUEST_CODE:
                    setMediaAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
            return;
        }

        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
        {
            showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio273942.this,
                                            new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingPermissionRequest);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingPermissionRequest = -1;
                                    pendingPermissionTrack = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingPermissionRequest = -1;
                            pendingPermissionTrack = -1;
                        }
                    }
            );
        }
        else
        {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
        }
    }

    /**
     * The same listener serves both buttons, so it must tell them apart by the which argument, as
     * both callers do.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }

    /**
     * SEQUENTIAL shows the plain icon with the secondary tint and SHUFFLE keeps the current icon
     * with the primary tint, so the active state stands out.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null)
        {
            int color;
            switch (mode)
            {
                case SEQUENTIAL:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            btn.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the local playlist and reshuffles it, sets the mode on the service's
     * playlist too, redraws the indicator, stores the mode and shows the message.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg)
    {
        Playlist servicePlaylist = null;

        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }

        // The service playlist is shuffled separately only when hasSameOrder says it doesn't match
        // the local order; when the service holds the very instance adopted in onServiceConnected,
        // the local shuffle above has already reordered it.
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                boolean isCurrentPlaylist = false;
                if (playlist != null)
                {
                    isCurrentPlaylist = servicePlaylist.hasSameOrder(playlist);
                }
                if (!isCurrentPlaylist)
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                String name = mode.name();
                // Saved under PLAYLIST_MODE with commit, which writes before returning;
                // loadShufflePreference reads the same key.
                editor.putString("PLAYLIST_MODE", name);
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0)
        {
            showToast(msg);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        // OFF uses the plain icon with the secondary tint, ONE_TRACK the repeat-one icon with
        // primary, ALL_TRACKS the plain icon with primary; the colour filter at the end of the
        // switch is what stays on the button.
        ImageView btn = (ImageView) findViewById(R.id.indicator_repeat);
        if (btn != null)
        {
            int color;
            switch (mode)
            {
                case OFF:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    btn.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    btn.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            btn.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String msg)
    {
        // The service is updated before the local playlist, so a repeat change takes effect even
        // when the service holds a different playlist instance.
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                String name = mode.name();
                // Saved under REPEAT_MODE with commit; loadRepeatPreference reads it back.
                editor.putString("REPEAT_MODE", name);
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0)
        {
            showToast(msg);
        }
    }

    private boolean isCurrentPlaylistPlaying()
    {
        // True whenever the service holds a playlist that isSamePlaylist matches, whatever the
        // playback state; every UI update that should only follow this playlist depends on it.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private String buildNowPlayingText(AudioItem item)
    {
        // Builds "title (artist, album, year)" leaving out empty parts, adds the URI when it is
        // shareable, falls back to the URI when the title is empty, and wraps the result in the
        // listening_to string. Example: title Song, artist A, no album, year 1999, URI not
        // shareable gives "Song (A, 1999)" inside that string.
        String nowPlayingText = "";

        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear)
                {
                    title += " (";
                    if (hasArtist)
                    {
                        title += artist;
                        if (hasAlbum)
                        {
                            title += ", " + album;
                        }
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        title += album;
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        title += year;
                    }
                    title += ")";
                }
                if (item.hasShareableUri())
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }
                    title += item.uri;
                }
                nowPlayingText = title;
            }
            else
            {
                String path = item.uri;
                if (path != null && path.length() > 0)
                {
                    nowPlayingText = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    // Shows or hides one metadata section; returns true when its text view was filled in
    private boolean updateMetadata(View view, int headingId, int lineId, int textId, String s)
    {
        // The section is shown only for non-empty text; the method returns true only when the text
        // view exists and was filled, so a missing view reports false even for non-empty text.
        View heading = view.findViewById(headingId);
        View line = view.findViewById(lineId);
        TextView tv = (TextView) view.findViewById(textId);
        if (s != null && s.length() > 0)
        {
            if (heading != null)
            {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null)
            {
                line.setVisibility(View.VISIBLE);
            }
            if (tv != null)
            {
                tv.setText(s);
                tv.setVisibility(View.VISIBLE);
                return true;
            }
        }
        else
        {
            if (heading != null)
            {
                heading.setVisibility(View.GONE);
            }
            if (line != null)
            {
                line.setVisibility(View.GONE);
            }
            if (tv != null)
            {
                tv.setVisibility(View.GONE);
            }
        }
        return false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Runs each time a managed dialog is shown, not only when it is created, so the info view
        // is refilled from the trackInfo fields and a new fetch starts on every
        // showDialog(GET_TRACK_INFO_DIALOG).
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case TRACK_INFO_DIALOG:
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null)
                    {
                        // A missing or empty title shows the track_has_no_title text instead.
                        String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                                getString(R.string.track_has_no_title);
                        titleView.setText(title);
                    }

                    updateMetadata(trackInfoView, R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
                    updateMetadata(trackInfoView, R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
                    updateMetadata(trackInfoView, R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
                    updateMetadata(trackInfoView, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
                    // Only a visible description restores the saved scroll offset; the scroll is
                    // posted so it runs after the dialog's layout pass.
                    if (updateMetadata(trackInfoView, R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription))
                    {
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                break;
            // Live streams are queried through their URI unless that URI is the one recorded in
            // lastBadHtml. In that case the dialog opens straight away with StreamInfo.empty().
            // Other items are read from an asset or a file.
            case GET_TRACK_INFO_DIALOG:
                AudioItem item = trackInfoItem;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        String url = item.uri;
                        // A live stream's URI is downloaded for stream info only if it isn't the
                        // URI recorded in lastBadHtml; the Downloader reports back through
                        // TrackLoadListener.
                        if (isNewTrackInfoHtml(url))
                        {
                            trackInfoItem = item;
                            TrackLoadListener listener = new TrackLoadListener(this, item);
                            Downloader downloader = new Downloader(listener);
                            trackInfoTask = downloader;
                            downloader.execute(new String[] {url});
                        }
                        else
                        {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    }
                    else
                    {
                        trackInfoItem = item;
                        // Non-stream items are read by an asset task or a file task, both
                        // reporting to the same dialog listener, which shows the result through
                        // the activity.
                        TrackInfoListener listener = new TrackInfoDialogListener(this, item);
                        if (item.isAsset())
                        {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                            trackInfoTask = assetInfoTask;
                            try
                            {
                                String filename = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                String fullpath;
                                // Assets sit under the playlist's folder when it has one: folder
                                // audio and file a.mp3 give audio/a.mp3; otherwise the bare file
                                // name is opened.
                                if (folder != null && !"".equals(folder))
                                {
                                    fullpath = folder + "/" + filename;
                                }
                                else
                                {
                                    fullpath = filename;
                                }
                                assetInfoTask.execute(new AssetFileDescriptor[] {getAssets().openFd(fullpath)});
                            }
                            catch (IOException e)
                            {
                                // When the asset can't be opened, the fetch state is cleared and a
                                // runnable is posted that shows the dialog with only the title and
                                // description.
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (uiHandler != null)
                                {
                                    uiHandler.post(new ShowTrackInfoTask(this, item));
                                }
                            }
                        }
                        else
                        {
                            FileInfoTask fileInfoTask = new FileInfoTask(listener);
                            trackInfoTask = fileInfoTask;
                            fileInfoTask.execute(new String[] {item.uri});
                        }
                    }
                }
                else if (uiHandler != null)
                {
                    // No item to look up means the progress dialog is removed and an error toast
                    // shown, posted to the UI handler.
                    uiHandler.post(new TrackInfoErrorTask(this));
                }
                break;
        }
    }

    private boolean isNewTrackInfoHtml(String html)
    {
        // False for null and for the URI currently held in lastBadHtml, true for any other URI.
        return html != null && !html.equals(lastBadHtml);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Managed dialogs are created once per id and reused until removeDialog, so trackInfoView
        // is inflated only here and is read later by onPrepareDialog and onSaveInstanceState.
        Dialog dialog;

        switch (id)
        {
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Both OK and cancel clear showingTrackInfo so the dialog isn't
                                // reopened after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case GET_TRACK_INFO_DIALOG:
                dialog = new ProgressDialog(this);

                ProgressDialog progress = (ProgressDialog) dialog;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog stops the running fetch and removes the
                        // dialog, so the next request builds a fresh one; with no task running,
                        // cancel leaves the fields as they are.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(GET_TRACK_INFO_DIALOG);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    private boolean canWriteSettings()
    {
        // Before Android M, write-settings access is granted at install, so the check always
        // passes there.
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (!Settings.System.canWrite(Audio273942.this))
            {
                canWrite = false;
            }
        }
        return canWrite;
    }

    private boolean hasPhoneService()
    {
        // Defaults to true, so a device without a TelephonyManager is treated as having phone
        // service; only PHONE_TYPE_NONE turns it off.
        boolean has = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null)
        {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            {
                has = false;
            }
        }
        return has;
    }

    private static boolean isExternalStorageMounted()
    {
        boolean mounted = false;

        // Only the MEDIA_MOUNTED state counts; a read-only mount returns false.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            mounted = true;
        }

        return mounted;
    }

    private String getMediaTypeName(int type)
    {
        int msgId = 0;
        // Maps the three RingtoneManager types to their display strings; any other type throws
        // IllegalArgumentException.
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                msgId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                msgId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                msgId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(msgId);
    }

    /**
     * Checks in turn that external storage is mounted, that a playlist exists, that the index is
     * valid, that the track isn't a live stream and, for ringtones, that the device has phone
     * service, showing a toast for whichever check fails; only then is SetRingtoneService started.
     */
    private void setMediaAsSound(int trackIndex, int mediaType)
    {
        if (!isExternalStorageMounted())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getMediaTypeName(mediaType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null)
        {
            AudioItem item = null;
            if (playlist.isValidIndex(trackIndex))
            {
                item = playlist.getItem(trackIndex);
            }
            if (item != null)
            {
                boolean canSetMedia = false;

                if (item.type.isLiveStream())
                {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getMediaTypeName(mediaType)), Toast.LENGTH_LONG).show();
                }
                else
                {
                    if (!hasPhoneService() && (mediaType == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        canSetMedia = true;
                    }
                    if (canSetMedia)
                    {
                        // The local is an intent for SetRingtoneService despite its name, and it
                        // hides the audioService field in this block; the playlist folder is sent
                        // so the service can find asset-based tracks.
                        Intent audioService = new Intent(this, SetRingtoneService.class);
                        audioService.putExtra("com.VelviFen.SetRingtoneService.AUDIO_ITEM", item);
                        audioService.putExtra("com.VelviFen.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        audioService.putExtra("com.VelviFen.SetRingtoneService.RINGTONE_TYPE", mediaType);
                        startService(audioService);
                    }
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

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case WRITE_SETTINGS_CODE:
                // Back from the write-settings screen, the pending action goes on to the storage
                // step only if access was granted and both pending values are set; a refusal
                // clears them.
                if (canWriteSettings())
                {
                    if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1)
                    {
                        requestStoragePermissionAndSet(pendingPermissionRequest, pendingPermissionTrack);
                    }
                }
                else
                {
                    pendingPermissionRequest = -1;
                    pendingPermissionTrack = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case SET_RINGTONE_REQUEST_CODE:
                // The track comes from pendingPermissionTrack, which
                // requestStoragePermissionAndSet stored before asking.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setMediaAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case SET_NOTIFICATION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setMediaAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case SET_ALARM_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setMediaAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending pair is cleared after every result, granted or not, including codes handed
        // to the base class.
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    private void restoreScrollPosition()
    {
        // Uses the activity's own getPreferences file, not the shared file from getPrefs; the
        // position defaults to 0, the top of the list.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int pos = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(pos);
            }
        }
    }

    private void saveScrollPosition()
    {
        if (layoutManager != null)
        {
            // NO_POSITION, returned when no row is fully visible, is stored as 0.
            int firstVis = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVis == RecyclerView.NO_POSITION)
            {
                firstVis = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVis);
                    // Along with the scroll index, the playlist's playback state name and current
                    // track index are stored in the same file.
                    if (playlist != null)
                    {
                        String playerState = playlist.playbackState.name();
                        editor.putString("playerState", playerState);
                        int currentTrack = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentTrack);
                    }
                    editor.commit();
                }
            }
        }
    }

    private Playlist.RepeatMode loadRepeatPreference()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // valueOf throws for a stored name that isn't a RepeatMode constant; null is returned
            // only when the preferences object is null.
            mode = Playlist.RepeatMode.valueOf(name);
        }
        return mode;
    }

    private Playlist.ShuffleMode loadShufflePreference()
    {
        Playlist.ShuffleMode shuffle = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            // The default is SEQUENTIAL; as with repeat, valueOf throws on an unknown stored name.
            shuffle = Playlist.ShuffleMode.valueOf(name);
        }
        return shuffle;
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        // The stored preference wins; the playlist's mode, then the service's, then OFF are used
        // only when no preference could be read.
        Playlist.RepeatMode mode = loadRepeatPreference();
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else
            {
                if (audioService != null)
                {
                    mode = audioService.getRepeatMode();
                }
                else
                {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        // Same order as getRepeatMode: stored preference, then playlist, then service, then
        // SEQUENTIAL.
        Playlist.ShuffleMode shuffle = loadShufflePreference();
        if (shuffle == null)
        {
            if (playlist != null)
            {
                shuffle = playlist.shuffleMode;
            }
            else
            {
                if (audioService != null)
                {
                    shuffle = audioService.getShuffleMode();
                }
                else
                {
                    shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffle;
    }

    private SharedPreferences getPrefs()
    {
        // One private file holds the shuffle and repeat preferences that setShuffleMode and
        // setRepeatMode write.
        return getSharedPreferences("com.VelviFen.AudioActivity", Context.MODE_PRIVATE);
    }

    private void showToast(String msg)
    {
        if (msg != null && msg.length() > 0)
        {
            // One Toast is created lazily and reused, so rapid indicator taps replace its text
            // instead of queueing a toast for each tap.
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private void showRefreshAction()
    {
        // The flag stays true when the menu item doesn't exist yet, so onCreateOptionsMenu expands
        // it later; it is cleared once the item is expanded.
        progressPending = true;
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        }
    }

    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Cleared even without a menu item so a later menu creation won't show the progress
        // action.
        progressPending = false;
    }

    private void setCurrentTimeText(String text)
    {
        // The view is looked up on first use and cached; an absent view just drops the text.
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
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
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    private void setTrackTitleText(String text)
    {
        // statusText is recorded before the view lookup, so the text is saved in the instance
        // state even when the title view isn't found.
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
     * May be called from a worker thread: it clears the fetch state at once and posts the rest to
     * the UI handler, which removes the progress dialog, fills the trackInfo fields and shows the
     * result dialog.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo streamInfo)
    {
        trackInfoTask = null;
        trackInfoItem = null;

        if (uiHandler != null)
        {
            uiHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(GET_TRACK_INFO_DIALOG);

                    String nl;

                    // The platform line separator is used for the blank line between the item
                    // title and the stream's song title and between the metadata lines.
                    nl = System.getProperty("line.separator");

                    String metadata = "";
                    // StreamInfo.empty() is compared by reference, so only that exact value, or
                    // null, leaves the live-stream section out.
                    if (streamInfo != null && streamInfo != StreamInfo.empty())
                    {
                        if (streamInfo.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = item.title + nl + nl + streamInfo.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }

                        int status = streamInfo.status;
                        String statusStr;
                        // Any non-zero status counts as online and 0 as offline.
                        if (status != 0)
                        {
                            statusStr = getString(R.string.metadata_status_online);
                        }
                        else
                        {
                            statusStr = getString(R.string.metadata_status_offline);
                        }

                        // Five lines are joined: status, current and unique listeners, peak
                        // listeners, maximum listeners and bitrate, each formatted from its string
                        // resource.
                        metadata = statusStr + nl +
                                getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + nl +
                                getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + nl +
                                getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + nl +
                                getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                    }

                    // Stream details go into the shoutcast section, and artist, album and year are
                    // blanked so updateMetadata hides those sections.
                    trackInfoShoutcast = metadata;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(TRACK_INFO_DIALOG);

                    isNewTrackInfoHtml(item.uri);
                }
            });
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
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
     */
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
     * Handles the manager's broadcasts: a loaded or expanded playlist replaces the activity's own
     * and goes to the service, a missing saved file starts an expansion, and an expansion error
     * hides the progress action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        // Hands the given playlist to the service, keeping the service's current track where possible
        private void expandInto(Playlist playlist)
        {
            // Passes the new playlist to the service; if the service holds a playlist that neither
            // matches the activity's playlist nor isSamePlaylist the new one, it returns and the
            // service keeps its own.
            if (audioService != null && playlist != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null)
                {
                    // Playlist.prepare() runs before the comparisons below whenever the service
                    // has a playlist.
                    Playlist.prepare();

                    if (!servicePlaylist.matches(Audio273942.this.playlist))
                    {
                        if (!servicePlaylist.isSamePlaylist(playlist))
                        {
                            return;
                        }

                        int currentTrack = servicePlaylist.getCurrentIndex();
                        // The service's current index is trusted only when its item matches the
                        // service's current item; otherwise that item is looked up in the new
                        // playlist by item, then by URI. Example: index 3 points at another item,
                        // the item is found at 5, and the new playlist's cursor moves to 5.
                        if (currentTrack == -1 ||
                                !AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem()))
                        {
                            AudioItem item = audioService.getCurrentItem();
                            if (item != null)
                            {
                                currentTrack = playlist.indexOf(item);
                                if (currentTrack == -1)
                                {
                                    currentTrack = playlist.indexOf(item.uri);
                                }
                            }
                            else
                            {
                                currentTrack = -1;
                            }
                        }

                        // A lookup result of -1 fails isValidIndex, so the new playlist keeps its
                        // own cursor.
                        if (playlist.isValidIndex(currentTrack))
                        {
                            playlist.setCurrentIndex(currentTrack);
                        }
                    }

                    // The new playlist takes over the service's playback state so rows show the
                    // right state straight away.
                    playlist.playbackState = audioService.getPlaybackState();
                }

                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
            }
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.VelviFen.Audio273942.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Whether the service is on "our" playlist is decided against the old playlist,
                // before the field is replaced; a service with no playlist counts as ours.
                boolean isCurrentPlaylist = false;
                if (audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist))
                    {
                        isCurrentPlaylist = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio273942_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    // The stored repeat and shuffle preferences override whatever modes came with
                    // the loaded file.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    expandInto(playlist);
                    refreshAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // A freshly loaded playlist is saved back through the manager at once.
                    savePlaylist();

                    if (isCurrentPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updatePlaybackUi();

                    // As in onServiceConnected, a paused service on this playlist starts the
                    // blinking time display.
                    if (audioService != null && isCurrentPlaylistPlaying())
                    {
                        AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                        if (playbackState == AudioService.PlaybackState.Paused)
                        {
                            if (blinker != null)
                            {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.VelviFen.Audio273942.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist could be loaded, so it is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.VelviFen.Audio273942.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same hand-over as for a load, without the save, since expandPlaylist asks the
                // manager to save after expanding; the progress action is hidden whether or not a
                // playlist came back.
                boolean isCurrentPlaylist = false;
                if (audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist))
                    {
                        isCurrentPlaylist = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio273942_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    expandInto(playlist);
                    refreshAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isCurrentPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                hideRefreshAction();
            }
            else if (!"com.VelviFen.Audio273942.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.VelviFen.Audio273942.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status name must be a PlaylistStatus constant, or valueOf throws; only
                // ERROR_EXPANDING changes the UI.
                String statusName = intent.getStringExtra("com.VelviFen.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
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
     * Keeps the controls in step with the service's broadcasts; each one is ignored unless the
     * service holds this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isCurrentPlaylistPlaying())
            {
                return;
            }

            if ("com.VelviFen.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.VelviFen.extra.STATE");
                AudioService.PlaybackState playbackState;
                intent.getIntExtra("com.VelviFen.extra.PLAYER_TYPE", 0);
                // The STATE extra must be present and name a PlaybackState constant; valueOf
                // throws on null or on an unknown name.
                playbackState = AudioService.PlaybackState.valueOf(stateName);
                switch (playbackState)
                {
                    // Preparing shows the new track's title and the pause button at once, stops
                    // blinking and resets the seek bar and time label.
                    case Preparing:
                        if (audioService != null)
                        {
                            String currentTitle = audioService.getNowPlayingText();
                            setTrackTitleText(currentTitle);
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Paused shows the play button and starts the blinking time display.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                        break;
                    case Playing:
                        // Playing redraws the whole control bar, which also restarts the progress
                        // loop.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Stopped:
                        // The seek bar is looked up again here because onStop may have dropped it.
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

                        // On stop a real title is blanked, while the no-track placeholder is kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitleText("");
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so each row's playing or paused mark
                // is current.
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
                    // The broadcast position defaults to 0 when the extra is missing.
                    int seekPos = intent.getIntExtra("com.VelviFen.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);

                    String progressText = TimeFormatter.format(seekPos);
                    setCurrentTimeText(progressText);
                }
            }
            else if ("com.VelviFen.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.VelviFen.extra.NOW_PLAYING_TEXT");
                // An empty text means no track; a real text arriving while the service is stopped
                // and a real title is shown is blanked, as in the Stopped state above.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else
                {
                    if (audioService != null
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = "";
                    }
                }
                setTrackTitleText(nowPlayingText);
            }
            else if (!"com.VelviFen.broadcast.TRACK_CHANGED".equals(action)
                    && "com.VelviFen.broadcast.ERROR".equals(action))
            {
                // The error message replaces the title; a missing message leaves the title
                // unchanged.
                String errMsg = intent.getStringExtra("com.VelviFen.extra.ERROR_MESSAGE");
                if (errMsg != null)
                {
                    setTrackTitleText(errMsg);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's record of each playlist item with the files on disk and with
     * the service's playback state, in the background; it returns whether anything changed so
     * onPostExecute can redraw the rows. audioActivity must be set before execute, since it is
     * read without a null test.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio273942 audioActivity;

        @Override
        protected final Object doInBackground(Object[] parameters)
        {
            boolean playlistChanged = false;

            // Nothing is reconciled unless both the playlist and the cache service are present.
            if (audioActivity.playlist == null || audioActivity.audioCacheService == null)
            {
                if (audioActivity.playlist != null)
                {
                    AudioCacheService cacheService = audioActivity.audioCacheService;
                }
            }
            else
            {
                // The first flag decides whether file existence is checked at all, the second
                // whether queued items may start downloading now.
                boolean useExternal = NetworkSettings.isCachingEnabled();
                boolean isWiFi = NetworkSettings.isDownloadAllowed();

                if (audioActivity.audioService != null)
                {
                    boolean isCurrentPlaylist = audioActivity.playlist.isSamePlaylist(audioActivity.audioService.getPlaylist());

                    // When the service is on another playlist, every item is compared against
                    // AudioItem.empty(), so no row is taken for the current track.
                    AudioItem currentItem = isCurrentPlaylist ?
                            audioActivity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = audioActivity.playlist.size();

                    for (int i = 0; i < count; i++)
                    {
                        if (isCancelled())
                        {
                            break;
                        }

                        AudioItem playlistItem = audioActivity.playlist.getItem(i);
                        if (playlistItem != null)
                        {
                            String infoUri = playlistItem.uri;
                            boolean isCurrent = playlistItem.matches(currentItem);

                            if (audioActivity.audioCacheService.containsItem(infoUri))
                            {
                                CacheItem item = audioActivity.audioCacheService.getItem(infoUri);

                                // A completed entry whose file can't be confirmed is marked
                                // incomplete; with the first flag off no check runs, so each
                                // completed entry is reset.
                                if (item.completed)
                                {
                                    boolean hasExternalFile = false;
                                    if (useExternal &&
                                        audioActivity.audioCacheService != null &&
                                        item.fileName != null && item.fileName.length() > 0)
                                    {
                                        String fileName = audioActivity.audioCacheService.getItemPath(item.fileName);
                                        hasExternalFile = new File(fileName).exists();
                                    }
                                    if (!hasExternalFile)
                                    {
                                        audioActivity.audioCacheService.setItemCompleted(infoUri, false);
                                        playlistChanged = true;
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean hasInternalFile = false;
                                    if (useExternal &&
                                        audioActivity.audioCacheService != null &&
                                        item.fileName != null && item.fileName.length() > 0)
                                    {
                                        String fileName = audioActivity.audioCacheService.getItemPath(item.fileName);
                                        hasInternalFile = new File(fileName).exists();
                                    }
                                    if (hasInternalFile)
                                    {
                                        audioActivity.audioCacheService.setItemCompleted(infoUri, true);
                                    }
                                    else
                                    {
                                        audioActivity.audioCacheService.setItemStatus(infoUri, CacheItem.CacheState.NONE);
                                    }
                                    playlistChanged = true;
                                }

                                CacheItem.CacheState itemState = item.state;

                                // The state read here is the one captured when the entry was
                                // fetched above, and queued downloadable, non-live items start
                                // only while the second flag allows it.
                                if (isWiFi && (itemState == CacheItem.CacheState.QUEUED))
                                {
                                    if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream())
                                    {
                                        audioActivity.audioCacheService.downloadFile(playlistItem.uri);
                                    }
                                }
                                else if (itemState == CacheItem.CacheState.PLAYING ||
                                    itemState == CacheItem.CacheState.STREAMING)
                                {
                                    // A PLAYING or STREAMING mark left on anything but the
                                    // service's current track is reset to STOPPED.
                                    if (!isCurrentPlaylist || !isCurrent)
                                    {
                                        audioActivity.audioCacheService.setItemStatus(infoUri, CacheItem.CacheState.STOPPED);
                                        playlistChanged = true;
                                    }
                                }
                            }

                            // The current track's entry is set to STREAMING, PLAYING or PAUSED
                            // from the service's live state; a stopped service leaves it
                            // unchanged.
                            if (isCurrentPlaylist && isCurrent)
                            {
                                if (audioActivity.audioService.isPlaying())
                                {
                                    if (audioActivity.audioService.isStreaming())
                                    {
                                        audioActivity.audioCacheService.setItemStatus(infoUri, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        audioActivity.audioCacheService.setItemStatus(infoUri, CacheItem.CacheState.PLAYING);
                                    }
                                    playlistChanged = true;
                                }
                                else if (audioActivity.audioService.isPaused())
                                {
                                    audioActivity.audioCacheService.setItemStatus(infoUri, CacheItem.CacheState.PAUSED);
                                    playlistChanged = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only file reconciliation runs; entries that need no change
                    // reach continue and don't set the changed flag.
                    int count = audioActivity.playlist.size();

                    for (int i = 0; i < count; i++)
                    {
                        if (isCancelled())
                        {
                            break;
                        }

                        AudioItem playlistItem = audioActivity.playlist.getItem(i);
                        if (playlistItem != null)
                        {
                            String infoUri = playlistItem.uri;

                            if (audioActivity.audioCacheService.containsItem(infoUri))
                            {
                                CacheItem item = audioActivity.audioCacheService.getItem(infoUri);
                                if (item.completed)
                                {
                                    boolean hasExternalFile = false;
                                    if (useExternal &&
                                        audioActivity.audioCacheService != null &&
                                        item.fileName != null && item.fileName.length() > 0)
                                    {
                                        String fileName = audioActivity.audioCacheService.getItemPath(item.fileName);
                                        hasExternalFile = new File(fileName).exists();
                                    }
                                    if (hasExternalFile)
                                    {
                                        continue;
                                    }
                                    audioActivity.audioCacheService.setItemCompleted(infoUri, false);
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean hasInternalFile = false;
                                    if (useExternal &&
                                        audioActivity.audioCacheService != null &&
                                        item.fileName != null && item.fileName.length() > 0)
                                    {
                                        String fileName = audioActivity.audioCacheService.getItemPath(item.fileName);
                                        hasInternalFile = new File(fileName).exists();
                                    }
                                    if (hasInternalFile)
                                    {
                                        audioActivity.audioCacheService.setItemCompleted(infoUri, true);
                                    }
                                    else
                                    {
                                        audioActivity.audioCacheService.setItemStatus(infoUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                else
                                {
                                    continue;
                                }

                                playlistChanged = true;
                            }
                        }
                    }
                }
            }

            return playlistChanged;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object o)
        {
            // doInBackground returns a boxed Boolean, so the cast holds; the rows are redrawn only
            // if the task wasn't cancelled, something changed and the recycler still exists.
            Boolean playlistChanged = (Boolean) o;
            if (!isCancelled() && playlistChanged && audioActivity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = audioActivity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

/**
 * runnable that shows the track info dialog filled only with the title and the description of the audio item
 */

static final class ShowTrackInfoTask implements Runnable {
	final Audio273942 activity;
	final AudioItem     item;

	ShowTrackInfoTask(Audio273942 activity, AudioItem item) {
		this.activity = activity;
		this.item     = item;
	}

	/**
	 * Must run on the UI thread, which is why it is posted through uiHandler; it clears the fetch
	 * state and fills only the title and description before showing the result dialog.
	 */
	@Override public final void run() {
        activity.removeDialog(GET_TRACK_INFO_DIALOG);

        activity.trackInfoTask = null;
        activity.trackInfoItem = null;

        activity.trackInfoTitle				= item.title;
        activity.trackInfoArtist			= "";
        activity.trackInfoAlbum				= "";
        activity.trackInfoYear				= "";
        activity.trackInfoShoutcast			= "";
        activity.trackInfoDescription		= item.description;

        activity.trackInfoScrollY = 0;
        // Setting the flag before showDialog lets onPrepareDialog fill the view and lets a
        // recreation restore the dialog.
        activity.showingTrackInfo = true;

        activity.showDialog(TRACK_INFO_DIALOG);
	}
}


/**
 * runnable that shows an error message when retrieving track information has failed
 */

static final class TrackInfoErrorTask implements Runnable {

	final Audio273942 activity;

	TrackInfoErrorTask(Audio273942 activity) {
		this.activity = activity;
	}

	@Override public final void run() {
		// Removes the progress dialog before showing the toast, so a failed lookup leaves no
		// spinner behind.
		activity.removeDialog(GET_TRACK_INFO_DIALOG);

		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
}
