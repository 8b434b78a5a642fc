/*
 * Shows a list of audio tracks with transport controls, a seek bar and shuffle and repeat
 * indicators, and drives playback by sending intents to a bound audio service whose local
 * broadcasts update the screen. The playlist is either built at once from resource arrays or comes
 * from a playlist manager service that loads, expands and saves it, and each new list is
 * reconciled with what the service is playing. Receivers, menus, dialogs and a background cache
 * sync task all share the playlist, audioService and audioCacheService fields. onCreate obtains
 * the playlist, onStart binds and registers receivers, and onStop saves, unbinds and unregisters
 * them.
 */
package com.VelviFen;

import android.Manifest.permission;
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
 * The adapter reports row taps through onItemClick and builds row context menus through
 * onCreateItemContextMenu, while the transport and indicator buttons send their taps to onClick
 * because onCreate registers this activity as their click listener.
 */
public class Audio273939 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * The three REQUEST_ values serve three roles at once: the group id of the matching row
     * context menu entry, the request code passed to the storage permission request, and the key
     * that onRequestPermissionsResult switches on to pick the ringtone type.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_ALARM_SOUND = 3;
    /**
     * Request code for the system write settings screen; onActivityResult matches it to continue a
     * pending ringtone, notification or alarm request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Dialog ids live apart from the request codes, so DIALOG_TRACKINFO sharing the value 2 with
     * REQUEST_NOTIFICATION_SOUND causes no clash; they are only used with showDialog,
     * removeDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACKINFO = 2;
    private static final int DIALOG_GETTING_TRACKINFO = 3;

    /**
     * These flags decide which row context menu entries are added and are checked again when an
     * entry is chosen; nothing in this class assigns them after initialisation.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When set, onCreateOptionsMenu pins the share item to the toolbar with its icon; when
     * cleared, the item is removed from the menu.
     */
    private boolean shareActionEnabled = true;

    // Player type.
    private PlayerType playerType = PlayerType.STREAM;

    // The playlist.
    private Playlist playlist;
    /**
     * True when the resource arrays describe a playlist that the manager service must expand; it
     * picks the load and expand path in onCreate, makes onRestart re-expand or reload and makes
     * onStop save, and it is kept in the saved instance state.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next refreshList or service connection starts track 0 if the service is idle,
     * and the flag is then cleared; onCreate resets it to false.
     */
    private boolean refreshPending;
    /**
     * Set when the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingConfig;

    // Track to start playing once the service is connected, taken from the launch intent.
    private int autoPlayTrack = -1;

    // For checking current theme.
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // Receives play state updates from the audio service.
    private AudioServiceReceiver audioReceiver;

    // Receives "playlist loaded" broadcasts from the playlist manager service.
    private PlaylistManagerReceiver playlistReceiver;

    // Receives "set ringtone" broadcasts from the set ringtone service.
    private SetRingtoneReceiver ringtoneReceiver;

    // Binds to the audio service.
    private AudioService audioService;
    /**
     * serviceBound becomes true in onServiceConnected and false on disconnect or onStop;
     * bindPending is set before each bindService call so that onStart does not bind a second time
     * while a connection is still on its way, and onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;

    // Binds to the audio cache service.
    private AudioCacheService audioCacheService;
    /**
     * Tracks the cache service connection; the cacheConnection callbacks are its only writers.
     */
    private boolean cacheBound;

    /**
     * All three receivers go through this in-process broadcast manager: registered in onStart,
     * unregistered in onStop.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Inflated anew each time onCreateDialog builds the track info dialog; onPrepareDialog fills
     * it and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info scroll view, reset to 0 for each new dialog and
     * restored through a posted scrollTo after the description is set.
     */
    int trackInfoScrollY;
    /**
     * The track info strings are filled before the info dialog is shown, saved and restored across
     * recreation, and read by onPrepareDialog; an empty or null value hides that section of the
     * dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * layoutManager is the one saveListPosition and restoreListPosition read and scroll;
     * recyclerView is looked up in onCreate and used without null checks by many handlers.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Null until onCreateOptionsMenu runs, and kept null when the refresh action is removed;
     * showRefreshButton falls back to startProgressWhenReady in that case.
     */
    private MenuItem refreshMenuItem;

    /**
     * Views are looked up lazily by their setters; onStop clears trackTitleView and seekBar so the
     * next lookup finds the views of the current layout.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    /**
     * Last text given to setTrackTitle, kept even when no title view exists; receivers compare it
     * to the no_track string before overwriting, and it is saved in the instance state.
     */
    private String statusText;
    /**
     * Remembers that the refresh progress should appear once the options menu exists, because
     * showRefreshButton can run before the menu item is available.
     */
    private boolean startProgressWhenReady;
    /**
     * Flipped on every blinker tick to alternate the current time between visible and invisible.
     */
    private boolean blinkState = false;
    /**
     * Created with the activity on the main thread, so runnables posted from background task
     * callbacks run on the UI thread where dialogs and views may be touched.
     */
    private final Handler handler = new Handler();
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Keeps the refresh action in the options menu; set whenever the playlist is expandable.
     */
    private boolean needRefreshAction;

    /**
     * Background colour given to the music controls when the toolbar swatch arrives.
     */
    private int toolbarColor;

    private AdController adController;

    // String resource of the app name, used when there is nothing else to share.
    int appNameResId = -1;

    // AsyncTask for synchronizing the cache item states on a background thread.
    final class CacheSyncTask extends AsyncTask<Integer, Integer, Boolean> {
        /**
         * Must be assigned before execute, because doInBackground and onPostExecute dereference it
         * without a null check and reach all their state through it.
         */
        Audio273939 activity;

        /**
         * Nothing needs undoing on cancel; a cancelled AsyncTask does not get onPostExecute, so
         * the list simply keeps its old rows.
         */
        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on a background thread and returns true when any cache entry changed, so the list
         * must be redrawn. With a service present it also starts queued downloads and mirrors the
         * service's play state onto the rows; without one it only checks completion flags against
         * the files on disk.
         */
        @Override
        protected final Boolean doInBackground(Integer... integers) {
            Playlist list = activity.playlist;
            boolean result = false;
            if (list != null && activity.audioCacheService != null) {
                // Caching and download permission are read once per pass, so every item in the
                // loop is judged against the same settings.
                boolean cacheAvailable = NetworkSettings.isCachingEnabled();
                boolean downloadAllowed = NetworkSettings.isDownloadAllowed();

                if (activity.audioService != null) {
                    // Find out if the service plays our playlist, and if so which item.
                    boolean sameList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is playing another list, an empty item stands in for the
                    // current one, so no row of this list can match it in the loop below.
                    AudioItem currentItem = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    result = false;
                    // The cancel check lets onStop abort a long pass between items; updates made
                    // before the cancel stay in the cache service.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.matches(currentItem);
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A completed entry whose file no longer exists, or whose cache is
                                // disabled, loses its completed flag so the row stops claiming a
                                // local copy.
                                if (cacheItem.completed) {
                                    // The cached file is gone, so it is no longer complete.
                                    if (!(cacheAvailable && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemCompleted(uri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemCompleted(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }

                                // The state is read from the CacheItem fetched before the updates
                                // above.
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start only while downloads are allowed, and never
                                // for live streams or items that cannot be downloaded; starting a
                                // download does not set the result flag.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    // Start queued downloads.
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) && (!sameList || !isCurrent)) {
                                    // Update the state of the item that is no longer playing.
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }

                            // The current row takes its state from the service: for example,
                            // playing a remote stream gives STREAMING, playing a local file gives
                            // PLAYING and a paused service gives PAUSED.
                            if (sameList && isCurrent) {
                                CacheItem.CacheState state;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // A current item on a stopped service keeps whatever state it
                                    // already had, and the loop moves on without flagging a
                                    // change.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(uri, state);
                                result = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only completion flags are reconciled; no download
                    // starts and no play state is touched.
                    int count = activity.playlist.size();
                    result = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // Completed entries whose file still exists need no update, so the
                                // loop skips to the next item.
                                if (cacheItem.completed) {
                                    if (cacheAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemCompleted(uri, false);
                                } else {
                                    // Entries that are neither completed nor DOWNLOADED are left
                                    // exactly as they are.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemCompleted(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Reached only after one of the updates above, so the list needs a
                                // redraw.
                                result = true;
                            }
                        }
                    }
                }
            }

            return result;
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // Runs on the UI thread; the rows are redrawn only when the pass finished, changed
            // something and the list still exists.
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Cancelled and cleared in onStop so a pass cannot outlive the visible screen.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Shuffle and repeat modes live in this named file, which is separate from the
     * activity-private file used by getPreferences for the list position.
     */
    private SharedPreferences getPrefs() {
        final String PREFS = "com.VelviFen.AudioActivity";
        return getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * A single Toast is reused, so quick repeated toggles replace the message on screen rather
     * than queueing several; null or empty text shows nothing.
     */
    private void showToast(String msgString) {
        if (msgString != null && msgString.length() > 0) {
            // Created lazily with empty text; the real message is set just below before showing.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msgString);
                toast.show();
            }
        }
    }

    /**
     * Colours the player controls: accentColor tints the play, pause, prev and next buttons and
     * the title and time texts, while tintColor marks the shuffle and repeat indicators in their
     * inactive state. An accent of -1 asks for the toolbar theme's primary colour.
     */
    private void applyThemeColors(int accent) {
        // Use the theme's color if none was specified for the toolbar.
        if (accent == -1) {
            // When no toolbar theme resolves, accentColor keeps its current value, which on the
            // first call is the field initialiser.
            int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                accentColor = ThemeUtils.getPrimaryColor(
                        ThemeUtils.getThemedContext(this, themeRes));
            }
        } else accentColor = accent;
        // The tint matches the accent unless a toolbar theme supplies a secondary colour below.
        tintColor = accentColor;

        // If a toolbar theme has been specified then use that.
        int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            tintColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.getThemedContext(this, themeRes), accentColor);
        }

        // Tint the player controls.
        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null) image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        image = (ImageView) findViewById(R.id.pause);
        if (image != null) image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) tv.setTextColor(accentColor);

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) tv.setTextColor(accentColor);

        image = (ImageView) findViewById(R.id.prev);
        if (image != null) image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        image = (ImageView) findViewById(R.id.next);
        if (image != null) image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        // The indicators start with the tint colour; updateShuffleIndicator and
        // updateRepeatIndicator switch them to the accent colour for active modes.
        image = (ImageView) findViewById(R.id.indicator_shuffle);
        if (image != null) image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) tv.setTextColor(accentColor);
    }

    // AudioServiceReceiver
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Dispatches on the broadcast action: state changes switch buttons, blinking and progress;
         * position updates move the seek bar; now-playing text and errors replace the title.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only handle this if our playlist is playing.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            // Playback state changed.
            if ("com.VelviFen.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra must hold the exact name of a PlaybackState constant, since
                // valueOf throws for null or unknown names.
                String stateString = intent.getStringExtra("com.VelviFen.extra.STATE");
                intent.getIntExtra("com.VelviFen.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                switch (state) {
                    // Preparing a new track resets progress to zero and already shows the pause
                    // button so the control reacts before audio starts.
                    case Preparing:
                        // Update track title.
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

                    case Playing:
                        // Source may have changed.
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // While paused the current time blinks; Playing, Preparing and Stopped all
                    // stop the blinking again.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    case Stopped:
                        // Check this in case the View no longer exists.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // On stop the title is cleared unless it already shows the no-track text;
                        // a null statusText also leaves it untouched.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                }
                // Every state change redraws the rows so their play state follows the service;
                // recyclerView is set in onCreate and not checked here.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.VelviFen.broadcast.POSITION_CHANGED".equals(action)) {
                // Position has changed. Update seek bar.
                if (seekBar != null) {
                    // The position shares units with the seek bar maximum, which updateSeekBar
                    // sets from the service's duration.
                    int position = intent.getIntExtra("com.VelviFen.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }

            } else if ("com.VelviFen.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text switches the title to no_track. Non-empty text is applied unless the
                // service is stopped while another status text is showing; for example, a stopped
                // service with an error message on screen gets an empty title instead.
                String text = intent.getStringExtra("com.VelviFen.extra.NOW_PLAYING_TEXT");
                String trackTitle = "";
                if (text != null && text.length() != 0) {
                    // Don't change status texts when service is stopped.
                    if (audioService == null || audioService.getPlaybackState() != AudioService.PlaybackState.Stopped ||
                            statusText == null || statusText.equals(getString(R.string.no_track))) {
                        trackTitle = text;
                    }
                } else {
                    trackTitle = getString(R.string.no_track);
                }
                setTrackTitle(trackTitle);
            } else if ("com.VelviFen.broadcast.ERROR".equals(action)) {
                // Show error.
                String errorMessage = intent.getStringExtra("com.VelviFen.extra.ERROR_MESSAGE");
                // An error broadcast without a message leaves the current title unchanged.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // AudioCacheReceiver
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Receive playlist loaded/saved/etc broadcasts from the playlist manager.
    // PlaylistManagerReceiver
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles the manager's results: a loaded or expanded list replaces the current one, a
            // failed load starts an expansion from resources, and an expansion error stops the
            // refresh progress.
            String action = intent.getAction();

            if ("com.VelviFen.Audio273939.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced, so it compares the service
                // against the old list; a service with no playlist also counts as ours.
                boolean playlistIsService = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) {
                        playlistIsService = true;
                    }
                }

                // Get playlist from the playlist manager.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist list = Audio273939_PlaylistManager.getSharedPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Carries the service's current index and play state onto the new list before
                    // the adapter is refreshed with it.
                    syncPlaylistWithService(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writing the list straight back makes the manager's shared slot hold the list
                    // now in use.
                    savePlaylist();
                    if (playlistIsService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    // The seek bar, title and blinking are brought up to date for the new list in
                    // case the service is already paused on it.
                    updateSeekBar();
                    // Update play state.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.VelviFen.Audio273939.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the playlist.
                expandPlaylist();
            } else if ("com.VelviFen.Audio273939.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Follows the same steps as a load but without saving here, since expandPlaylist
                // asks the manager to save after expanding; the refresh progress ends either way.
                boolean playlistIsService = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) {
                        playlistIsService = true;
                    }
                }

                // Get playlist from the playlist manager.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist list = Audio273939_PlaylistManager.getSharedPlaylist();

                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playlistIsService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                hideRefreshButton();

            } else if ("com.VelviFen.Audio273939.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            } else if ("com.VelviFen.Audio273939.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Error loading or saving playlist
                String statusString = intent.getStringExtra("com.VelviFen.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshButton();
                            break;
                    }
                }
            }
        }
    }

    // Receive broadcasts from SetRingtoneService.
    // SetRingtoneReceiver
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.VelviFen.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.VelviFen.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    // Connects to the audio service.
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Connected to service.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Get the service instance.
            ServiceBinder binder = (ServiceBinder) service;
            // The checks below allow audioService to still be null after this lookup.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // The seek bar can now reflect the service's actual state instead of the idle state
            // shown from onStart.
            updateSeekBar();

            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                // If the service already has a playlist, and if it's the
                // same one, then update ours. If the service does not have a
                // playlist then set it now.
                Playlist p = audioService.getPlaylist();
                // An empty service takes this list with auto play off, so connecting alone never
                // starts audio.
                if (p == null || p.size() == 0) {
                    // There is no playlist in the service. Set the one we
                    // have.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(p)) {
                    // The playlists are the same. Update our playlist.
                    playlist = p;
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(p);
                    }
                }

                // Start song at list position.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }
            // The indicators are refreshed because the modes can now be taken from the service
            // when no preference is stored.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Disconnected from service.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService stays set, and callers check that field
            // rather than the flag.
            serviceBound = false;
        }
    };

    // Connects to the cache service.
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Connected to service.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Get the service instance.
            ServiceBinder binder = (ServiceBinder) service;
            // The global cache file is selected before the screen's own file name is queued, so
            // the queued work runs with the global file active.
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            // Load global cache file.
            audioCacheService.switchCacheFile("audio_cache.dat");

            audioCacheService.queueMergeAndDelete("Audio273939_cache.dat");
        }

        // Disconnected from service.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // adController is dropped whenever the cache service disconnects.
            adController = null;
        }
    };

    // Blinks the current time while playback is paused.
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // INVISIBLE rather than GONE keeps the time's space in the layout, so the controls do
            // not jump while it blinks; stopBlinking leaves it visible.
            if (currentTimeView != null) {
                if (blinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });

    // Starts playback service at the selected track's position.
    private void playTrackAt(int position) {
        // Play the selected track. Change status text and track title.
        if (playlist != null) playlist.setCurrentIndex(position);

        // The index is set on the playlist first even when nothing can be played; the item is
        // taken from the adapter, so a missing adapter or service means no play request is sent.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;

        item = adapter != null ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            // Make sure the service has a copy of the playlist.
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);

            // The service is started, not only bound, so by Android's service rules it keeps
            // running after onStop unbinds.
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    Audio273939.this, audioService.getClass());
            intent.putExtra("com.VelviFen.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the cached title view makes the next updateSeekBar write the new track's
            // title, since a null view is one of its conditions for doing so.
            trackTitleView = null;
            // If it hasn't been bound, bind it now.
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Exactly one of play and pause is visible. Playing counts only for this list: if the service
     * plays another screen's list, for example, play stays visible even though audio is running.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Are we playing this playlist or something else?
        playing = playing && isPlayingThisPlaylist();

        // Show/hide the play and pause buttons.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Creates the adapter on first use with this activity as click and context menu listener, and
     * afterwards only swaps its playlist. The saved scroll position is restored and a pending auto
     * play or refresh start is tried.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(
                    this,
                    Audio273939.this,
                    Audio273939.this,
                    playlist, R.layout.audio_list_row_audio273939);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore previous scroll position.
        restoreListPosition();

        // A track from the launch intent plays only if the service is stopped, or paused on
        // another list; otherwise it is dropped, so an ongoing track is never interrupted. The
        // request is cleared either way.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With nothing pending the method stops here, without touching the service.
                if (!refreshPending) return;

                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrackAt(0);
                }
            }
            refreshPending = false;
        }
    }

    // Brings a freshly loaded playlist in line with the one the service is playing.
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // Makes a freshly loaded list agree with the one the service holds, then gives it to the
        // service; if the service is playing a different list, it returns early and the service
        // keeps its own.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service list differs from our current list but is the same playlist,
                // the current index must be recovered. For example, if the service's index points
                // at an item other than its current one, the current item is searched in the new
                // list, first as an item and then by uri.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one past the new list's end is not applied, leaving the
                    // new list's own index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The play state is copied whenever the service holds a list, so the rows can show
                // it right away.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Places a placeholder list with this screen's name and modes in the manager's shared slot,
     * then asks the manager to fill it from the four resource arrays, passed as resource ids, and
     * save the result. The refresh progress shows until PLAYLIST_EXPANDED or ERROR_EXPANDING
     * arrives.
     */
    private void expandPlaylist() {
        // Start the playlist manager service to expand the playlist.
        Intent intent = new Intent(
                "com.VelviFen.Audio273939.PlaylistManager.action.EXPAND",
                null,
                this.getApplicationContext(),
                Audio273939_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        // onCreate uses the same name when it builds the list directly from resources.
        builder.name = "Audio273939/playlist_9";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        // The receiver later reads the finished list back from this same shared slot through
        // getSharedPlaylist.
        Audio273939_PlaylistManager.setSharedPlaylist(builder.build());

        intent.putExtra("com.VelviFen.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio273939_track_files);
        intent.putExtra("com.VelviFen.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio273939_track_titles);
        intent.putExtra("com.VelviFen.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio273939_track_descriptions);
        intent.putExtra("com.VelviFen.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio273939_track_types);

        intent.putExtra("com.VelviFen.PlaylistManager.extra.FILENAME", "Audio273939_playlist.json");
        intent.putExtra("com.VelviFen.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Start the expand operation.
        startService(intent);

        showRefreshButton();
    }

    // Show or hide the progress "refresh" action menu item.
    private void showRefreshButton() {
        // Before the options menu exists the request is only remembered, and onCreateOptionsMenu
        // replays it.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshButton() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * A missing key falls back to SEQUENTIAL, and valueOf throws for a stored name that is not a
     * ShuffleMode constant; null is returned only when no preferences object is available.
     */
    private Playlist.ShuffleMode loadShuffleModePref() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String shuffleState = prefs.getString(
                    "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(shuffleState);
        }
        return result;
    }

    /**
     * Same scheme as the shuffle preference, with OFF as the default when nothing is stored.
     */
    private Playlist.RepeatMode loadRepeatModePref() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatState = prefs.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(repeatState);
        }
        return result;
    }

    /**
     * The stored preference wins; only when none is available does the mode come from the
     * playlist, then the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleModePref();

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

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatModePref();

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

    /**
     * Applies the mode to both this list and the service's list, redraws the indicator, stores the
     * choice and optionally shows a toast. Choosing SHUFFLE reshuffles this list every time.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String text) {
        // Save the shuffle mode to the playlist and the service.
        Playlist p;
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // The service's list is handled separately because it may be a different object from ours.
        p = null;
        if (audioService != null) {
            p = audioService.getPlaylist();
        }
        if (p != null) {
            p.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Re-shuffle the service playlist unless it matches ours.
                if (playlist != null ? !p.hasSameOrder(playlist) : true) {
                    p.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the preference is on disk before the toast
                // appears.
                editor.commit();
            }
        }

        // Show the toast notification for how shuffle is set
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * Unlike shuffle, repeat is given to the service through setRepeatMode instead of by changing
     * the service's list object.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String text) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        // Show the toast notification for how playlist repeating is set
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * SHUFFLE only recolours the button with the accent; every other mode restores the shuffle
     * drawable in the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton image = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (image != null) {
            switch (mode) {
                case SEQUENTIAL:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The drawable and colour together show the mode: OFF is the plain icon in tint, ONE_TRACK the
     * repeat-one icon in accent, ALL_TRACKS the plain icon in accent.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            switch (mode) {
                case OFF:
                    // Set off repeat icon.
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    // Set repeat track icon.
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                // ALL_TRACKS differs from OFF only by colour; the final filter is the accent with
                // SRC_IN.
                case ALL_TRACKS:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(ThemeUtils.resolveColor(
                            this, R.attr.colorPrimary));
                    image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Stores the first fully visible row in the activity-private preferences; NO_POSITION, for
     * example with an empty list, becomes 0. The list's play state and current index are stored
     * alongside, and playbackState must not be null.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            // Save the list position
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Only the row index is read back; a missing value scrolls to row 0.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * True only when the service and a playlist exist and the service holds the same playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * A null or empty file name counts as missing without touching the file system; otherwise the
     * service maps the name to its path.
     */
    private boolean isCachedFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * Asks the manager to load the stored list file with the given maximum age; onCreate passes
     * one day, or 0 while a track info dialog is showing or pending, and onRestart passes one day.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // Start the playlist manager service to load the playlist.
        Intent intent = new Intent(
                "com.VelviFen.Audio273939.PlaylistManager.action.LOAD",
                null,
                this,
                Audio273939_PlaylistManager.class);
        intent.putExtra("com.VelviFen.PlaylistManager.extra.FILENAME", "Audio273939_playlist.json");
        intent.putExtra("com.VelviFen.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The current list is put in the shared slot before the service is started, so the save
     * request finds the list it should write.
     */
    private void savePlaylist() {
        // Start the playlist manager service to save the playlist.
        Intent intent = new Intent(
                "com.VelviFen.Audio273939.PlaylistManager.action.SAVE",
                null,
                this,
                Audio273939_PlaylistManager.class);
        intent.putExtra("com.VelviFen.PlaylistManager.extra.FILENAME", "Audio273939_playlist.json");

        Audio273939_PlaylistManager.setSharedPlaylist(playlist);

        startService(intent);
    }

    /**
     * Refreshes seek bar and current time, then reposts itself every 1000 ms while the service is
     * playing. A position of -1 shows 0:00, and the seek bar clamps the negative progress to its
     * minimum.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Post a delayed message to update the seek bar and
                        // current track position.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Looks the seek bar up again on every call, since onStop clears it. When the service plays
     * this list the bar is enabled, ranged to the duration and positioned, the title and times are
     * set and a seek listener is installed; otherwise everything resets to zero and no_track.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                // Set the seek bar range and position.
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // Set the track title if it hasn't been set yet.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String current;

                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        current = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                        current = "0:00";
                    }
                    setCurrentTimeText(current);

                    // A duration of -1 shows 0:00 as the total time.
                    int totalPosition = audioService.getDuration();
                    String total;
                    if (totalPosition != -1) {
                        total = TimeFormatter.format(totalPosition);
                    } else {
                        total = "0:00";
                    }
                    setTotalTimeText(total);

                    if (audioService.isPlaying()) {
                        // Post a delayed message to update the seek bar and
                        // current track position.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Let the user change the seek bar when enabled.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {

                            @Override
                            public void onProgressChanged(SeekBar seekBar,
                                                          int progress, boolean fromUser) {
                                // Seek only in the track of our own playlist.
                                if (fromUser && audioService != null) {
                                    if (isPlayingThisPlaylist()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTimeText(TimeFormatter.format(progress));
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        });

                // Buttons match the service's actual play state once the bar is set up.
                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                // Update the state of the seek bar.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                // The rows are redrawn so none of them keeps a stale play indicator.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Like the other setters, the view is found lazily and the text is silently skipped when the
     * layout has no such view.
     */
    private void setCurrentTimeText(String s) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    private void setTotalTimeText(String s) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }

    /**
     * statusText is stored before the view lookup, so comparisons and the saved state see the text
     * even without a title view.
     */
    private void setTrackTitle(String s) {
        statusText = s;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(s);
        }
    }

    /**
     * Ringtone setting needs external storage mounted; other states such as read-only fail this
     * check.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState()
        );
    }

    /**
     * Defaults to true when no TelephonyManager is available; false only when the device reports
     * PHONE_TYPE_NONE.
     */
    private boolean isPhoneActive() {
        boolean result = true;

        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            result = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return result;
    }

    /**
     * Accepts only the three RingtoneManager types used here and throws for any other value;
     * callers always pass these constants.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int stringRes;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringRes = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_ALARM:
                stringRes = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                stringRes = R.string.notification_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(stringRes);
    }

    /**
     * Checks in order: storage mounted, playlist present, valid item, not a live stream, then
     * phone capability for ringtones. It hands the item, folder and type to SetRingtoneService,
     * and every failed check shows its own long toast instead.
     */
    private void startSetRingtone(int position, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG
                        ).show();
                    } else {
                        // A ringtone can only be set on a device with a phone.
                        if (isPhoneActive() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            // Notification and alarm sounds are allowed on devices without a
                            // phone; only the ringtone type needs one.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.VelviFen.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.VelviFen.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.VelviFen.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * Remember which action and row wait for a permission answer or the settings screen; -1 means
     * nothing pending, and every outcome resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * With storage permission granted the action runs at once and the pending values are cleared.
     * Otherwise the system request, preceded by a rationale dialog when Android suggests one, is
     * answered in onRequestPermissionsResult using the same request code.
     */
    private void requestStorageAndSet(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // Check if we have write permission
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case REQUEST_RINGTONE:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_NOTIFICATION_SOUND:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_ALARM_SOUND:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        // The inner listener reads pendingRequestCode, which was
                                        // set to requestCode at the start of this method.
                                        ActivityCompat.requestPermissions(Audio273939.this,
                                                new String[]{permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelled.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
    }

    /**
     * Settings.System.canWrite exists from Android M on; older versions grant the permission at
     * install, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Opens the system screen for modifying system settings; the answer comes back in
     * onActivityResult, which continues to the storage step with the remembered action and row.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI lets the settings screen open directly on this
                                // app's entry.
                                intent.setData(Uri.parse("package:com.VelviFen"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelled.
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * OK and Cancel share one callback that tells them apart by the which argument; dismissing by
     * back or outside touch goes to the cancel listener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener callback,
                                   Dialog.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, callback)
                .setNegativeButton(android.R.string.cancel, callback)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Leaves the time visible; when the time view was never looked up nothing is stopped, and the
     * blinker has had nothing to toggle either.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Yields "audio_event".
     */
    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The share item is pinned as an always-shown action with its icon, and the refresh item stays
     * only for expandable playlists; a progress request made before the menu existed is applied
     * here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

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
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshButton();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Runs each time the menu opens, checking the radio entry matching the current modes; any
     * shuffle mode other than SEQUENTIAL shows as on.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Show the current shuffle mode.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();

            if (submenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int itemId = (mode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem checkedItem = submenu.findItem(itemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();

            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int itemId;
                switch (mode) {
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case OFF:
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem checkedItem = submenu.findItem(itemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Repeat entries act only when a playlist exists; otherwise they fall through to super. The
     * shuffle entries leave handled false, so super's result is returned for them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            // The list position is saved before re-expanding, so refreshList can scroll back once
            // the expanded list arrives.
            case R.id.refresh:
                // Save the current list position.
                saveListPosition();
                // Expand the playlist again in the service.
                expandPlaylist();

                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.share:
                String text = "";
                // With a prepared service the text is listening_to with the now-playing text, then
                // a space and the item's uri when shareable; without one it falls back to the
                // list's current item.
                if (audioService != null && audioService.isPrepared()) {
                    // Link to the item currently playing.
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track))) {

                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    // If there's a URL add that.
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (text.length() > 0) text += " ";
                        text += audioItem.uri;
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Link to the item that was previously playing.
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }

                // Nothing to share, so the app name is used through appNameResId.
                if (text.length() == 0) {
                    // No playlist has been started. Link to the app.
                    text = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;

            // Stop goes to the service as an intent; without a service the item is still reported
            // handled.
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(
                            audioService.getStopAction(), null,
                            Audio273939.this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // This entry only shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;

        }
        return handled || super.onOptionsItemSelected(item);
    }

    // RowClickListener
    @Override
    public final void onItemClick(int index) {
        // Negative indices, such as a row without an adapter position, are ignored.
        if (index < 0) return;

        playTrackAt(index);

        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    // Context menu group of the track info item.
    private static final int MENU_INFO = 6;

    // RowContextListener
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Each entry encodes the action as its group id and the row index as its item id, which
        // onContextItemSelected decodes. Track info needs a non-null item, and the ringtone entry
        // also needs a phone.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_INFO, index, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isPhoneActive()) {
                menu.add(REQUEST_RINGTONE, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(REQUEST_NOTIFICATION_SOUND, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(REQUEST_ALARM_SOUND, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Decodes the item id as the row index and the group id as the action; known groups return
        // true, unknown groups and an index of -1 go to super.
        int index = item.getItemId();
        if (index != -1) {
            Intent serviceIntent;

            int action = item.getGroupId();
            switch (action) {
                // Only the item is stored here; onPrepareDialog for the progress dialog starts the
                // actual fetch.
                case MENU_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            pendingTrackInfoItem = audioItem;
                            // Show progress dialog. The dialog will be removed
                            // when done or canceled.
                            showDialog(DIALOG_GETTING_TRACKINFO);
                        }
                    }
                    break;

                // Write settings access is sought first, then storage permission, and the ringtone
                // service starts only after both.
                case REQUEST_ALARM_SOUND:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSet(action, index);
                        } else {
                            requestWriteSettingsPermission(action, index);
                        }
                    }
                    break;

                case REQUEST_NOTIFICATION_SOUND:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSet(action, index);
                        } else {
                            requestWriteSettingsPermission(action, index);
                        }
                    }
                    break;

                case REQUEST_RINGTONE:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSet(action, index);
                        } else {
                            requestWriteSettingsPermission(action, index);
                        }
                    }
                    break;

                // Shares one row's text, falling back to the app name when buildNowPlayingText
                // returns an empty string.
                case 4:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String text = buildNowPlayingText(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to,
                                            AppUtils.getAppName(this, appNameResId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(
                                        this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                // Downloads the row and plays it when done: the play intent and a playlist reload
                // intent are wrapped as PendingIntents for the cache service to fire later. Each
                // PendingIntent gets its own request code from RequestCodes.next(), since
                // PendingIntents matching except for extras would otherwise be treated as the
                // same.
                case 11:
                    // Download the item and play it when done.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            int requestCode = RequestCodes.next();
                            // Start playing the selected position when done.
                            Intent autoplayIntent = new Intent(
                                    "com.VelviFen.audio.action.PLAY", null,
                                    Audio273939.this, AudioService.class);
                            autoplayIntent.putExtra(
                                    "com.VelviFen.extra.TRACK_INDEX", index);
                            autoplayIntent.putExtra(
                                    "com.VelviFen.extra.PLAYER_TYPE", 0);
                            if (playlist != null)
                                autoplayIntent.putExtra(
                                        "com.VelviFen.extra.PLAYLIST_ID", playlist.id);
                            autoplayIntent.putExtra(
                                    "com.VelviFen.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio273939_PlaylistManager.getActionPrefix());
                            if (audioItem.title != null && !audioItem.title.isEmpty())
                                autoplayIntent.putExtra("com.VelviFen.extra.TITLE", audioItem.title);

                            Intent loadIntent = Audio273939_PlaylistManager
                                    .createLoadIntent(this, "Audio273939_playlist.json");
                            PendingIntent loadPendingIntent = PendingIntent.getService(
                                    this, RequestCodes.next(), loadIntent, 0);

                            autoplayIntent.putExtra(
                                    "com.VelviFen.extra.PLAYLIST_LOAD_INTENT",
                                    loadPendingIntent
                            );

                            PendingIntent pendingIntent = PendingIntent.getService(
                                    this, requestCode, autoplayIntent, 0);
                            if (pendingIntent != null) {
                                // The bound cache service is called directly; otherwise a download
                                // intent with the auto play intent starts it.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, pendingIntent);

                                } else {
                                    // Start the service with a download intent.
                                    Intent startIntent = new Intent(
                                            "com.VelviFen.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    startIntent.putExtra("com.VelviFen.extra.FROM_URI",
                                            audioItem.uri);
                                    startIntent.putExtra("com.VelviFen.extra.AUTOPLAY", true);
                                    startIntent.putExtra("com.VelviFen.extra.AUTOPLAY_INTENT",
                                            pendingIntent);

                                    startService(startIntent);
                                }
                                analyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                        (R.string.error_unable_to_start_audio_service),
                                        Toast.LENGTH_LONG
                                ).show();
                            }
                        }
                    }
                    break;

                // Both groups play the chosen row.
                case 14:
                case 15:
                    playTrackAt(index);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pauses only when the row is the current item of this list in the service; other
                // rows are ignored.
                case 16:
                    // If our playlist is playing this track, pause it.
                    if (audioService != null && playlist != null) {
                        if (isPlayingThisPlaylist() && playlist.isCurrentIndex(index)) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            serviceIntent = new Intent(
                                    audioService.getPauseAction(), null,
                                    Audio273939.this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;

                // Stops only when the row is the current item of this list in the service.
                case 17:
                    // If our playlist is playing this track, stop it.
                    if (audioService != null && playlist != null) {
                        if (isPlayingThisPlaylist() && playlist.isCurrentIndex(index)) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);

                            serviceIntent = new Intent(
                                    audioService.getStopAction(), null,
                                    Audio273939.this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;

                // When the row is the current playing item it is rewound to 0 as well; in both
                // paths its cached size is reset to 0 and the rows are redrawn, provided the cache
                // service is bound.
                case 18:
                    if (audioService != null && playlist != null) {
                        if (isPlayingThisPlaylist() && playlist.isCurrentIndex(index)) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getItemKey(index), 0);
                            }
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getItemKey(index), 0);
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Downloads without auto play, directly through the bound cache service or by
                // starting it with an intent.
                case 12:
                    // Download the selected item.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                // Call the cache service directly.
                                audioCacheService.downloadFile(audioItem.uri);
                            } else {
                                // Start the service with a download intent.
                                serviceIntent = new Intent(
                                        "com.VelviFen.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.VelviFen.extra.FROM_URI",
                                        audioItem.uri);
                                serviceIntent.putExtra("com.VelviFen.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; without it nothing happens.
                case 13:
                    // Stop the file download.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                // Deletes the cached copy, through the bound service or by starting it with a
                // delete intent.
                case 19:
                    // Delete the item from the cache directory.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioCacheService == null) {
                                serviceIntent = new Intent(
                                        "com.VelviFen.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.VelviFen.extra.FROM_URI",
                                        audioItem.uri);
                                startService(serviceIntent);
                            } else {
                                audioCacheService.deleteFile(audioItem.uri);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    // AndromoActivity
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // The static checker is asked with the "material" argument whether the parent screen can
        // be reached.
        return parentChecker.isReachable(this, "material");
    }

    // AndromoActivity
    @Override
    public String[] getParentClassNamesArray() {
        // The parent screen class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    // AndromoActivity
    @Override
    protected void setContentView() {
        // audio_main holds the ViewStub that onCreate inflates into the music controls.
        setContentView(R.layout.audio_main);
    }

    // AndromoActivity
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    // AndromoActivity
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    // AndromoActivity
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio273939_activity_title);
    }

    // AndromoActivity
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    // AndromoActivity
    @Override
    protected void onToolbarSwatchReady(int color, int fontColor) {
        // A colour of -1 leaves the controls background as it was; the font colour goes to
        // applyThemeColors, where -1 again means the toolbar theme colour.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(fontColor);
    }

    /**
     * With a title, any of artist, album and year follow in parentheses: for example, title Song,
     * artist A and year 1999 give "Song (A, 1999)". A shareable uri is appended after a space.
     * Without a title only the uri is used, whether shareable or not, and the result is always
     * formatted with listening_to.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String info = "";
        if (audioItem != null) {
            String nowPlaying = audioItem.title;
            if (nowPlaying != null && nowPlaying.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    info += nowPlaying + " (";
                    if (hasArtist) {
                        info += artist;
                        if (hasAlbum) {
                            info += ", " + album;
                        }
                        if (hasYear) {
                            info += ", " + year;
                        }
                    } else if (hasAlbum) {
                        info += album;
                        if (hasYear) {
                            info += ", " + year;
                        }
                    } else if (hasYear) {
                        info += year;
                    }
                    info += ")";
                } else {
                    info = nowPlaying;
                }

                // Append the item's URI if it can be shared.
                if (audioItem.hasShareableUri()) {
                    if (info.length() > 0) {
                        info += " ";
                    }
                    info += audioItem.uri;
                }
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    info = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, info);
    }

    // AndromoActivity.Main
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Back from the settings screen the permission is checked again: if granted and an action
        // is pending, it continues to the storage step, and if refused the pending action is
        // dropped; super runs in all cases.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            // Check permission.
            if (canWriteSettings()) {
                // Accepted.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStorageAndSet(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                // Rejected.
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // grantResults can be empty when the request is interrupted, so the length is checked
        // before reading the first result. The pending values are cleared after every code,
        // including ones handed to super.
        switch (requestCode) {
            case REQUEST_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_NOTIFICATION_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_ALARM_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Item whose info is being fetched; it is saved as a parcelable so a recreated progress dialog
     * can start the fetch again.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Uri of the last stream whose metadata fetch failed with a recorded code; volatile so a write
     * from the Downloader callback is visible to other threads.
     */
    volatile String lastBadHtml;
    /**
     * The running info task, cancelled when its progress dialog is cancelled or the activity is
     * destroyed.
     */
    InfoTask trackInfoTask;

    /**
     * True while the info dialog is shown; saved across recreation, it also makes onCreate load
     * with a maximum age of 0.
     */
    boolean showingTrackInfo;

    /**
     * A null uri counts as bad, so a live stream without a uri gets basic info without a fetch.
     */
    private boolean differsFromLastBad(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    // Fills the track info fields for a stream item.
    private void fillStreamTrackInfo(AudioItem nextItem, StreamInfo streamInfo) {
        // The empty StreamInfo is recognised by identity. With a song title the text is the item
        // title, a blank line and the song title; the listener, peak, maximum and bitrate lines
        // follow the online or offline status.
        if (streamInfo != null &&
                streamInfo != StreamInfo.empty()) {
            String newLine = System.getProperty("line.separator");
            if (streamInfo.getSongTitle().length() > 0) {
                trackInfoTitle = nextItem.title + newLine + newLine + streamInfo.getSongTitle();
            } else {
                trackInfoTitle = nextItem.title;
            }

            String statusString = getString(streamInfo.status != 0 ? R.string.metadata_status_online :
                    R.string.metadata_status_offline);
            trackInfoShoutcast = statusString + newLine +
                    getString(R.string.metadata_current_listeners, streamInfo.currentListeners,
                            streamInfo.uniqueListeners) + newLine +
                    getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + newLine +
                    getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + newLine +
                    getString(R.string.metadata_bitrate, streamInfo.bitrate);
        } else {
            trackInfoTitle = nextItem.title;
            trackInfoShoutcast = "";
        }
        // Streams carry no tag data, so the artist, album and year sections are emptied and will
        // be hidden.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";

        trackInfoDescription = nextItem.description;
    }

    /**
     * The task and pending item are cleared right away, while the dialog work is posted to the
     * main thread handler because this can be called from a background callback.
     */
    void showTrackInfo(final AudioItem nextItem, final StreamInfo streamInfo) {
        // Display the information we have.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before the info dialog is shown, so both are
                    // never on screen together.
                    removeDialog(DIALOG_GETTING_TRACKINFO);

                    fillStreamTrackInfo(nextItem, streamInfo);

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACKINFO);
                    differsFromLastBad(nextItem.uri);
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Obtained before onStart registers the receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio273939_activity_title);

        // Inflates the music controls into the stub; with NO_ID the inflated view keeps the id
        // from its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) button.setOnClickListener(this);

        // recyclerView is looked up here once; other methods use it without null checks.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The app name resource is found once and later used when nothing else can be shared.
        if (appNameResId == -1) {
            appNameResId = AppUtils.getAppNameResId(this);
        }

        // Whether a track info dialog is showing or about to be shown.
        boolean trackInfoPending;
        // Restores the dialog and status fields saved by onSaveInstanceState under matching keys.
        // A restored pending item also counts as a pending info dialog.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                trackInfoPending = true;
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
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Auto play is taken only from a fresh launch, so recreating the screen, for example
            // on rotation, does not restart a track.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }
        refreshPending = false;

        // While the manager is already loading, no new request is made: the expandable flag is
        // recomputed only on a fresh start, and progress is shown if an expansion is running.
        if (!Audio273939_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio273939_track_types,
                    R.array.Audio273939_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is one day; 0 is passed when a track info dialog is showing or
                // pending.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // Build the playlist directly from the resources.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Audio273939/playlist_9";
                Playlist.PlaylistExpander tracks = builder.addTracks(this, R.array.Audio273939_track_files,
                        R.array.Audio273939_track_titles,
                        R.array.Audio273939_track_descriptions,
                        R.array.Audio273939_track_types);
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio273939_track_types, R.array.Audio273939_track_files);
            }
            if (Audio273939_PlaylistManager.isExpanding(this)) {
                showRefreshButton();
            }
        }

        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // Called last so the controls inflated from the stub are tinted too.
        applyThemeColors(-1);
    }

    @Override
    public void onStart() {
        // The service is bound with BIND_AUTO_CREATE and the START action, and the three receivers
        // are registered once per start; onStop undoes all of these.
        super.onStart();

        // On start, get the preferences and bind the player service.
        playerType = PodcastPreferences.getPlayerType(this);

        // Skipped when a bind is already in progress, for example after playTrackAt bound the
        // service.
        if (!serviceBound && !bindPending) {
            // Service not bound yet. If not started will start.
            bindPending = true;
            Intent intent = new Intent(
                    "com.VelviFen.audio.action.START", null,
                    Audio273939.this, AudioService.class);
            intent.putExtra("com.VelviFen.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Register a broadcast receiver for receiving changes from the
        // service.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.VelviFen.broadcast.STATE_CHANGED");
            filter.addAction("com.VelviFen.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.VelviFen.broadcast.POSITION_CHANGED");
            filter.addAction("com.VelviFen.broadcast.TRACK_CHANGED");
            filter.addAction("com.VelviFen.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // SetRingtone broadcast receiver.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.VelviFen.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.VelviFen.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Playlist manager broadcast receiver.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.VelviFen.Audio273939.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.VelviFen.Audio273939.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.VelviFen.Audio273939.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.VelviFen.Audio273939.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.VelviFen.Audio273939.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Until the service connects this shows the idle state; onServiceConnected calls it again.
        updateSeekBar();
    }

    // Activity
    @Override
    public void onResume() {
        super.onResume();
    }

    // Activity
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private Toast toast = null;

    /**
     * Initial colours in use until applyThemeColors runs; accentColor keeps this value when no
     * accent is given and no toolbar theme resolves.
     */
    private int accentColor = -536870913;
    private int tintColor = -536870913;

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    // Activity
    @Override
    public void onPause() {
        // The list position is saved on every pause, so it survives both leaving and recreating
        // the screen.
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    private int displayRotation = -1;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change hands over an instance; onPause clears the flag again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists are refreshed: an EXPANDED status re-expands, a SAVED status
        // reloads if the file is older than 24 * 60 * 60 * 1000 = 86400000 ms, that is, one day.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio273939_PlaylistManager.readStatus(this);
            // Check if should initiate expanding the playlist.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Reload the saved playlist if it is more than a day old.
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    public void onStop() {
        // Saves the list unless a save is already running, cancels the cache sync, unbinds the
        // service and unregisters all receivers. Cached views are cleared so they are looked up
        // again, and the refresh progress and blinking stop.
        super.onStop();

        if (playlistExpandable && !Audio273939_PlaylistManager.isSaving(this)) {
            // Save (the possibly expanded) the playlist.
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The service is unbound even while the bind is still pending, then both flags are reset
        // so onStart binds anew.
        if (serviceBound || bindPending) {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        hideRefreshButton();
        stopBlinking();
    }

    @Override
    public void onDestroy() {
        // The info task is cancelled before super so no callback posts dialogs to a destroyed
        // activity; clearing audioService makes later checks see no service.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves dialog and status fields under the keys onCreate reads; the scroll offset is
        // refreshed from the live scroll view only while the info dialog is visible.
        super.onSaveInstanceState(outState);

        // Save the state of dialogs.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // For the info dialog, each section with its heading and divider line is shown only when
        // its text is non-empty. For the progress dialog, the fetch for the pending item starts
        // here: stream metadata for live streams, or tag data from an asset or file.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            // Track info dialog.
            case DIALOG_TRACKINFO:
                if (showingTrackInfo && trackInfoView != null) {

                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String trackTitle;
                        // A missing title shows the track_has_no_title text instead.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            trackTitle = trackInfoTitle;
                        } else {
                            trackTitle = getString(R.string.track_has_no_title);
                        }
                        textView.setText(trackTitle);
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);

                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Show the artist name if it has one.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    // Show the album name if it has one.
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    // Show the year if it has one.
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    // Show the Shoutcast data if it has any.
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    // Show the description and restore the scroll position.
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView)
                                    trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new description has
                                // been laid out; scrolling earlier would be limited by the old
                                // content height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                }
                break;

            // Progress dialog for getting track info. Check if item exists,
            // and if it does then get track info.
            case DIALOG_GETTING_TRACKINFO: {
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    // A live stream is fetched only if its uri differs from the last failed one;
                    // otherwise basic info shows straight away.
                    if (item.type.isLiveStream()) {
                        // Fetch the stream metadata unless the last attempt for
                        // this item failed; then show the basic info only.
                        if (differsFromLastBad(item.uri)) {
                            pendingTrackInfoItem = item;
                            Downloader task = new Downloader(new Downloader.Listener() {
                                @Override
                                public void onStreamInfo(StreamInfo info) {
                                    showTrackInfo(item, info);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // Only error codes -3 and -1 record the url, so the next info
                                    // request for that stream skips the fetch.
                                    if (code == -3 || code == -1) lastBadHtml = url;
                                }
                            });
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        pendingTrackInfoItem = item;
                        TrackInfoListener listener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(final TrackInfo tags) {
                                // The tags are copied into final locals before the task and
                                // pending item are cleared, and the dialog work is posted to the
                                // main thread.
                                final String title = tags.title;
                                final String album = tags.album;
                                final String artist = tags.artist;
                                final String year = tags.year;
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACKINFO);
                                            // An empty or null tag title falls back to the
                                            // playlist item's title.
                                            trackInfoTitle = title != null && title.length() > 0
                                                    ? title : item.title;
                                            trackInfoAlbum = album;
                                            trackInfoArtist = artist;
                                            trackInfoYear = year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACKINFO);
                                        }
                                    });
                                }
                            }
                        };
                        // Asset paths are prefixed with the playlist folder when one is set:
                        // folder music and uri a.mp3 give music/a.mp3.
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;
                            try {
                                String uri = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                                // openFd throws an IOException when the asset is missing or stored
                                // compressed; the catch then shows only the item's basic info.
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    // Show the basic info of the item.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACKINFO);
                                            fillStreamTrackInfo(item, null);
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACKINFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            FileInfoTask task = new FileInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACKINFO);
                        }
                    });
                }
                break;
            }

        }
    }

    // Activity
    @Override
    protected Dialog onCreateDialog(final int id) {
        // Builds the two dialogs: the info dialog inflates a new trackInfoView, and both its OK
        // button and cancel clear showingTrackInfo.
        Dialog dialog = null;
        switch (id) {
            // Track info dialog.
            case DIALOG_TRACKINFO:
                // Inflate the layout the track info is shown in.
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view replaces any earlier one, so onPrepareDialog and onSaveInstanceState
                // always use the one attached to the current dialog.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Dismiss
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Canceled.
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            // Progress dialog for getting track info.
            case DIALOG_GETTING_TRACKINFO:
                // Cancelling cancels the running task and removes the dialog, so the next request
                // builds a new one and onPrepareDialog starts a new fetch.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACKINFO);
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
    protected void onUserLeaveHint() {
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        Intent serviceIntent;
        int id = view.getId();

        // Play hands this list to the service and starts its current index, or 0 without a list;
        // with no service the tap does nothing.
        if (id == R.id.play) {
            if (audioService != null) {
                // Hand the playlist to the service and resume playing
                // from the current track.
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;

                Intent intent = new Intent(
                        audioService.getPlayAction(), null,
                        Audio273939.this, audioService.getClass());
                intent.putExtra("com.VelviFen.extra.TRACK_INDEX", playlist != null ?
                        playlist.getCurrentIndex() : 0);
                intent.putExtra("com.VelviFen.extra.PLAYER_TYPE", 0);
                startService(intent);
                analyticsEventName();

                getActivityTitleForAnalytics();
                return;
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                serviceIntent = new Intent(
                        audioService.getPauseAction(), null,
                        Audio273939.this, audioService.getClass());
                startService(serviceIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                serviceIntent = new Intent(
                        audioService.getStopAction(), null,
                        Audio273939.this, audioService.getClass());
                startService(serviceIntent);
            }
        } else if (id == R.id.prev) {
            // While this list plays, prev and next go to the service; otherwise only the list's
            // cursor moves and the rows redraw, without starting playback.
            if (isPlayingThisPlaylist()) {
                serviceIntent = new Intent(
                        audioService.getPreviousAction(), null,
                        Audio273939.this, audioService.getClass());
                startService(serviceIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                serviceIntent = new Intent(
                        audioService.getNextAction(), null,
                        Audio273939.this, audioService.getClass());
                startService(serviceIntent);

            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggle shuffle.
            Playlist.ShuffleMode mode = getShuffleMode();
            // Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step showing its
            // toast.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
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
}
