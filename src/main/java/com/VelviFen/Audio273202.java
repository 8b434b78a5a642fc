/*
 * Drives an audio playlist screen. It builds or loads the playlist, shows it in a RecyclerView,
 * and sends play, pause, seek, skip, shuffle and repeat actions to a bound AudioService, partly as
 * intents and partly as direct calls. Service state comes back as local broadcasts, which
 * AudioServiceReceiver turns into button, seek bar, time and title updates.
 * PlaylistManagerReceiver swaps in playlists that Audio273202_PlaylistManager loads or expands in
 * the background. The activity binds the service and registers its receivers in onStart and undoes
 * both in onStop, so anything that runs before onServiceConnected sees audioService as null. Track
 * info runs through a progress dialog and then a detail dialog whose fields survive recreation,
 * and context-menu items chain a write-settings grant and a storage grant before a track is set as
 * a ringtone, notification or alarm sound.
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
 * Acts as its own click, row-click and row-context-menu listener, so the adapter created in
 * refreshList reports taps to onItemClick and long-press menus to onCreateItemContextMenu.
 */
public class Audio273202 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * The number of milliseconds to wait between calls to
     * {@link #progressUpdater}.
     */
    private static final int UPDATE_INTERVAL_IN_MILLIS = 1000;

    // constants that identify the dialogs
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids 2 and 3 go through the legacy showDialog, onCreateDialog and onPrepareDialog path;
     * onCreateDialog hands any other id to the superclass.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // saved instance state constants
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_TRACK_INFO_SCROLL = "TrackInfoScrollY";
    /**
     * Restored in onCreate, so a refresh animation requested before the options menu existed still
     * starts when onCreateOptionsMenu finally runs.
     */
    private static final String STATE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION_ITEM = "NeedRefreshAction";
    private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_STATUS_TEXT = "StatusText";

    /**
     * The parentChecker instance is used to determine whether or not the
     * parent activity is reachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private static boolean ready = true;

    /**
     * whether or not to enable the ringtone context menu item.
     */
    private boolean ringtoneEnabled = true;

    /**
     * whether or not to enable the notification sound context menu item.
     */
    private boolean notificationEnabled = true;

    /**
     * whether or not to enable the alarm sound context menu item.
     */
    private boolean alarmEnabled = true;

    /**
     * whether or not to enable the share context menu item.
     */
    private boolean shareEnabled = true;

    /**
     * whether or not to enable the share option menu item.
     */
    private boolean shareMenuEnabled = true;

    /**
     * Top playlist view
     */
    protected RecyclerView recyclerView;

    /**
     * the layout manager used for the playlist container
     */
    protected LinearLayoutManager layoutManager;

    /**
     * the color for the player controls
     */
    private int primaryColor = 0xDFFFFFFF;

    /**
     * the color for the inactive mode indicators
     */
    private int secondaryColor = 0xDFFFFFFF;

    /**
     * Set only from onToolbarSwatchReady when a real swatch color (not -1) arrives, and used as
     * the background of the music controls layout.
     */
    private int toolbarColor;

    /**
     * True when the configuration is changing.
     */
    private boolean configChanging;

    /**
     * Set in onCreateOptionsMenu. It is null when the menu has no refresh item or is not built
     * yet, and startRefreshAnimation then defers through startProgressWhenReady instead of
     * animating.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when an animation was requested while refreshMenuItem was still null.
     * onCreateOptionsMenu starts the deferred animation, and either animation method clears the
     * flag.
     */
    private boolean startProgressWhenReady;
    /**
     * When false, onCreateOptionsMenu removes the refresh item. onCreate sets it for expandable
     * playlists, and it is kept in saved state.
     */
    private boolean needRefreshAction;

    /**
     * True when the track resources describe a playlist that the playlist manager loads, expands
     * and saves. onStop saves and onRestart refreshes only in that case.
     */
    private boolean playlistExpandable;

    /**
     * True while the track info dialog should be open. The dialog's OK and cancel listeners clear
     * it, and it is persisted so a recreated activity refills the restored dialog.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the info dialog's scroll view. onSaveInstanceState captures it from the
     * live view, and onPrepareDialog reapplies it after the description is set.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo* strings are the dialog's content. onPrepareDialog hides the heading, rule
     * line and text of each null or empty field, except the title, which falls back to a
     * placeholder.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being looked up. It is parcelled into saved state, so onPrepareDialog can
     * start a fresh lookup when the progress dialog is prepared again after recreation.
     */
    AudioItem pendingItem;
    /**
     * The running lookup task. It is cancelled when the user cancels the progress dialog and in
     * onDestroy, and the lookup callbacks null it once they have a result.
     */
    InfoTask trackInfoTask;
    /**
     * Content view that onCreateDialog inflates for the info dialog. onPrepareDialog fills its
     * children, and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;

    /**
     * Playlist shown on screen. It can be a different object from the service's playlist, and
     * isPlayingCurrentPlaylist compares the two with isSamePlaylist rather than by reference.
     */
    private Playlist playlist;
    private AdController adController;
    /**
     * Looked up again in refreshPlaybackUi and cleared in onStop. progressUpdater and the position
     * broadcasts skip their updates while it is null.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Both buttons are cached lazily through findViewById. When both exist, updatePlayPauseButtons
     * keeps one visible and the other GONE.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Last text passed to setTrackTitle. It is saved across recreation and compared with the
     * no-track string to decide whether a new title may overwrite it.
     */
    private String statusText;
    private TextView trackTitleView;
    /**
     * -1 means not yet resolved; onCreate fills it once from AppUtils, and the share fallbacks
     * pass it to AppUtils.getAppName.
     */
    int appNameResId = -1;

    /**
     * Codes 1 to 3 also serve as the context-menu group ids for ringtone, notification and alarm.
     * One value flows from the menu item through both permission steps to the request code that
     * onRequestPermissionsResult maps to a RingtoneManager type.
     */
    private static final int REQUEST_PERM_SET_RINGTONE = 1;
    private static final int REQUEST_PERM_SET_NOTIFICATION = 2;
    private static final int REQUEST_PERM_SET_ALARM = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Permission chain state. It is set before each request, read when a result arrives, and reset
     * to -1 once the request ends, whether it was granted, denied or cancelled.
     */
    private int pendingPermissionType = -1;
    private int pendingItemIndex = -1;

    /**
     * Taken from the binder in onServiceConnected. It stays null until the first connection and is
     * dropped in onDestroy, so callers null-check it before use.
     */
    private AudioService audioService;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created once by showToast and then only given new text, so quick mode changes update a
     * single Toast.
     */
    private Toast toast = null;

    /**
     * True when the music service is bound
     */
    private boolean serviceBound = false;
    /**
     * True from the bind request until onStop. It keeps onStart from binding twice while a
     * connection is pending, and lets onStop unbind a bind that never connected.
     */
    private boolean serviceBinding = false;

    // Receivers for messages from service, etc.
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Each receiver is non-null only between onStart and onStop. The null checks in onStart keep a
     * receiver from being registered twice.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Carries the in-process broadcasts from the audio service, the ringtone service and the
     * playlist manager. The three receivers register here rather than with the Context.
     */
    private LocalBroadcastManager localBroadcastManager;

    private boolean hasTelephony() {
        // A device counts as phone-capable unless a TelephonyManager exists and reports
        // PHONE_TYPE_NONE. A missing manager is treated as capable, so the ringtone item is still
        // offered.
        TelephonyManager telMan = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telMan == null || telMan.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Updates the Play and Pause button.
     */
    private void updatePlayPauseButtons(boolean hasAudioFocus) {
        // Pause shows only when the caller reports active playback and the service is using the
        // playlist on screen. While another playlist plays in the service, Play stays visible
        // here.
        final boolean showPauseButton = (hasAudioFocus && isPlayingCurrentPlaylist());

        // Update the play and pause imageButtons, to show the correct one
        if (playButton == null) {
            // The control views exist only after onCreate inflates the music_controls stub, hence
            // the lazy lookup on each call until one succeeds.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @SuppressWarnings("FieldCanBeLocal")
    private int lastRotation = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio273202_activity_title);
        // The controls come from a ViewStub. Inflating it here puts the play, pause, skip and mode
        // buttons into the hierarchy before their listeners are attached below.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID makes the inflated root keep the id from its own layout instead of taking over
            // the stub's id.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The buttons are looked up once and cached in the fields that updatePlayPauseButtons
        // reuses to switch their visibility.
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
        // Prev, next and the two mode indicators share this activity as listener, and onClick
        // tells them apart by view id.
        ImageButton button = (ImageButton) findViewById(R.id.prev);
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

        // The recycler is dereferenced without a check, so the layout must contain R.id.recycler.
        // Fixed size lets RecyclerView skip re-measuring itself when adapter contents change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppUtils.getAppNameResId(this);
        }

        // Set when restored state shows an open info dialog or a pending lookup. The playlist load
        // below then gets a maximum age of 0 instead of one day.
        boolean leaveStatusAlone = false;

        // When restoring, the dialog fields, status text and refresh-animation flags come back
        // before the playlist decisions below read them.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            leaveStatusAlone = showingTrackInfo;

            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);
            // A non-null item means a lookup was in flight. onPrepareDialog starts a new one for
            // it when the restored progress dialog is prepared.
            pendingItem = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            if (pendingItem != null) {
                leaveStatusAlone = true;
            }
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            // Defaults to 0 when the key is missing, which happens if the dialog was closed at
            // save time, so the dialog then starts at the top.
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL, 0);

            // restore the cached track title
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            // Restoring the title early keeps the last message on screen until the service reports
            // a new one.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // action bar -- restore refresh animation
            startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION_ITEM);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }
        Intent activityIntent = getIntent();
        if (activityIntent != null) {
            // AutoPlayTrack is honoured only on a fresh start. On recreation it is forced to -1,
            // so rotating the screen does not restart the chosen track.
            autoPlayTrack = savedInstanceState == null ? activityIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            activityIntent.getBooleanExtra("fromNotification", false);
        }
        // autoPlayFirst starts false here, so after connecting only autoPlayTrack can start
        // playback by itself.
        autoPlayFirst = false;

        // When the playlist manager is not already loading, this activity chooses the source: an
        // expandable playlist is loaded from the manager's saved file, and otherwise one is built
        // on the spot from the resource arrays.
        if (!Audio273202_PlaylistManager.isLoading(this)) {
            // playlist manager does not have a shared Playlist object
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio273202_track_types,
                    R.array.Audio273202_track_files);
            if (playlistExpandable) {
                // indicate that the playlist can be expanded, and load it if it is stale
                needRefreshAction = true;
                // Maximum age passed to the manager: 0 while a dialog or lookup is being restored,
                // otherwise 24*60*60*1000 = 86,400,000 ms, one day, the same value onRestart
                // passes as a literal.
                loadPlaylistIfStale(showingTrackInfo || leaveStatusAlone ? 0 : 24 * 60 * 60 * 1000);
            } else {
                // The resource path builds the playlist synchronously from the files, titles,
                // descriptions and types arrays, so the list shows without waiting for a
                // broadcast. expandPlaylist uses the same playlist name.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio273202/playlist_7";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
                        R.array.Audio273202_track_files, R.array.Audio273202_track_titles,
                        R.array.Audio273202_track_descriptions, R.array.Audio273202_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // remember shuffle/repeat settings even for asset-base playlists
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                // refreshList attaches the adapter. audioService is still null this early, so any
                // requested auto play waits for onServiceConnected.
                refreshList();
            }
        } else {
            // get the current Playlist object from the shared copy
            if (savedInstanceState == null) {
                // While the manager is loading, the playlist arrives later through
                // PlaylistManagerReceiver. On a fresh start no saved state supplies the flags, so
                // they are computed here.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio273202_track_types, R.array.Audio273202_track_files);
            }
            if (Audio273202_PlaylistManager.isExpanding(this)) {
                // playlist is expanding in a separate thread; show "expanding" status
                startRefreshAnimation();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Locate the content ad layout and populate it
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display disp = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (disp != null) {
            lastRotation = disp.getRotation();
        }
        // -1 tells applyThemeColors to take the color from the toolbar theme. onToolbarSwatchReady
        // repeats the call later with a concrete text color.
        applyThemeColors(-1);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleTextColor) {
        // -1 means no swatch. Only a real color repaints the controls background, while the text
        // color below is applied in both cases.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(titleTextColor);
    }

    /**
     * Colors the player controls; -1 takes the text color from the toolbar theme.
     */
    private void applyThemeColors(int textColor) {
        // With -1 the primary color comes from the toolbar theme. If that attribute does not
        // resolve (0), primaryColor keeps its current value, initially 0xDFFFFFFF.
        if (textColor == -1) {
            int match = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (match != 0) {
                textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, match));
                primaryColor = textColor;
            }
        } else {
            primaryColor = textColor;
        }
        // secondaryColor starts as a copy of the primary color and is replaced by the theme's
        // secondary color only when the toolbar theme resolves.
        secondaryColor = primaryColor;
        int match = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (match != 0) {
            secondaryColor =
                    ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, match), primaryColor);
        }
        // Play, pause, skip and the time texts get the primary color. The shuffle and repeat
        // indicators get the secondary color until updateShuffleIcon and updateRepeatIcon recolor
        // them per mode.
        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        playImageView = (ImageView) findViewById(R.id.pause);
        if (playImageView != null) {
            playImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
        playImageView = (ImageView) findViewById(R.id.prev);
        if (playImageView != null) {
            playImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        playImageView = (ImageView) findViewById(R.id.next);
        if (playImageView != null) {
            playImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        playImageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (playImageView != null) {
            playImageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        playImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (playImageView != null) {
            playImageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }

    }

    /**
     * Toggled on each blink tick. It starts false, so the first tick hides the current-time text
     * and the next tick shows it again.
     */
    private boolean blinkOn = false;

    /**
     * The runnable handed to Blinker flips the current-time view's visibility. The activity starts
     * it for a paused session and stops it through stopBlinking on other states.
     */
    private Blinker blinkScheduler =
            new Blinker(new Runnable() {
                @Override
                public void run() {
                    if (currentTimeView != null) {
                        currentTimeView
                                .setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                        blinkOn = !blinkOn;
                    }
                }
            });

    /**
     * Stopping also forces the time view visible, since a tick may have left it INVISIBLE. Nothing
     * happens if the time view was never looked up.
     */
    private void stopBlinking() {
        if (blinkScheduler != null) {
            if (currentTimeView != null) {
                blinkScheduler.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Created with the activity on its thread. Lookup callbacks post their dialog changes through
     * it, so removeDialog and showDialog run on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * The Runnable that periodically updates the SeekBar as it plays.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Returns without rescheduling once the service is gone, which ends the repeating
            // chain.
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int ms = audioService.getPosition();
                // -1 means the service has no position. setProgress clamps -1 to the bar's minimum
                // of 0, and the text reads 0:00.
                if (ms != -1) {
                    seekBar.setProgress(ms);
                    setCurrentTimeText(TimeFormatter.format(ms));
                } else {
                    // Position not available
                    seekBar.setProgress(ms);
                    setCurrentTimeText("0:00");
                }
                // Reschedules itself only while playing, so a pause or stop ends the one-second
                // loop; refreshPlaybackUi starts it again on the next refresh.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, UPDATE_INTERVAL_IN_MILLIS);
                }
            }
        }
    };

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            // The service instance comes from the binder's serviceReference. audioService is
            // null-checked below because get() may yield null.
            ServiceBinder b = (ServiceBinder) binder;
            audioService = (AudioService) b.serviceReference.get();
            serviceBound = true;

            // bind has succeeded
            refreshPlaybackUi();

            // A newly bound activity has not seen the Paused broadcast, so blinking for an
            // already-paused session of this playlist starts here.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkScheduler != null) {
                    blinkScheduler.start();
                }
            }

            // Reconciles the two playlists. An empty service takes the screen's playlist without
            // auto play. A service already holding the same playlist becomes the source, so the
            // screen and the adapter use the service's object and its current track.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false); // don't autoplay
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                // A track requested through the AutoPlayTrack extra plays once the service exists.
                // Both auto-play fields are reset, so a later reconnect does not play it again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // initialize the mode icons
            updateShuffleIcon(getShuffleMode());
            // The icons show the modes from getShuffleMode and getRepeatMode, which prefer the
            // stored preferences, drawn in the colors that applyThemeColors chose.
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared here; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Row index from the launching intent's AutoPlayTrack extra, with -1 meaning none. It is used
     * up by onServiceConnected or refreshList, whichever first sees both a playlist and the
     * service.
     */
    private int autoPlayTrack = -1;
    /**
     * When true, track 0 plays once the service and the playlist are both available.
     */
    private boolean autoPlayFirst;
    /**
     * True when the cache service is bound.
     */
    private boolean cacheBound;

    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * The cache service, if bound, else null.
     */
    private AudioCacheService cacheService;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder b = (ServiceBinder) binder;
            // The cache service is told about two files: audio_cache.dat through switchCacheFile
            // and Audio273202_cache.dat through queueMergeAndDelete.
            cacheService = (AudioCacheService) b.serviceReference.get();
            cacheBound = true;
            cacheService.switchCacheFile("audio_cache.dat");
            cacheService.queueMergeAndDelete("Audio273202_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            adController = null;
        }
    };

    @Override
    public void onStart() {
        super.onStart();

        // The player type is read again on every start, so a preference changed elsewhere applies
        // when the user returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the music service
        if (!serviceBound && !serviceBinding) {
            // serviceBinding is set before bindService, so a second onStart before the connection
            // arrives does not issue a second bind.
            serviceBinding = true;
            Intent bindIntent = new Intent(
                    "com.VelviFen.audio.action.START",
                    null, this, AudioService.class);
            bindIntent.putExtra("com.VelviFen.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running. The connection arrives
            // later in audioConnection.onServiceConnected.
            bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Subscribes to the service's state, now-playing text, position, track and error
            // actions; AudioServiceReceiver dispatches on the action string.
            final IntentFilter intentFilter =
                    new IntentFilter("com.VelviFen.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.VelviFen.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.VelviFen.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.VelviFen.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.VelviFen.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // register receivers (SetRingtoneService)
        if (ringtoneReceiver == null) {
            // Subscribes to the ringtone service's success and error actions for as long as the
            // activity is started.
            final IntentFilter intentFilter =
                    new IntentFilter("com.VelviFen.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.VelviFen.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // register receivers (PlaylistManager)
        if (playlistReceiver == null) {
            // Subscribes to the playlist manager's loaded, not-loaded, saved, expanded and error
            // actions.
            final IntentFilter intentFilter =
                    new IntentFilter("com.VelviFen.Audio273202.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.VelviFen.Audio273202.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.VelviFen.Audio273202.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.VelviFen.Audio273202.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.VelviFen.Audio273202.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Redraws the controls from what is known now. With audioService still null this shows the
        // idle state until onServiceConnected redraws.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is handed to the manager for saving on the way out, unless the
        // manager is busy loading or expanding.
        if (playlistExpandable && !Audio273202_PlaylistManager.isBusy(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinds a pending bind as well as a completed one, and resets both flags so the next
        // onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // The receivers are unregistered and nulled, so onStart creates and registers fresh ones.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The title view and the seek bar are dropped so they are looked up again after restart.
        // Until then progressUpdater and position broadcasts skip the seek bar.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
        stopBlinking();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The first fully visible row is saved on every pause, so refreshList can scroll back to
        // it.
        saveListPosition();
        // The flag is set in onRetainCustomNonConfigurationInstance and cleared here on the next
        // pause.
        configChanging = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return from the background an expandable playlist is refreshed. EXPANDED status
        // starts a new expansion, and SAVED requests a load with a one-day maximum age of
        // 86,400,000 ms.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio273202_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item is written only while a lookup is in flight; otherwise onCreate reads the key
        // back as null.
        if (pendingItem != null) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(STATE_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll position is read from the live dialog view. When the dialog is not showing,
        // nothing is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL, trackInfoScrollY);
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(STATE_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION_ITEM, needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The result code is not used. canWriteSettings is queried directly to learn whether the
        // user granted write-settings access on the system screen.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            // make sure the user actually granted permission
            if (canWriteSettings()) {
                    // then request STORAGE
                    if (pendingPermissionType != -1 && pendingItemIndex != -1) {
                        // Both values must still be set, so a chain that was cleared in the
                        // meantime does not go on to the storage step.
                        requestStoragePermissionThenSet(pendingPermissionType, pendingItemIndex);
                    }
            } else {
                    // denied writing settings
                    pendingPermissionType = -1;
                    pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the sound type chosen in the context menu. Only a grant in the first
        // result slot proceeds, and pendingItemIndex supplies the row picked earlier.
        switch (requestCode) {
            case REQUEST_PERM_SET_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_PERM_SET_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_PERM_SET_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                // pass to the super for unhandled permissions
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // either granted or denied, the permission has been handled
        pendingPermissionType = -1;
        pendingItemIndex = -1;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the instance as retained across a configuration change; onPause clears the flag
        // again.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Creates the track info dialog and the progress dialog.
     *
     * @param id the identifier of the dialog to create. Defined by DIALOG_* constants.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated with a null parent because the AlertDialog supplies its own container.
                // The view is kept so onPrepareDialog and onSaveInstanceState can reach its
                // children.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // OK and cancel both clear the flag, so a later state save records
                                // the dialog as closed and the fields are not shown again.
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
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog prog = new ProgressDialog(this);
                dialog = prog;
                prog.setMessage(getString(R.string.getting_track_info));
                prog.setIndeterminate(true);
                prog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // dialog was canceled, so abort the lookup task and
                        // remove this dialog
                        if (trackInfoTask != null) {
                            // Cancelling the wait aborts the lookup and removes the managed
                            // dialog. The next showDialog then creates a new one, whose
                            // preparation starts a new lookup.
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Runs on every showDialog, including the restore after recreation, so the fields
                // are refilled from the trackInfo* values each time.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        // A null or empty title shows a placeholder string instead of hiding the
                        // row, unlike the optional fields below.
                        tv.setText(trackInfoTitle == null || trackInfoTitle.length() == 0 ? getString(R.string.track_has_no_title)
                                : trackInfoTitle);
                    }
                    // Artist, album, year, statistics and description all follow one rule: a
                    // non-empty value shows its heading, line and text, and otherwise all three
                    // are GONE.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            // this should wait until text is laid out
                            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Preparing this dialog is what starts the lookup, so
            // showDialog(DIALOG_GETTING_TRACK_INFO) with pendingItem set is the entry point for
            // track info.
            case DIALOG_GETTING_TRACK_INFO: {
                // Captured in a final local because the callbacks below run later, after
                // pendingItem may have been cleared.
                final AudioItem infoItem = pendingItem;
                if (infoItem != null) {
                    if (infoItem.type.isLiveStream()) {
                        // a live stream only has the server statistics to show
                        if (differsFromLastHtml(infoItem.uri)) {
                            pendingItem = infoItem;
                            Downloader.Listener streamListener = new Downloader.Listener() {
                                @Override
                                public void onStreamInfo(StreamInfo info) {
                                    showStreamInfo(infoItem, info);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // Only codes -3 and -1 mark the URL as bad. Other error codes
                                    // leave it eligible for the next lookup, and no info dialog
                                    // opens for this attempt.
                                    if (code == -3 || code == -1) lastBadHtml = url;
                                }
                            };
                            Downloader streamTask = new Downloader(streamListener);
                            // Stored so that cancelling the progress dialog or destroying the
                            // activity can cancel the download.
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{infoItem.uri});
                        } else {
                            // A URL that last failed with code -3 or -1 is not fetched again; the
                            // dialog opens straight away with empty statistics.
                            showStreamInfo(infoItem, StreamInfo.empty());
                        }
                        break;
                    }
                    pendingItem = infoItem;
                    // The listener clears the task state at once and posts the dialog swap to
                    // handler, so removeDialog and showDialog run on the activity's thread.
                    TrackInfoListener infoListener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(final TrackInfo tags) {
                            final String title = tags.title;
                            final String album = tags.album;
                            final String artist = tags.artist;
                            final String year = tags.year;
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        // An empty tag title falls back to the playlist title. The
                                        // description comes from the playlist item rather than the
                                        // tags, and the statistics field is blanked because files
                                        // have none.
                                        trackInfoTitle = title != null && title.length() > 0 ? title : infoItem.title;
                                        trackInfoAlbum = album;
                                        trackInfoArtist = artist;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = infoItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };
                    // Assets are opened as file descriptors here, and the descriptor is passed to
                    // AssetInfoTask, which reads the tags.
                    if (infoItem.isAsset()) {
                        // it's a local asset
                        AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                        trackInfoTask = assetTask;
                        try {
                            String source = infoItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // correct for directory offset within assets
                            String path = folder != null && !"".equals(folder) ? folder + "/" + source : source;
                            // For example, playlist folder "media" and uri "a.mp3" open
                            // "media/a.mp3", while a null or empty folder opens "a.mp3".
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            // A missing asset clears the lookup state and only closes the progress
                            // dialog; no info dialog follows.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    }
                                });
                            }
                        }
                        break;
                    }
                    // Any item that is neither a live stream nor an asset is read by FileInfoTask
                    // from its uri string.
                    FileInfoTask fileTask = new FileInfoTask(infoListener);
                    trackInfoTask = fileTask;
                    fileTask.execute(new String[]{infoItem.uri});
                } else {
                    // With no pending item there is nothing to look up. The removal is posted
                    // rather than done at once because the dialog is still being prepared.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * URL of the last stream whose statistics fetch failed with code -3 or -1. It is volatile
     * because the Downloader callback writes it, and it is kept in saved state.
     */
    volatile String lastBadHtml;

    /**
     * True only for a non-null URL different from the last bad one. For example, after URL A
     * fails, a second lookup of A is skipped while URL B is still fetched.
     */
    private boolean differsFromLastHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Fills the track info fields from a live stream's server statistics.
     */
    private void setStreamTrackInfo(AudioItem item, StreamInfo info) {
        String shoutcastText;
        // empty() is compared by reference; only a real result builds the statistics text.
        if (info != null && info != StreamInfo.empty()) {
            // A non-empty song title is put after the item title and a blank line: item "Radio"
            // with song "Tune" gives "Radio", an empty line, then "Tune".
            String newline = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + newline + newline + info.getSongTitle() : item.title;
            // A status of 0 reads as offline and any other value as online. The listener counts,
            // peak, maximum and bitrate follow, one formatted resource string per line.
            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
                    .toString();
        } else {
            // Without statistics only the item title shows, and the statistics section is hidden
            // because its text is empty.
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are blanked so values left from an earlier file lookup do not
        // appear next to a stream.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called from the Downloader callback, or directly with empty statistics. It clears the lookup
     * state at once and posts the dialog swap to handler.
     */
    void showStreamInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setStreamTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    differsFromLastHtml(item.uri);
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        // Cancels an unfinished lookup. The service reference is dropped here, after onStop has
        // already released the binding.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the playlist row and the group id the action.
        // onCreateItemContextMenu builds items this way: groups 1 to 3 for sounds, 4 for share and
        // 6 for track info.
        int index = item.getItemId();
        // An id of -1 carries no row, so the superclass handles it.
        if (index != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case 1: {
                    if (!ringtoneEnabled) {
                        break;
                    }
                    // first make sure we can do it
                    if (!canWriteSettings()) {
                        // requestWriteSettingsPermission sets pendingPermissionType/ItemIndex
                        requestWriteSettingsPermission(REQUEST_PERM_SET_RINGTONE, index);
                        break;
                    }
                    // With write access already present, the chain continues at the storage step,
                    // which sets the sound right away if storage is granted.
                    requestStoragePermissionThenSet(REQUEST_PERM_SET_RINGTONE, index);
                }
                break;
                case 2: {
                    if (!notificationEnabled) {
                        break;
                    }
                    // first make sure we can do it
                    if (!canWriteSettings()) {
                        // requestWriteSettingsPermission sets pendingPermissionType/ItemIndex
                        requestWriteSettingsPermission(REQUEST_PERM_SET_NOTIFICATION, index);
                        break;
                    }
                    requestStoragePermissionThenSet(REQUEST_PERM_SET_NOTIFICATION, index);
                }
                break;
                case 3: {
                    if (!alarmEnabled) {
                        break;
                    }
                    // first make sure we can do it
                    if (!canWriteSettings()) {
                        // requestWriteSettingsPermission sets pendingPermissionType/ItemIndex
                        requestWriteSettingsPermission(REQUEST_PERM_SET_ALARM, index);
                        break;
                    }
                    requestStoragePermissionThenSet(REQUEST_PERM_SET_ALARM, index);
                }
                break;
                case 4: {
                    // share this item
                    if (!shareEnabled) {
                        break;
                    }
                    // If describeItem yields an empty string, the message becomes the listening_to
                    // text with the app name.
                    String messageToEveryone = "";
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem selItem = playlist.getItem(index);
                        if (selItem != null) {
                            messageToEveryone = describeItem(selItem);
                            if (messageToEveryone.length() == 0) {
                                messageToEveryone = getString(R.string.listening_to,
                                        AppUtils.getAppName(this, appNameResId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, messageToEveryone);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
                case 6: {
                    // user wants to learn more about the item
                    if (playlist != null) {
                        AudioItem selItem = playlist.getItem(index);
                        if (selItem != null) {
                            // pendingItem must be set before showDialog, because onPrepareDialog
                            // reads it to decide what to look up.
                            pendingItem = selItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                }
                break;
                // Cache-then-play applies only to downloadable items that are not live streams;
                // other rows are ignored.
                case 11:
                    // cache this and play
                    if (playlist != null) {
                        AudioItem selItem = playlist.getItem(index);
                        if (selItem != null && selItem.isDownloadable() && !selItem.type.isLiveStream()) {
                            // live streams can not be cached
                            final int playIntentCode = RequestCodes.next();
                            final Playlist p = playlist;
                            final String title = selItem.title;
                            // The followup PLAY intent carries the row index, player type 0,
                            // playlist id, the manager's action prefix, a non-empty title and a
                            // PendingIntent that loads the saved playlist file.
                            final Intent playIntent = new Intent("com.VelviFen.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.VelviFen.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.VelviFen.extra.PLAYER_TYPE", 0);
                            if (p != null) {
                                playIntent.putExtra("com.VelviFen.extra.PLAYLIST_ID", p.id);
                            }
                            playIntent.putExtra("com.VelviFen.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio273202_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.VelviFen.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio273202_PlaylistManager.createLoadIntent(
                                    this, "Audio273202_playlist.json");
                            // Each PendingIntent gets a new request code from RequestCodes.next,
                            // so it does not match and replace one created earlier with equal
                            // intent data.
                            playIntent.putExtra("com.VelviFen.extra.PLAYLIST_LOAD_INTENT", PendingIntent
                                    .getService(this, RequestCodes.next(), loadIntent, 0));
                            final PendingIntent followup = PendingIntent.getService(this,
                                    playIntentCode, playIntent, 0);
                            if (followup != null) {
                                // cache, and start playing when done
                                if (cacheService != null) {
                                    // A bound cache service takes the download with the followup
                                    // directly. Otherwise the service is started with the URI, the
                                    // autoplay flag and the followup as extras.
                                    cacheService.download(selItem.uri, false, true, followup);
                                } else {
                                    // no service, so the service needs to be started
                                    Intent cacheIntent = new Intent(
                                            "com.VelviFen.AudioCache.action.DOWNLOAD",
                                            null, this.getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.VelviFen.extra.FROM_URI", selItem.uri);
                                    cacheIntent.putExtra("com.VelviFen.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.VelviFen.extra.AUTOPLAY_INTENT", followup);
                                    startService(cacheIntent);
                                }
                                getAnalyticsEvent();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    // cache
                    if (playlist != null) {
                        AudioItem selItem = playlist.getItem(index);
                        if (selItem != null && selItem.isDownloadable() && !selItem.type.isLiveStream()) {
                            // Without a bound cache service the request goes through startService,
                            // which also starts the service; the autoplay extra is false here.
                            if (cacheService == null) {
                                // no service, so the service needs to be started
                                Intent cacheIntent = new Intent(
                                        "com.VelviFen.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.VelviFen.extra.FROM_URI", selItem.uri);
                                cacheIntent.putExtra("com.VelviFen.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            } else {
                                cacheService.downloadFile(selItem.uri);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; without it the request is dropped.
                    if (playlist != null && cacheService != null) {
                        AudioItem selItem = playlist.getItem(index);
                        if (selItem != null) {
                            cacheService.cancelDownload(selItem.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the row, just as a tap does.
                case 14:
                case 15:
                    // play
                    playTrack(index);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the row is the current track of the playlist the
                // service is using; other rows are ignored.
                case 16: {
                    // pause
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
                case 17: {
                    // stop
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
                case 18: {
                    // reset
                    boolean changed = false;
                    // Reset rewinds the current track to 0 ms and, when the cache service is
                    // bound, sets the row's cached size to 0. The list is redrawn only if
                    // something changed.
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            // This is the current item; rewind it
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.getItemKey(index), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setItemSize(playlist.getItemKey(index), 0);
                            changed = true;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
                case 19:
                    // uncache
                    if (playlist != null) {
                        AudioItem selItem = playlist.getItem(index);
                        if (selItem != null) {
                            if (cacheService == null) {
                                // no service, so the service needs to be started
                                Intent cacheIntent = new Intent(
                                        "com.VelviFen.AudioCache.action.DELETE",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.VelviFen.extra.FROM_URI", selItem.uri);
                                startService(cacheIntent);
                            } else {
                                cacheService.deleteFile(selItem.uri);
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups go to the superclass; every handled group returns true below.
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (!shareMenuEnabled) {
            menu.removeItem(R.id.share);
        } else {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        // The refresh item exists only for expandable playlists. Keeping a reference lets
        // startRefreshAnimation expand its action view, and an animation deferred earlier starts
        // here.
        if (!needRefreshAction) {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        } else {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu opens and checks the entries that match the current modes. Any
        // shuffle mode other than SEQUENTIAL checks the on entry.
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
            if (shuffleSubMenu != null) {
                MenuItem shuffleModeMenu = shuffleSubMenu
                        .findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on);
                if (shuffleModeMenu != null) {
                    shuffleModeMenu.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu repeatSubMenu = repeatMenu.getSubMenu();
            if (repeatSubMenu != null) {
                // Any repeat mode other than ONE_TRACK or ALL_TRACKS leaves the off entry checked.
                int repeatItemId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        // repeatItemId is OFF by default
                        break;
                }
                MenuItem repeatModeMenu = repeatSubMenu.findItem(repeatItemId);
                if (repeatModeMenu != null) {
                    repeatModeMenu.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // The list position is saved first, so refreshList can scroll back once the expanded
            // playlist arrives.
            case R.id.refresh:
                // refresh the list
                saveListPosition();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.share: {
                String message = "";
                // A prepared service supplies the now-playing text and the current item's
                // shareable URI; for title "Song" and URI U the text is the listening_to string
                // with "Song", a space, then U. Otherwise the current row is described, and an
                // empty result falls back to the app name.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.hasShareableUri()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = describeItem(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                // stop playback
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            default:
                handled = false;
                break;
        }
        return (handled ? true : super.onOptionsItemSelected(item));
    }

    /**
     * Handles clicks on the player controls and mode indicators.
     *
     * @param v View that was clicked
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int vid = v.getId();
        // Play hands the screen's playlist to the service first, so the service plays what the
        // user sees, from the playlist's current index, or from 0 when there is no playlist.
        if (vid == R.id.play) {
            // start the service to play
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.VelviFen.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.VelviFen.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
        } else if (vid == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (vid == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (vid == R.id.prev) {
            // Prev and next go to the service only when it is using this playlist, so a service
            // playing another playlist is not skipped from here.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else {
                // nothing is playing, so just move the current track marker
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (vid == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else {
                // nothing is playing, so just move the current track marker
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (vid == R.id.indicator_shuffle) {
            // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and toasts the new
            // state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (vid == R.id.indicator_repeat) {
            // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a
            // toast for each step.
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

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // audio_main must hold the views that onCreate looks up, including the recycler, the
        // music_controls stub and the content ad layout.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // check to see if parent classes are available in this theme set
        return parentChecker.isReachable(this, "material");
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio273202_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // refresh the ad
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Shows the current playlist in the list and starts any requested auto play.
     */
    private void refreshList() {
        // Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to
        // the saved row before any auto play is considered.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio273202));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            // A requested track plays only if the service is stopped, or paused on a different
            // playlist. Either way the request is used up.
            if (autoPlayTrack >= 0) {
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no track request, only autoPlayFirst leads to playing index 0, under the
                // same stopped-or-paused-elsewhere condition.
                if (!autoPlayFirst) {
                    return;
                }
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    @Override
    public void onItemClick(int index) {
        // Negative positions are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    private void playTrack(int index) {
        if (playlist != null) {
            // The current index moves on the screen's playlist even when no service is bound, so
            // the list marker follows the tap.
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is read through the adapter. A missing adapter or an index without an item
        // stops here, before any intent is sent.
        AudioItem selItem = adapter != null ? adapter.getItem(index) : null;
        if (selItem == null) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false); // don't autoPlay
            Intent startIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            startIntent.putExtra("com.VelviFen.extra.TRACK_INDEX", index);
            startService(startIntent);
            trackTitleView = null; // make sure the track title view is refreshed
            // If the binding was lost, the play intent doubles as the bind intent; otherwise the
            // controls are redrawn at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem selItem = playlist.getItem(position);
            if (selItem != null) {
                menu.setHeaderTitle(selItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // add a ringtone option
            if (ringtoneEnabled && hasTelephony()) {
                // The ringtone item is offered only on phone-capable devices, while the
                // notification and alarm items depend only on their flags.
                menu.add(REQUEST_PERM_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            // add a notification sound option
            if (notificationEnabled) {
                menu.add(REQUEST_PERM_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            // add an alarm sound option
            if (alarmEnabled) {
                menu.add(REQUEST_PERM_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Returns a string describing the media track.
     *
     * @param item the track
     * @return a human-readable description of the track
     */
    private String describeItem(AudioItem item) {
        // Builds "title (album, artist, year)" from the non-empty parts. For example, title T with
        // no album, artist A and year Y gives "T (A, Y)", and a title alone gives "T".
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean albumAvailable = album != null && album.length() > 0;
                boolean artistAvailable = artist != null && artist.length() > 0;
                boolean yearAvailable = year != null && year.length() > 0;
                if (albumAvailable || artistAvailable || yearAvailable) {
                    description = title + " (";
                    if (albumAvailable) {
                        description += album;
                        if (artistAvailable) {
                            description += ", " + artist;
                        }
                        if (yearAvailable) {
                            description += ", " + year;
                        }
                    } else if (artistAvailable) {
                        description += artist;
                        if (yearAvailable) {
                            description += ", " + year;
                        }
                    } else if (yearAvailable) {
                        description += year;
                    }

                    description += ")";
                } else {
                    // there were no provided values
                    description = title;
                }

                // add the link of web tracks
                if (item.hasShareableUri()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.uri;
                }
            } else {
                // a title wasn't provided, so use the source
                title = item.uri;
                if (title != null && title.length() > 0) {
                    description = item.uri;
                }
            }
        }

        // The result is wrapped in the listening_to string in every case, even when the
        // description stays empty for an item with neither title nor uri.
        return getString(R.string.listening_to, description);
    }

    private String getSoundTypeName(int ringtoneType) {
        int idRes;
        // Maps a RingtoneManager type to its display name for the error toasts; any other type
        // throws IllegalArgumentException.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                idRes = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                idRes = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                idRes = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(idRes);
    }

    /**
     * Registered while the activity is started to receive the broadcasts of
     * the SetRingtoneService.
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
     * Turns service broadcasts into UI updates for this screen's controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every action is ignored while the service is using a different playlist, so another
            // screen's playback does not overwrite these controls.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.VelviFen.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.VelviFen.extra.STATE");
                intent.getIntExtra("com.VelviFen.extra.PLAYER_TYPE", 0);

                // valueOf throws for an unknown name, and throws NullPointerException for a
                // missing extra, so the service must send a valid PlaybackState name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateString);
                switch (playbackState) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // The music service is preparing, so show the Pause button
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        // reset the time labels, too
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgressDisplay();
                        // The music service is not playing, so show the Play button
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // clear any error indication
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            // A stop clears the title unless it already shows the no-track text,
                            // which then stays.
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();

                        // The music service is playing, so show the Pause button
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        // The music service is not playing, so show the Play button
                        updatePlayPauseButtons(false);
                        if (blinkScheduler != null) {
                            blinkScheduler.start();
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged(); // current track could use new status
                }
            } else if ("com.VelviFen.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.VelviFen.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.VelviFen.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.VelviFen.extra.NOW_PLAYING_TEXT");
                // Non-empty text is blanked when the service is stopped and the title is not
                // already the no-track text. Empty or missing text becomes the no-track string.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            } else if (!"com.VelviFen.broadcast.TRACK_CHANGED".equals(action)
                    && "com.VelviFen.broadcast.ERROR".equals(action)) {
                // Only the ERROR action reaches this branch. Its message replaces the title, and a
                // missing message leaves the title unchanged.
                String errorMessage = intent
                        .getStringExtra("com.VelviFen.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Registered while the activity is started to receive the broadcasts of
     * the playlist manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.VelviFen.Audio273202.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced: the service follows the new
                // playlist only if it had none or was using the old one.
                boolean mustSyncPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                // The modes are read before the swap, so the loaded playlist takes the modes in
                // effect now rather than those stored with it.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio273202.this.getShuffleMode();

                Playlist loaded = Audio273202_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncPlaylist carries the service's current track and playback state into the
                    // new object before refreshList redraws it.
                    syncPlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist(); // so the ordering is the same when the user leaves
                    if (mustSyncPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkScheduler != null) {
                            blinkScheduler.start();
                        }
                    }
                }
            } else if ("com.VelviFen.Audio273202.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // playlist could not be loaded; expand it
                expandPlaylist();
            } else if ("com.VelviFen.Audio273202.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as PLAYLIST_LOADED, without the save and without the paused-blink
                // check; the expand request already asked the manager to save.
                boolean mustSyncPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio273202.this.getShuffleMode();

                Playlist loaded = Audio273202_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (mustSyncPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // The refresh animation stops even when no playlist came back.
                stopRefreshAnimation();
            } else if (!"com.VelviFen.Audio273202.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.VelviFen.Audio273202.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING is acted on; other statuses are ignored, and valueOf throws
                // for a name that is not a PlaylistStatus.
                String statusString = intent.getStringExtra("com.VelviFen.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            // could not expand the playlist, so simply turn off the animation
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
     * Brings the cache states of the playlist items in line with the player and
     * the cached files.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before the task runs, because all of the work reads the activity's playlist
         * and services through it.
         */
        Audio273202 owner;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Reports whether any cache entry changed, so onPostExecute redraws the list only when
            // needed.
            boolean changed = false;
            if (owner.playlist != null && owner.cacheService != null) {
                boolean cachingEnabled = NetworkSettings.isCachingEnabled();
                boolean autoDownload = NetworkSettings.isDownloadAllowed();
                AudioCacheService service = owner.cacheService;
                if (owner.audioService != null) {
                    // With an audio service, each row's cache entry is checked against its file on
                    // disk, queued downloads start when allowed, and the playing row's status
                    // follows the player.
                    final boolean currentPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // When the service plays another playlist, an empty item is used, so no row
                    // matches as current.
                    AudioItem currentItem = currentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    // isCancelled is checked on each row, so a cancel from onStop ends the loop
                    // early.
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String from = item.uri;
                        boolean matchesCurrent = item.matches(currentItem);
                        if (service.containsItem(from)) {
                            CacheItem file = service.getItem(from);
                            // A completed entry whose file is gone, or with caching disabled, is
                            // marked incomplete. A DOWNLOADED entry becomes completed when its
                            // file exists, and otherwise resets to NONE.
                            if (file.completed) {
                                if (!(cachingEnabled && owner.cachedFileExists(file.fileName))) {
                                    service.setItemCompleted(from, false);
                                    changed = true;
                                }
                            } else if (file.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cachingEnabled && owner.cachedFileExists(file.fileName)) {
                                    service.setItemCompleted(from, true);
                                } else {
                                    // forget the cache
                                    service.setItemStatus(from, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState state = file.state;
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    service.downloadFile(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!currentPlaylist || !matchesCurrent)) {
                                // A row still marked PLAYING or STREAMING that is no longer the
                                // service's current item becomes STOPPED.
                                service.setItemStatus(from, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current row gets STREAMING, PLAYING or PAUSED from the player. When
                        // the player is neither playing nor paused, the row's status is left as it
                        // is.
                        if (currentPlaylist && matchesCurrent) {
                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming()) {
                                    service.setItemStatus(from, CacheItem.CacheState.STREAMING);
                                } else {
                                    service.setItemStatus(from, CacheItem.CacheState.PLAYING);
                                }
                            } else {
                                if (!owner.audioService.isPaused()) {
                                    continue;
                                }
                                service.setItemStatus(from, CacheItem.CacheState.PAUSED);
                            }
                            changed = true;
                        }
                    }
                } else {
                    // no audio service
                    int count = owner.playlist.size();
                    // Without an audio service only the file checks run, and play states are not
                    // touched.
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String from = item.uri;
                        if (service.containsItem(from)) {
                            CacheItem file = service.getItem(from);
                            if (file.completed) {
                                if (cachingEnabled && owner.cachedFileExists(file.fileName)) {
                                    continue;
                                }
                                service.setItemCompleted(from, false);
                            } else {
                                if (file.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (cachingEnabled && owner.cachedFileExists(file.fileName)) {
                                    service.setItemCompleted(from, true);
                                } else {
                                    // forget the cache
                                    service.setItemStatus(from, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected void onPostExecute(Object object) {
            Boolean result = (Boolean) object;
            // A cancelled task skips the redraw even when entries changed, as does a task whose
            // owner has no recycler.
            if (!this.isCancelled() && result && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The playlist goes to the manager through its static current-playlist slot before the SAVE
     * action starts; the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.VelviFen.Audio273202.PlaylistManager.action.SAVE",
                null, this, Audio273202_PlaylistManager.class);
        intent.putExtra("com.VelviFen.PlaylistManager.extra.FILENAME", "Audio273202_playlist.json");
        Audio273202_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * What happens with the maximum age is up to the manager. This activity's receiver shows the
     * playlist on PLAYLIST_LOADED and starts an expansion on PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistIfStale(long staleMillis) {
        Intent intent = new Intent("com.VelviFen.Audio273202.PlaylistManager.action.LOAD",
                null, this, Audio273202_PlaylistManager.class);
        intent.putExtra("com.VelviFen.PlaylistManager.extra.FILENAME", "Audio273202_playlist.json");
        intent.putExtra("com.VelviFen.PlaylistManager.extra.MAX_AGE_MILLISECS", staleMillis);
        startService(intent);
    }

    /**
     * A playlist built with the current modes is placed in the manager's slot, and the four
     * resource array ids travel in the intent for the manager to expand.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.VelviFen.Audio273202.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(), Audio273202_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio273202/playlist_7";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        // remember shuffle/repeat settings even for asset-base playlists
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio273202_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.VelviFen.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio273202_track_files);
        intent.putExtra("com.VelviFen.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio273202_track_titles);
        intent.putExtra("com.VelviFen.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio273202_track_descriptions);
        intent.putExtra("com.VelviFen.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio273202_track_types);
        intent.putExtra("com.VelviFen.PlaylistManager.extra.FILENAME", "Audio273202_playlist.json");
        // Asks the manager to write the expanded result to Audio273202_playlist.json, the file
        // that loadPlaylistIfStale reads.
        intent.putExtra("com.VelviFen.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The animation stops when PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        startRefreshAnimation();
    }

    /**
     * Starts an animation on the refresh menu item, or remembers to start it
     * once the menu item exists.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            // The flag is cleared so onCreateOptionsMenu does not start the same animation a
            // second time.
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Stops the animation on the refresh menu item.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // The deferred request is cancelled too, so a menu built later does not start an animation
        // that has already ended.
        startProgressWhenReady = false;
    }

    /**
     * Redraws the seek bar, times, title and buttons from the service when it is using this
     * playlist, and resets them to idle otherwise; nothing happens if the layout has no seek bar.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    // The bar's maximum is the track duration in ms, so progress values are
                    // positions in ms.
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only if the view is not cached yet, no text was set,
                    // or the no-track text shows, so an error message stays up.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // -1 from the service means no position is known, and the bar and the text
                    // then read 0.
                    int time = audioService.getPosition();
                    String timeText;
                    if (time != -1) {
                        seekBar.setProgress(time);
                        timeText = TimeFormatter.format(time);
                    } else {
                        // Position not available, so set to 0
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);

                    int duration = audioService.getDuration();
                    timeText = duration != -1 ?
                            TimeFormatter.format(duration) : "0:00";
                    setTotalTimeText(timeText);

                    // Starts the one-second progress loop while playing; progressUpdater stops
                    // rescheduling itself once playback ends.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, UPDATE_INTERVAL_IN_MILLIS);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // listen for user changes of the scrubbing position
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        // Only respond to changes made by the user
                        if (fromUser && audioService != null) {
                            // A drag seeks only when the service is on this playlist, while the
                            // time text follows the drag in either case.
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Update the play and pause buttons
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Idle state: the bar is disabled, both times read 0:00, the title shows no track,
                // blinking stops, and rows are redrawn to drop any status.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged(); // current track could have no status
                }
            }
        }
    }

    private static String getAnalyticsEvent() {
        return ("Audio".toLowerCase() + "_event");
    }

    /**
     * Determines if the music service is currently using the current playlist
     *
     * @return true if the music service exists and uses the current playlist;
     * otherwise false.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Checks whether the cache service still has the named cached file.
     */
    private boolean cachedFileExists(String fileName) {
        // Needs both a bound cache service and a non-empty name, and the full path comes from the
        // service.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getItemPath(fileName)).exists();
    }

    /**
     * Only the current time is reset; the total time keeps showing.
     */
    private void resetProgressDisplay() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setTrackTitle(String title) {
        statusText = title; // save in case the activity is re-created
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    // playlist display

    private Playlist.RepeatMode getRepeatMode() {
        // The stored preference wins. It defaults to OFF when the key is missing, so the playlist
        // and service fallbacks apply only when no preferences object comes back.
        Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
        Playlist.RepeatMode theRepeatMode;
        if (savedRepeatMode != null) {
            theRepeatMode = savedRepeatMode;
        } else {
            if (playlist != null) {
                theRepeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                theRepeatMode = audioService.getRepeatMode();
            } else {
                theRepeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return theRepeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same order as for repeat, with SEQUENTIAL as the stored default.
        Playlist.ShuffleMode savedShuffleMode = getSavedShuffleMode();
        Playlist.ShuffleMode playlistMode;
        if (savedShuffleMode != null) {
            playlistMode = savedShuffleMode;
        } else {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * A fixed preference file name, so the modes are shared by anything that opens this name. The
     * list position instead uses getPreferences, which is per activity.
     */
    private SharedPreferences getModePreferences() {
        return getSharedPreferences("com.VelviFen.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getModePreferences();
        Playlist.RepeatMode savedMode = null;
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name.
            savedMode = Playlist.RepeatMode.valueOf(modeName);
        }
        return savedMode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getModePreferences();
        Playlist.ShuffleMode savedMode = null;
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            savedMode = Playlist.ShuffleMode.valueOf(modeName);
        }
        return savedMode;
    }

    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Defaults to row 0 when nothing was saved.
            int scrollTo = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollTo);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, as with an empty list, and is stored as 0.
            int scrollTo = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (scrollTo == -1) {
                scrollTo = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", scrollTo);
                    if (playlist != null) {
                        // The playlist's playback state name and current index are stored next to
                        // the scroll row.
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes to disk synchronously before returning.
                    edit.commit();
                }
            }
        }
    }

    /**
     * Hands the new playlist to the audio service, carrying over the current
     * track and the playback state of the service's playlist.
     */
    private void syncPlaylist(Playlist newPlaylist) {
        // Without a service or a new playlist there is nothing to sync.
        if (audioService == null || newPlaylist == null) {
            return;
        }
        Playlist old = audioService.getPlaylist();
        if (old != null) {
            Playlist.prepare();
            // Compares the service's playlist with the playlist field, not the argument. Both
            // callers assign playlist = newPlaylist first, so here they are the same object.
            if (!old.matches(playlist)) {
                // If the service holds some other playlist, it is left untouched.
                if (!old.isSamePlaylist(newPlaylist)) {
                    return;
                }
                // synchronize the current track
                int index = old.getCurrentIndex();
                // The old current index is kept only while it still points at the service's
                // current item. Otherwise the item is searched in the new playlist, first as an
                // item and then by URI, giving -1 when absent.
                if (index == -1 || !AudioItem.areSame(old.getItem(index), audioService.getCurrentItem())) {
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null) {
                        index = newPlaylist.indexOf(item);
                        if (index == -1) {
                            // the item was not found, but the source may still match
                            index = newPlaylist.indexOf(item.uri);
                        }
                    } else {
                        index = -1;
                    }
                }
                // set the new playlist's current track
                if (newPlaylist.isValidIndex(index)) {
                    // An index that is invalid for the new playlist leaves its current track
                    // unchanged.
                    newPlaylist.setCurrentIndex(index);
                }
            }
            // synchronize the playback state
            newPlaylist.playbackState = audioService.getPlaybackState();
        }
        // The service's playback state was copied onto the new playlist above unless the early
        // return hit. With no old playlist the new one is handed over as is.
        audioService.setPlaylist(newPlaylist);
        audioService.retryCount = 0;
    }

    /**
     * Changes the shuffle mode and shows a toast message describing the change.
     *
     * @param mode    The new mode.
     * @param message The message. If null or the length is zero, no message is shown.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // sync it with the playlist the user is currently viewing
        if (playlist != null) {
            // Switching to SHUFFLE reshuffles the screen's playlist right away.
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service's playlist is shuffled separately unless its order already equals the
            // screen's, so a service sharing the same object is not shuffled a second time.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        // save this value in preferences so it's used if the user exits and returns later
        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                // Stored under PLAYLIST_MODE, the key that getSavedShuffleMode reads.
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the shuffle indicator icon
     *
     * @param mode the new shuffle mode
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            // SHUFFLE only recolors the current drawable with the primary color. The other modes
            // reset the drawable and use the secondary color.
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Changes the repeat mode and shows a toast message describing the change.
     *
     * @param mode    The new mode.
     * @param message The message. If null or the length is zero, no message is shown.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            // The service gets the mode through its setter, while the screen's playlist field is
            // set directly.
            audioService.setRepeatMode(mode);
        }

        // sync it with the playlist the user is currently viewing
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        // save this value in preferences so it's used if the user exits and returns later
        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the repeat indicator icon
     *
     * @param mode the new repeat mode
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            // ONE_TRACK switches to the repeat-one drawable. ONE_TRACK and ALL_TRACKS are drawn in
            // the primary color and OFF in the secondary color, so an active mode stands out.
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Shows a toast message.
     *
     * @param message The message to show. If null or the length is zero, no
     *                message is shown.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                // The Toast is created once with empty text, and each call only replaces its text
                // and shows it.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Back or a touch outside runs onCancel. The buttons share one listener, which tells them
     * apart by the which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onOkButton, DialogInterface.OnCancelListener onCancel) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onOkButton)
                .setNegativeButton(android.R.string.cancel, onOkButton)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }

    private void requestStoragePermissionThenSet(int permissionType, int itemIndex) {
        // The request is recorded first because its result arrives later in
        // onRequestPermissionsResult, which needs the chosen row.
        pendingPermissionType = permissionType;
        pendingItemIndex = itemIndex;
        // If storage is not granted, the system request is made, with an explanation dialog before
        // it when the platform says a rationale should be shown; declining the explanation clears
        // the pending request.
        if (ContextCompat.checkSelfPermission(Audio273202.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio273202.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The pending type becomes the request code, which
                                        // onRequestPermissionsResult maps back to a ringtone,
                                        // notification or alarm type.
                                        ActivityCompat.requestPermissions(Audio273202.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(Audio273202.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionType);
            }
        }
        else {
            // Storage is already granted, so the sound is set at once and the pending values are
            // cleared, since no permission callback will follow.
            switch (permissionType) {
                case REQUEST_PERM_SET_RINGTONE:
                    setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_PERM_SET_NOTIFICATION:
                    setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_PERM_SET_ALARM:
                    setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingItemIndex = -1;
        }
    }

    private void requestWriteSettingsPermission(int permissionType, int itemIndex) {
        pendingPermissionType = permissionType;
        pendingItemIndex = itemIndex;
        // OK opens the system write-settings screen, and the chain continues in onActivityResult;
        // the negative button or a cancel clears the pending request.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // Opens the settings page for this app's package. The result
                                // returns with REQUEST_WRITE_SETTINGS, which lies outside
                                // the 1 to 3 range of the sound requests.
                                intent.setData(Uri.parse("package:com.VelviFen"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionType = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Return a Boolean indication of whether the app has permission to write settings
     * @return true if the app can write settings, or Build.VERSION is less than 23
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        else {
            // The permission is granted at install
            return true;
        }
    }

    private void setAsSound(int itemIndex, int ringtoneType) {
        // Checks in order for mounted external storage, a playlist, a valid row, a non-live item
        // and, for ringtones, a phone-capable device; each failure shows its own toast.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // no associated local file, so it can't be set
                        Toast.makeText(Audio273202.this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        // ringtones only make sense on devices with telephone capability
                        Toast.makeText(Audio273202.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The item, the playlist folder and the RingtoneManager type go to
                        // SetRingtoneService as extras.
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.VelviFen.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("com.VelviFen.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.VelviFen.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        // start the service to process the request
                        startService(ringtoneIntent);
                    }
                } else {
                    Toast.makeText(Audio273202.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio273202.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // no external storage, so the sound can not be set
            Toast.makeText(Audio273202.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * @return true if the external storage is mounted.
     */
    private static boolean isExternalStorageMounted() {
        return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
    }
}
