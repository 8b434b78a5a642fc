/*
 * Runs an audio playlist screen. It builds or loads a playlist, shows it in a RecyclerView and
 * passes play, pause, seek, shuffle and repeat choices to a bound AudioService. Loading and
 * expanding the playlist go through Audio273188_PlaylistManager, which reports back with local
 * broadcasts handled by PlaylistManagerReceiver; AudioServiceReceiver copies playback state into
 * the controls. Most methods share the playlist and audioService fields, and many actions reach
 * the service only when isPlaylistPlaying shows it holds this screen's playlist. Row context menus
 * set sounds through a permission chain, share tracks, open track-detail dialogs 2 and 3, and
 * manage cached downloads.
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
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
 * Serves as its own view-click, row-click and row-context-menu listener, which is why refreshList
 * passes this activity three times to the PlaylistAdapter constructor.
 */
public class Audio273188 extends AndromoActivity implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean initialized = true;
    /**
     * One static checker shared by every instance of this screen; isParentReachable asks it with
     * the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Both colors are overwritten by applyThemeColors, first at the end of onCreate and again on
     * every toolbar swatch, so the starting value only matters before that. The indicator methods
     * tint with them: activeColor for on states, inactiveColor for off states.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * Re-read from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created on first use by showToast and then reused; each later message replaces its text and
     * shows it again instead of creating another Toast.
     */
    private Toast toast = null;
    /**
     * The four sound and share flags are checked twice: when onCreateItemContextMenu adds an
     * entry, and again in onContextItemSelected before the entry acts.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the toolbar share item is kept or removed.
     */
    private boolean shareActionEnabled = true;

    /**
     * Text for the track info dialog (id 2). It is written by showTrackInfoDialog or the
     * onTrackInfo callback, read by onPrepareDialog, and carried across recreation by
     * onSaveInstanceState and onCreate.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Row whose details are being fetched for dialog 3. It is set before showDialog(3), cleared
     * when the fetch ends or is cancelled, and saved under GettingTrackInfo so a recreated
     * activity knows a fetch was under way.
     */
    AudioItem pendingItem;
    /**
     * The running detail fetch. Cancelling the progress dialog cancels it with interruption, and
     * so does onDestroy.
     */
    InfoTask pendingTask;
    /**
     * URL of the last live stream whose info fetch called onError. isNewHtml compares against it
     * so dialog 3 skips a second fetch of the same URL.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources must be expanded by the playlist manager rather than built in
     * place. onStop saves, and onRestart reloads or re-expands, only when it is set.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played as soon as both a playlist and the service exist;
     * onServiceConnected and refreshList clear it after acting.
     */
    private boolean refreshPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configRetained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's ScrollView. onSaveInstanceState reads it from the live
     * view, and onPrepareDialog reapplies it after layout.
     */
    int trackInfoScrollY;
    /**
     * Last text handed to setTrackTitle. updatePlayerUi and AudioServiceReceiver compare it with
     * the no_track string to decide whether the title should be refreshed or blanked.
     */
    private String statusText;
    private SeekBar seekBar;
    /**
     * -1 until onCreate resolves it; the share actions use it to fall back to the app name.
     */
    int appNameResId = -1;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * serviceBound holds between onServiceConnected and onServiceDisconnected or onStop.
     * bindRequested stops onStart and playTrack from calling bindService again before the first
     * connection arrives. onStop unbinds when either flag is set, then clears both.
     */
    private boolean serviceBound = false;
    private boolean audioCacheBound;
    private boolean bindRequested = false;
    /**
     * Visibility the blinker applies on its next tick; it flips after each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created when the activity is constructed on the main thread, so runnables posted from fetch
     * callbacks run their dialog work on the UI thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none. It is consumed
     * once, by onServiceConnected or refreshList, whichever finds both playlist and service first,
     * and then reset to -1.
     */
    private int autoPlayTrack = -1;
    private int toolbarColor;
    /**
     * pendingRequestCode holds 1, 2 or 3 for ringtone, notification or alarm. pendingRingtoneType
     * holds the playlist row index that onContextItemSelected passed in. Both survive the
     * write-settings screen and the permission dialogs, and are reset to -1 on every outcome.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;
    /**
     * Records that the refresh spinner was asked for before the menu item existed;
     * onCreateOptionsMenu starts the spinner when it finds this set.
     */
    private boolean refreshAnimating;
    /**
     * Keeps the refresh item in the options menu; it is true only for expandable playlists.
     */
    private boolean needRefresh;
    private MenuItem refreshItem;
    private AdController adController;
    /**
     * Cancelled with interruption and dropped in onStop.
     */
    private CacheSyncTask cacheTask;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    boolean showingTrackInfo;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private Playlist playlist;
    private AudioService audioService;

    /**
     * Connection for the playback service. On connect it reconciles the service's playlist with
     * this screen's one, then runs any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service instance is obtained from the reference held by the ServiceBinder. A
            // null result leaves audioService null, and the null checks below then skip the
            // service work.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // The UI is refreshed before the playlists are reconciled, so a paused player starts
            // blinking with the state the service already has.
            updatePlayerUi();
            // A paused player blinks the time text.
            if(audioService != null && isPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if(blinker != null)
                    blinker.start();
            }
            if(playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service that already holds a non-empty playlist is adopted only when it is the
                // same playlist as ours. Taking the service's instance shows its current index and
                // state, and the adapter is rebound to it. A different non-empty playlist in the
                // service is left untouched.
                if(servicePlaylist != null && servicePlaylist.size() != 0) {
                    if(playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if(adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    // A service with no playlist, or an empty one, receives ours. Retries are
                    // reset and auto-play is turned off, so the handover alone starts nothing.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }
                // An intent-requested track wins over refreshPending. Both are cleared after use
                // so a later binding does not play again.
                if(autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if(refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            // The indicators are redrawn from the stored modes, which take precedence over the
            // service's modes in getShuffleMode and getRepeatMode.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Connection for the cache service. On connect, switchCacheFile runs first and then
     * queueMergeAndDelete with the screen-specific file name; cacheSyncTask and the download
     * entries use audioCacheService while it is set.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            audioCacheBound = true;
            audioCacheService.switchCacheFile("audio_cache.dat");
            audioCacheService.queueMergeAndDelete("Audio273188_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            audioCacheBound = false;
            // The ad controller is dropped together with the binding.
            adController = null;
        }
    };

    // Toggles the current time text on and off
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // The time view is looked up lazily by setCurrentTimeText, so ticks before that do
            // nothing and blinkVisible does not flip.
            if(currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Moves the seek bar and time text once per 1000 ms. It re-posts itself only while the service
     * reports isPlaying, so the loop ends on its own once playback stops; updatePlayerUi starts
     * it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if(audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                // -1 means the service has no position; the text then reads 0:00 instead of a
                // formatted -1.
                if(position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if(audioService.isPlaying())
                    seekBar.postDelayed(Audio273188.this.progressUpdater, 1000L);
            }
        }
    };

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.VelviFen.SetRingtoneService.RINGTONE_SET".equals(action))
                "com.VelviFen.SetRingtoneService.ERROR".equals(action);
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Builds the "listening to" share text for one row. A title is followed by its present artist,
     * album and year in brackets, comma-separated; for example title Intro, artist Band, album
     * Live gives "Intro (Band, Live)". A shareable URI is appended after a space. With no title,
     * the URI alone is used.
     */
    private String describeItem(AudioItem item) {
        String description = "";
        if(item != null) {
            String title = item.title;
            if(title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The bracket is added only if at least one of artist, album or year is non-empty;
                // otherwise the title stands alone.
                if(hasArtist || hasAlbum || hasYear) {
                    description = (new StringBuilder()).append(title).append(" (").toString();
                    if(hasArtist) {
                        description = (new StringBuilder()).append(description).append(artist).toString();
                        if(hasAlbum)
                            description = (new StringBuilder()).append(description).append(", ").append(album).toString();
                        if(hasYear)
                            description = (new StringBuilder()).append(description).append(", ").append(year).toString();
                    } else
                    if(hasAlbum) {
                        description = (new StringBuilder()).append(description).append(album).toString();
                        if(hasYear)
                            description = (new StringBuilder()).append(description).append(", ").append(year).toString();
                    } else
                    if(hasYear)
                        description = (new StringBuilder()).append(description).append(year).toString();
                    description = (new StringBuilder()).append(description).append(")").toString();
                } else
                {
                    description = title;
                }
                // Even a description with only a title gets the URI appended after a space when
                // hasShareableUri is true.
                if(item.hasShareableUri()) {
                    if(description.length() > 0)
                        description = (new StringBuilder()).append(description).append(" ").toString();
                    description = (new StringBuilder()).append(description).append(item.uri).toString();
                }
            } else
            {
                // With no title the URI is the whole description. A missing URI leaves it empty,
                // which is still passed to the listening_to format.
                title = item.uri;
                if(title != null && title.length() > 0)
                    description = item.uri;
            }
        }
        // The result is always the listening_to string formatted with the description, never the
        // bare description.
        return getString(com.VelviFen.R.string.listening_to, description);
    }

    /**
     * Second step of the sound chain, after write-settings access. Without storage permission it
     * records the request and asks, showing a rationale dialog first when the platform suggests
     * one, and onRequestPermissionsResult finishes the work. With permission already granted it
     * calls setAsSound at once. In both cases the second argument is the playlist row index.
     */
    private void requestStoragePermission(int requestCode, int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;
        // When the permission is already granted, the request is served immediately below.
        if(android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                showConfirmDialog(getString(com.VelviFen.R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Both dialog buttons share this listener; which tells them apart.
                        // Negative, or any other value, drops the pending request.
                        switch(which) {

                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored pendingRequestCode, which equals requestCode
                                // here, so onRequestPermissionsResult receives 1, 2 or 3.
                                ActivityCompat.requestPermissions(Audio273188.this, new String[] {
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                                }, pendingRequestCode);
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
            else
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            return;
        }
        // Maps request codes to sound types: 1 stays 1 (ringtone), 2 stays 2 (notification), 3
        // becomes 4 (alarm), the same mapping onRequestPermissionsResult uses.
        switch (requestCode) {
            case 1:
                setAsSound(ringtoneType, 1);
                break;

            case 2:
                setAsSound(ringtoneType, 2);
                break;

            case 3:
                setAsSound(ringtoneType, 4);
                break;
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist unless it is older than maxAge
     * milliseconds. The answer comes back to PlaylistManagerReceiver as PLAYLIST_LOADED, or as
     * PLAYLIST_NOT_LOADED, which starts expandPlaylist.
     */
    private void loadPlaylistIfStale(long maxAge) {
        Intent intent = new Intent("com.VelviFen.Audio273188.PlaylistManager.action.LOAD", null, this, com.VelviFen.Audio273188_PlaylistManager.class);
        intent.putExtra("com.VelviFen.PlaylistManager.extra.FILENAME", "Audio273188_playlist.json");
        intent.putExtra("com.VelviFen.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills the track info fields from a live stream's StreamInfo and opens dialog 2. The pending
     * fields are cleared first, so cancelling dialog 3 in the meantime finds no task to cancel.
     * The work is posted to the handler because stream callbacks may arrive off the UI thread.
     */
    void showTrackInfoDialog(final AudioItem item, final StreamInfo info) {
        pendingTask = null;
        pendingItem = null;
        if(handler != null)
            handler.post(new Runnable() {

                @Override
                public final void run() {
                    // Dismisses the progress dialog (id 3) before the info dialog replaces it.
                    removeDialog(3);

                    String shoutcast = null;

                    // StreamInfo.empty() marks a failed or skipped fetch. Only the item's own title
                    // is shown then, and the stream section stays hidden.
                    if(info != null && info != StreamInfo.empty()){
                        // With a song title the text becomes the item title, two line separators,
                        // then the song; for example item Radio and song News give "Radio", a
                        // blank line, then "News".
                        String endl = System.getProperty("line.separator");
                        if(info.getSongTitle().length() > 0)
                            trackInfoTitle = (new StringBuilder()).append(item.title).append(endl).append(endl).append(info.getSongTitle()).toString();
                        else
                            trackInfoTitle = item.title;
                        // Builds the status block: online or offline, current and unique
                        // listeners, peak, maximum and bitrate, each on its own line.
                        // onPrepareDialog shows this section only when the text is non-empty.
                        shoutcast = (new StringBuilder()).append(getString(info.status != 0 ? com.VelviFen.R.string.metadata_status_online : com.VelviFen.R.string.metadata_status_offline)).append(endl).append(getString(com.VelviFen.R.string.metadata_current_listeners, new Object[] {
                                 Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)
                        })).append(endl).append(getString(com.VelviFen.R.string.metadata_peak_listeners, new Object[] {
                                 Integer.valueOf(info.peakListeners)
                }
                )).append(endl).append(getString(com.VelviFen.R.string.metadata_max_listeners, new Object[] {
                                 Integer.valueOf(info.maxListeners)
                }
                )).append(endl).append(getString(com.VelviFen.R.string.metadata_bitrate, new Object[] {
                                 Integer.valueOf(info.bitrate)
                }
                )).toString();
                    }else{
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }

                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are blanked so onPrepareDialog hides those sections
                    // for streams.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) makes onPrepareDialog copy the fields set above into the
                    // dialog views.
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
    }

    /**
     * Applies the mode to this screen's playlist and to the service's one, stores it and shows message
     * as a toast when it is not empty. The stored name is read back with valueOf, so renaming a
     * ShuffleMode constant breaks saved settings.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if(playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // The local playlist is reshuffled each time SHUFFLE is set. Switching back to
            // SEQUENTIAL changes only the mode field here.
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist = null;
        if(audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's copy is shuffled only when there is no local playlist or hasSameOrder
            // reports a different order from the local one.
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
                servicePlaylist.shuffle();
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            android.content.SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                // Stored as the enum name under PLAYLIST_MODE; commit writes synchronously, so
                // getShuffleMode right after this call reads the new value.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if(message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * SHUFFLE keeps whatever drawable the button has and only tints it activeColor. SEQUENTIAL,
     * and any other mode, loads the shuffle icon tinted inactiveColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton)findViewById(com.VelviFen.R.id.indicator_shuffle);
        if(shuffleButton != null) {
            int iconColor;
            switch (shuffleMode) {

                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(com.VelviFen.R.drawable.ic_shuffle_black_24dp));
                    iconColor = inactiveColor;
                    break;
                case SHUFFLE:
                    iconColor = activeColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(com.VelviFen.R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if(audioService != null)
            audioService.setRepeatMode(repeatMode);
        if(playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            android.content.SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if(message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * OFF shows the plain repeat icon tinted inactive, ONE_TRACK shows the repeat-one icon, and
     * ALL_TRACKS shows the plain icon; both repeating modes end tinted activeColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatImage = (ImageView)findViewById(com.VelviFen.R.id.indicator_repeat);
        if(repeatImage != null) {
            int iconColor;
            switch (repeatMode) {

                case OFF:
                    repeatImage.setImageDrawable(getResources().getDrawable(com.VelviFen.R.drawable.ic_repeat_black_24dp));
                    iconColor = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatImage.setImageDrawable(getResources().getDrawable(com.VelviFen.R.drawable.ic_repeat_one_black_24dp));
                    iconColor = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatImage.setImageDrawable(getResources().getDrawable(com.VelviFen.R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(ThemeUtils.resolveColor(this, com.VelviFen.R.attr.colorPrimary));
                    iconColor = activeColor;
                    break;
                default:
                    repeatImage.setImageDrawable(getResources().getDrawable(com.VelviFen.R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Both listener calls receive the same onClick, so callers tell the buttons apart by
     * which.
     */
    private void showConfirmDialog(String message, android.content.DialogInterface.OnClickListener onClick, android.content.DialogInterface.OnCancelListener onCancel) {
        (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, onClick).setNegativeButton(android.R.string.cancel, onClick).setOnCancelListener(onCancel).create().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the caller reports playing
     * and the service holds this playlist, so playback of another playlist shows play here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean visible = playing;
        if(visible)
            visible = isPlaylistPlaying();
        if(playButton == null)
            playButton = (ImageButton)findViewById(com.VelviFen.R.id.play);
        if(playButton != null)
            if(visible)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(com.VelviFen.R.id.pause);
        if(pauseButton != null) {
            if(visible)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    // True when the cached file exists on disk
    private boolean cachedFileExists(String fileName) {
        // Needs a bound cache service and a non-empty name; the file path comes from the service's
        // getItemPath.
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * True for a non-null URL that differs from the last one whose stream info fetch failed.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * First step of the sound chain on platforms where canWriteSettings is false. It records the
     * request, asks for confirmation, and on OK opens the system write-settings screen for this
     * package with request code 50; onActivityResult then continues with requestStoragePermission.
     */
    private void requestWriteSettingsPermission(int requestCode, int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;
        showConfirmDialog(getString(com.VelviFen.R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {

                    default:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.VelviFen"));
                        startActivityForResult(intent, 50);
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        });
    }

    // Gives the service the loaded playlist and keeps its current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With no service or no new playlist nothing happens. When the service has no playlist
        // yet, the new one is handed over directly without index or state copying.
        if(audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.prepare();
                // The index is carried over only when the service is not already on our current
                // playlist but is on the same playlist as the newly loaded one; a service on an
                // unrelated playlist keeps it.
                if(!servicePlaylist.matches(playlist)) {
                    if(!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only if the item at that index is the
                    // item the service is playing. Otherwise the playing item is looked up in the
                    // new playlist, first as an item and then by its URI, with -1 when nothing
                    // matches.
                    if(currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if(currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if(currentIndex == -1)
                                currentIndex = newPlaylist.indexOf(currentItem.uri);
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1 or one past the end is not applied, so the new playlist keeps
                    // its own current index.
                    if(newPlaylist.isValidIndex(currentIndex))
                        newPlaylist.setCurrentIndex(currentIndex);
                }
                // The new playlist takes over the service's playback state, so the row showing the
                // playing or paused track stays right after a reload.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Empty or null messages show nothing. The single shared Toast keeps one message on screen at
     * a time.
     */
    private void showToast(String message) {
        if(message != null && message.length() > 0) {
            if(toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if(toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A color of -1 means none was supplied; the primary color of the toolbar theme is used, and
     * activeColor keeps its old value if no toolbar theme resolves. inactiveColor is derived from
     * the toolbar theme's secondary color with activeColor, or equals activeColor when there is no
     * theme. Playback controls and time texts get activeColor, and the shuffle and repeat
     * indicators get inactiveColor.
     */
    private void applyThemeColors(int color) {
        if(color == -1) {
            int themeRes = ThemeUtils.resolveResourceId(this, com.VelviFen.R.attr.toolbar_theme);
            if(themeRes != 0)
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeRes));
        } else
        {
            activeColor = color;
        }
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, com.VelviFen.R.attr.toolbar_theme);
        if(toolbarTheme != 0)
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        ImageView playImage = (ImageView)findViewById(com.VelviFen.R.id.play);
        if(playImage != null)
            playImage.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        ImageView pauseImage = (ImageView)findViewById(com.VelviFen.R.id.pause);
        if(pauseImage != null)
            pauseImage.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        TextView titleText = (TextView)findViewById(com.VelviFen.R.id.track_title);
        if(titleText != null)
            titleText.setTextColor(activeColor);
        TextView currentTimeText = (TextView)findViewById(com.VelviFen.R.id.time_current);
        if(currentTimeText != null)
            currentTimeText.setTextColor(activeColor);
        ImageView prevImage = (ImageView)findViewById(com.VelviFen.R.id.prev);
        if(prevImage != null)
            prevImage.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        ImageView nextImage = (ImageView)findViewById(com.VelviFen.R.id.next);
        if(nextImage != null)
            nextImage.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        ImageView shuffleImage = (ImageView)findViewById(com.VelviFen.R.id.indicator_shuffle);
        if(shuffleImage != null)
            shuffleImage.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        ImageView repeatImage = (ImageView)findViewById(com.VelviFen.R.id.indicator_repeat);
        if(repeatImage != null)
            repeatImage.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        TextView totalTimeText = (TextView)findViewById(com.VelviFen.R.id.time_total);
        if(totalTimeText != null)
            totalTimeText.setTextColor(activeColor);
    }

    /**
     * index is the playlist row and ringtoneType is 1, 2 or 4. Each failure shows a long toast and
     * returns: no mounted storage, no playlist, an invalid row, a live stream, or a ringtone on a
     * device without telephony. Otherwise SetRingtoneService receives the item, the playlist
     * folder and the type.
     */
    private void setAsSound(int index, int ringtoneType) {
        if(isExternalStorageMounted()) {
            AudioItem item = null;
            if(playlist != null) {
                if(playlist.isValidIndex(index))
                    item = playlist.getItem(index);
                if(item != null) {
                    // getSoundTypeName throws IllegalArgumentException for type 3 or unknown
                    // types, so only 1, 2 and 4 may reach this message.
                    if(item.type.isLiveStream()) {
                        Toast.makeText(this, getString(com.VelviFen.R.string.unable_to_set_live_stream, new Object[] {
                            getSoundTypeName(ringtoneType)
                        }), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type (1) needs telephony; notification and alarm sounds
                    // proceed on devices without a phone.
                    if(!hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, com.VelviFen.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        Intent intent = new Intent(this, com.VelviFen.SetRingtoneService.class);
                        intent.putExtra("com.VelviFen.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.VelviFen.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.VelviFen.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else
                {
                    Toast.makeText(this, com.VelviFen.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    return;
                }
            } else
            {
                Toast.makeText(this, com.VelviFen.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
        } else
        {
            Toast.makeText(this, getString(com.VelviFen.R.string.unable_to_set_no_external_storage, new Object[] {
                getSoundTypeName(ringtoneType)
            }), Toast.LENGTH_LONG).show();
            return;
        }
    }

    private void setTotalTimeText(String string) {
        if(totalTimeView == null)
            totalTimeView = (TextView)findViewById(com.VelviFen.R.id.time_total);
        if(totalTimeView != null)
            totalTimeView.setText(string);
    }

    private void setCurrentTimeText(String string) {
        if(currentTimeView == null)
            currentTimeView = (TextView)findViewById(com.VelviFen.R.id.time_current);
        if(currentTimeView != null)
            currentTimeView.setText(string);
    }

    /**
     * Sets the row as current, hands the whole playlist to the service and sends its play action
     * with the index. The item is read through the adapter, so a row the adapter cannot supply, or
     * a missing service, stops before anything is sent.
     */
    private void playTrack(int index) {
        if(playlist != null)
            playlist.setCurrentIndex(index);
        // recyclerView is set in onCreate and is expected to be non-null whenever this runs.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem selectedItem = null;
        if(adapter != null)
            selectedItem = ((PlaylistAdapter)adapter).getItem(index);
        if(selectedItem == null)
            return;
        if(audioService == null) {
            return;
        } else {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.VelviFen.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing titleView forces setTrackTitle to look the view up again.
            titleView = null;
            // Without a binding the play intent is reused to bind, and onServiceConnected
            // refreshes the UI; with one, the UI is refreshed now.
            if(!serviceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            } else {
                updatePlayerUi();
                return;
            }
        }
    }

    /**
     * Records the text in statusText even when the view is missing, so the saved state and the
     * no_track checks still see it.
     */
    private void setTrackTitle(String string) {
        statusText = string;
        if(titleView == null)
            titleView = (TextView)findViewById(com.VelviFen.R.id.track_title);
        if(titleView != null)
            titleView.setText(string);
    }

    /**
     * Turns a sound type into its display name for toasts: 1 ringtone, 2 notification sound, 4
     * alarm sound; 3 and any other value throw IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int resId = 0;
        switch (ringtoneType) {
            case 1:
                resId = com.VelviFen.R.string.ringtone;
                break;
            case 2:
                resId = com.VelviFen.R.string.notification_sound;
                break;
            case 4:
                resId = com.VelviFen.R.string.alarm_sound;
                break;
            case 3:
            default:
                throw new IllegalArgumentException((new StringBuilder()).append("Invalid type: ").append(ringtoneType).toString());
        }
        return getString(resId);
    }


    private static String getEventPrefix() {
        // Lower-cases the word and appends the suffix, giving "audio_event".
        return (new StringBuilder()).append("Audio".toLowerCase()).append("_event").toString();
    }

    /**
     * Requests a fresh expansion of the track resources. A playlist with this screen's name, modes
     * and owner but no tracks is made the manager's current playlist, and the resource array ids
     * travel in the EXPAND intent. The result arrives as PLAYLIST_EXPANDED or an ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.VelviFen.Audio273188.PlaylistManager.action.EXPAND", null, getApplicationContext(), com.VelviFen.Audio273188_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.name = "Audio273188/playlist_6";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        // Must happen before startService, because the manager works on whatever playlist is
        // current when the intent is handled.
        com.VelviFen.Audio273188_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.VelviFen.PlaylistManager.extra.FILES_RES_ID", com.VelviFen.R.array.Audio273188_track_files);
        intent.putExtra("com.VelviFen.PlaylistManager.extra.TITLES_RES_ID", com.VelviFen.R.array.Audio273188_track_titles);
        intent.putExtra("com.VelviFen.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.VelviFen.R.array.Audio273188_track_descriptions);
        intent.putExtra("com.VelviFen.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.VelviFen.R.array.Audio273188_track_types);
        intent.putExtra("com.VelviFen.PlaylistManager.extra.FILENAME", "Audio273188_playlist.json");
        // Asks the manager to save the expanded playlist to the JSON file that loadPlaylistIfStale
        // reads.
        intent.putExtra("com.VelviFen.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner stays until PLAYLIST_EXPANDED, an ERROR_EXPANDING status or onStop hides it.
        showRefreshAction();
    }

    /**
     * The adapter is created on first use and updated afterwards. Auto-play runs only while the
     * service is stopped, or is paused on another playlist; with refreshPending the first track
     * is played instead. Both flags are cleared only when a service and a playlist exist, so a
     * later call can still act on them.
     */
    private void refreshList() {
        if(recyclerView == null)
            return;
        if(recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, com.VelviFen.R.layout.audio_list_row_audio273188));
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(adapter != null)
                adapter.setPlaylist(playlist);
        }
        // Scrolls to the index saved by saveScrollPosition on every refresh, including those that
        // follow playlist broadcasts.
        restoreScrollPosition();
        if(playlist != null && audioService != null) {
            if(autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // With autoPlayTrack 2 and the service stopped, track 2 plays. With the service
                // paused on this same playlist nothing plays, but the request is still dropped.
                if(audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else
            if(refreshPending) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrack(0);
            } else
            {
                return;
            }
            refreshPending = false;
        }
    }

    /**
     * Shared preference file for shuffle and repeat modes, separate from the activity-private file
     * used for the scroll position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.VelviFen.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Stored preferences come first. loadRepeatMode falls back to OFF when no value is stored, so
     * the playlist and service fallbacks run only when getSharedPreferences returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if(repeatMode == null)
            if(playlist != null)
                repeatMode = playlist.repeatMode;
            else
            if(audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        return repeatMode;
    }

    /**
     * Resolved the same way as getRepeatMode, with SEQUENTIAL as the stored default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if(shuffleMode == null)
            if(playlist != null)
                shuffleMode = playlist.shuffleMode;
            else
            if(audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        return shuffleMode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if(prefs != null)
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        return repeatMode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if(prefs != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        return shuffleMode;
    }

    /**
     * Reads listIndex from the activity's own preferences; 0, the top, when none was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if(prefs != null) {
            int i = prefs.getInt("listIndex", 0);
            if(layoutManager != null)
                layoutManager.scrollToPosition(i);
        }
    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible, together with the
     * playlist's state and current index.
     */
    private void saveScrollPosition() {
        if(layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if(prefs != null) {
                android.content.SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if(playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds the same playlist as this screen, whether it is playing,
     * paused or stopped.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Write-settings access needs a runtime grant only from API 23 on; earlier versions report
     * true.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWrite = android.provider.Settings.System.canWrite(this);
        else
            canWrite = true;
        return canWrite;
    }

    /**
     * Reports telephony unless a TelephonyManager exists and its phone type is none; a missing
     * manager counts as telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        boolean signal = true;
        if(telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            signal = false;
        return signal;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * With the menu item present the spinner action view is expanded now and the deferred flag is
     * cleared. Without it, refreshAnimating tells onCreateOptionsMenu to start the spinner later.
     */
    private void showRefreshAction() {
        boolean result = true;
        if(refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            result = false;
        }
        refreshAnimating = result;
    }

    /**
     * Also clears the deferred flag, so a menu created later does not start the spinner again.
     */
    private void hideRefreshAction(){
        if(refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        refreshAnimating = false;
    }

    /**
     * The seek bar is looked up on every call because onStop clears it. With this playlist in the
     * service and a track loaded, the maximum is the duration and the progress the position, -1
     * showing as 0:00. Otherwise the controls reset to no_track with the time steady.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar)findViewById(com.VelviFen.R.id.seekbar);
        if(seekBar != null)
            if(audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if(audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when no title view is known yet, no
                    // text was ever set, or it still says no_track; a title already shown is kept.
                    if(titleView == null || statusText == null || statusText.equals(getString(com.VelviFen.R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());
                    int currentPlaybackTime = audioService.getPosition();
                    String currentTimeStr = null;
                    if(currentPlaybackTime != -1) {
                        seekBar.setProgress(currentPlaybackTime);
                        currentTimeStr = TimeFormatter.format(currentPlaybackTime);
                    } else
                    {
                        seekBar.setProgress(0);
                        currentTimeStr = "0:00";
                    }
                    setCurrentTimeText(currentTimeStr);
                    int totalPlaybackTime = audioService.getDuration();
                    String totalTimeStr = null;
                    if(totalPlaybackTime != -1)
                        totalTimeStr = TimeFormatter.format(totalPlaybackTime);
                    else
                        totalTimeStr = "0:00";
                    setTotalTimeText(totalTimeStr);
                    // Starts the one-second progress loop; it stops by itself once the service
                    // stops playing.
                    if(audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                } else
                {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the old one on every call. Only user drags (tracking
                // true) seek, and only while the service holds this playlist; otherwise just the
                // time text follows the thumb.
                seekBar.setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar seekbar, int progress, boolean tracking) {
                        if(tracking && audioService != null) {
                            if(isPlaylistPlaying())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekbar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekbar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(com.VelviFen.R.string.no_track));
                stopBlinking();
                // Redraws the rows so none is still marked as playing.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
    }

    /**
     * Makes this playlist current in the manager and asks it to write the JSON file that
     * loadPlaylistIfStale later reads; the PLAYLIST_SAVED answer needs no handling here.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.VelviFen.Audio273188.PlaylistManager.action.SAVE", null, this, com.VelviFen.Audio273188_PlaylistManager.class);
        intent.putExtra("com.VelviFen.PlaylistManager.extra.FILENAME", "Audio273188_playlist.json");
        com.VelviFen.Audio273188_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Does nothing until the time view has been looked up. It forces the view visible because the
     * blinker may have stopped on an invisible tick.
     */
    private void stopBlinking() {
        if(blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a row without an adapter position, are ignored.
        if(position < 0)
            return;
        playTrack(position);
        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item id is the row position, and its group id names the action that
     * onContextItemSelected carries out: 6 track info, 1 ringtone, 2 notification sound, 3 alarm
     * sound, 4 share.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if(playlist == null || !playlist.isValidIndex(position)) {
            return;
        } else
        {
            AudioItem item = playlist.getItem(position);
            // Track info is offered only for a row that has an item; an empty row gets a generic
            // header.
            if(item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, com.VelviFen.R.string.audio_context_menu_track_info);
            } else
            {
                menu.setHeaderTitle(com.VelviFen.R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires telephony, matching the check in setAsSound.
            if(ringtoneEnabled && hasTelephony())
                menu.add(1, position, 0, com.VelviFen.R.string.audio_context_menu_ringtone);
            if(notificationEnabled)
                menu.add(2, position, 0, com.VelviFen.R.string.audio_context_menu_notification_sound);
            if(alarmEnabled)
                menu.add(3, position, 0, com.VelviFen.R.string.audio_context_menu_alarm_sound);
            if(shareEnabled)
                menu.add(4, position, 0, com.VelviFen.R.string.audio_context_menu_share);
            return;
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.VelviFen.R.string.Audio273188_activity_title);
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
     * The string array of parent class names that the base activity uses for navigation.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(com.VelviFen.R.array.activity_000_classes);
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
        // Request code 50 returns from the write-settings screen. If access was granted and a
        // request is pending, the chain continues to the storage permission; otherwise the pending
        // request is dropped.
        if(requestCode == 50)
            if(canWriteSettings()) {
                if(pendingRequestCode != -1 && pendingRingtoneType != -1)
                    requestStoragePermission(pendingRequestCode, pendingRingtoneType);
            } else
            {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        // The base class still receives every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the player buttons. Play, pause and stop go to the service as intents; prev and
     * next move only the local selection when the service holds another playlist; shuffle and
     * repeat cycle their modes.
     */
    @Override
    public void onClick(View view) {
        if(view != null) {
            int viewId = view.getId();
            if(viewId == com.VelviFen.R.id.play) {
                if(audioService == null)
                    return;
                // The playlist is handed over on every press, so play always starts this screen's
                // list at its current index, or index 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int currentIndex = playlist == null ? 0 : playlist.getCurrentIndex();
                intent.putExtra("com.VelviFen.extra.TRACK_INDEX", currentIndex);
                int playerType = 0;
                intent.putExtra("com.VelviFen.extra.PLAYER_TYPE", playerType);
                startService(intent);
                getEventPrefix();
                getActivityTitleForAnalytics();
            } else
            if(viewId == com.VelviFen.R.id.pause) {
                if(audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else
            if(viewId == com.VelviFen.R.id.stop) {
                if(audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else
            if(viewId == com.VelviFen.R.id.prev) {
                // Previous and next go through the service only while it holds this playlist.
                // Otherwise only the highlighted row moves and nothing starts playing.
                if(isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else
                    if(playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, com.VelviFen.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
            } else
            if(viewId == com.VelviFen.R.id.next) {
                if(isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else
                    if(playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, com.VelviFen.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
            } else
            if(viewId == com.VelviFen.R.id.indicator_shuffle) {
                // Toggles: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL, each
                // with its toast.
                if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(com.VelviFen.R.string.audio_shuffle_is_on));
                } else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.VelviFen.R.string.audio_shuffle_is_off));
                }
            } else
            if(viewId == com.VelviFen.R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast for each
                // step.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.VelviFen.R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.VelviFen.R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(com.VelviFen.R.string.repeat_is_off));
                        break;
                }
            }
        }
    }


    /**
     * The item id is the playlist row index set by onCreateItemContextMenu; -1 and unknown groups
     * go to super. The sound groups first need the write-settings grant where the platform
     * requires it, then storage permission.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = false;

        int itemId = item.getItemId();
        if(itemId == -1)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();
        // Track info stores the row as pendingItem and opens the progress dialog; onPrepareDialog
        // for id 3 then starts the fetch. The event counts as handled even without a playlist.
        if(groupId == 6){
            AudioItem trackItem = null;
            if(playlist != null) {
                trackItem = playlist.getItem(itemId);
                if(trackItem != null) {
                    pendingItem = trackItem;
                    showDialog(3);
                }
            }
            result = true;
            return result;
        }
        Intent intent = null;
        switch (groupId) {
            // Groups 1 to 3 pass their group as the request code and the row index as the second
            // argument. Write-settings access is checked first, and requestStoragePermission
            // follows directly only when it is already granted.
            case 1:
                if(ringtoneEnabled)
                    if(canWriteSettings())
                        requestStoragePermission(1, itemId);
                    else
                        requestWriteSettingsPermission(1, itemId);
                break;

            case 2:
                if(notificationEnabled)
                    if(canWriteSettings())
                        requestStoragePermission(2, itemId);
                    else
                        requestWriteSettingsPermission(2, itemId);
                break;

            case 3:
                if(alarmEnabled)
                    if(canWriteSettings())
                        requestStoragePermission(3, itemId);
                    else
                        requestWriteSettingsPermission(3, itemId);
                break;

            // Shares describeItem's text for the row as plain text; missing playlist or row gives
            // a toast and no share.
            case 4:
                if(shareEnabled) {
                    String title = null;
                    if(playlist != null) {
                        AudioItem trackItem = playlist.getItem(itemId);
                        if(trackItem != null) {
                            title = describeItem(trackItem);
                            if(title.length() == 0)
                                title = getString(com.VelviFen.R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, title);
                        } else
                        {
                            Toast.makeText(this, com.VelviFen.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else
                    {
                        Toast.makeText(this, com.VelviFen.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if(intent != null)
                        startActivity(intent);
                }
                break;

            // Groups 14 and 15 both play the row directly.
            case 14:
            case 15:
                playTrack(itemId);
                getEventPrefix();
                getActivityTitleForAnalytics();
                break;

            case 11:
                if(playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if(trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        // The play command and the playlist load each get their own code from
                        // RequestCodes.next. PendingIntent.getService returns the existing
                        // PendingIntent for an equal intent with the same code, and extras are not
                        // part of that comparison. A shared code would therefore keep an older
                        // TRACK_INDEX.
                        int requestCode = RequestCodes.next();
                        final Playlist currentPlaylist = playlist;
                        final String itemTitle = trackItem.title;
                        // The command replays the row through AudioService once the download
                        // finishes. It carries the row index, player type 0, the playlist id, the
                        // manager's action prefix and, when present, the title.
                        Intent command = new Intent("com.VelviFen.audio.action.PLAY", null, this, com.VelviFen.AudioService.class);
                        command.putExtra("com.VelviFen.extra.TRACK_INDEX", itemId);
                        command.putExtra("com.VelviFen.extra.PLAYER_TYPE", 0);
                        if(currentPlaylist != null)
                            command.putExtra("com.VelviFen.extra.PLAYLIST_ID", currentPlaylist.id);
                        command.putExtra("com.VelviFen.extra.PLAYLIST_MANAGER_PREFIX", com.VelviFen.Audio273188_PlaylistManager.getActionPrefix());
                        if(itemTitle != null && !itemTitle.isEmpty())
                            command.putExtra("com.VelviFen.extra.TITLE", itemTitle);
                        Intent loadPlaylistIntent = com.VelviFen.Audio273188_PlaylistManager.newLoadIntent(this, "Audio273188_playlist.json");
                        // The load intent lets the receiver of the command reload the saved
                        // playlist file; it uses its own request code, separate from the play
                        // command's.
                        command.putExtra("com.VelviFen.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, command, 0);
                        if(autoPlayIntent != null) {
                            // A bound cache service receives the download call directly. Otherwise
                            // the download is started as a service intent with the same auto-play
                            // intent.
                            if(audioCacheService != null)
                                audioCacheService.download(trackItem.uri, false, true, autoPlayIntent);
                            else
                            {
                                Intent downloadIntent = new Intent("com.VelviFen.AudioCache.action.DOWNLOAD", null, getApplicationContext(), com.VelviFen.AudioCacheService.class);
                                downloadIntent.putExtra("com.VelviFen.extra.FROM_URI", trackItem.uri);
                                downloadIntent.putExtra("com.VelviFen.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.VelviFen.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(downloadIntent);
                            }
                            getEventPrefix();
                            getActivityTitleForAnalytics();
                        } else
                        {
                            Toast.makeText(this, com.VelviFen.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Downloads the row without playing it, under the same rules as group 11: downloadable
            // and not a live stream.
            case 12:
                if(playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if(trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream())
                        if(audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.VelviFen.AudioCache.action.DOWNLOAD", null, getApplicationContext(), com.VelviFen.AudioCacheService.class);
                            downloadIntent.putExtra("com.VelviFen.extra.FROM_URI", trackItem.uri);
                            downloadIntent.putExtra("com.VelviFen.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else
                        {
                            audioCacheService.downloadFile(trackItem.uri);
                        }
                }
                break;

            // Cancelling needs a bound cache service; without one the entry does nothing.
            case 13:
                if(playlist != null && audioCacheService != null) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if(trackItem != null)
                        audioCacheService.cancelDownload(trackItem.uri);
                }
                break;

            // Deletes the cached file for the row, by direct call when the cache service is bound
            // or by a DELETE intent otherwise.
            case 19:
                if(playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if(trackItem != null)
                        if(audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.VelviFen.AudioCache.action.DELETE", null, getApplicationContext(), com.VelviFen.AudioCacheService.class);
                            deleteIntent.putExtra("com.VelviFen.extra.FROM_URI", trackItem.uri);
                            startService(deleteIntent);
                        } else
                        {
                            audioCacheService.deleteFile(trackItem.uri);
                        }
                }
                break;

            // Pause (16) and stop (17) act only on the row the service is currently playing from
            // this playlist; other rows are ignored.
            case 16:
                if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;

            case 17:
                if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            // Group 18 restarts the row. For the service's current track it seeks to 0 and resets
            // the cached size, when a cache service is bound. For other rows it only resets the
            // cached size. The list is redrawn when something changed.
            case 18:
                if(audioService != null && playlist != null) {
                    boolean partialOrFullCacheChanged = false;
                    if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        partialOrFullCacheChanged = true;
                        if(audioCacheService != null) {
                            String itemUrl = playlist.getItemKey(itemId);
                            audioCacheService.setItemSize(itemUrl, 0);
                        }
                    } else
                        if(audioCacheService != null) {
                            String itemUrl = playlist.getItemKey(itemId);
                            audioCacheService.setItemSize(itemUrl, 0);
                            partialOrFullCacheChanged = true;
                        }
                    if(partialOrFullCacheChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            // Unknown groups go to the base class, which returns its own result.
            default:
                return super.onContextItemSelected(item);
        }
        result = true;
        return result;
    }

    /**
     * Builds the controls and list, restores saved dialog and refresh state, then decides how the
     * playlist is obtained. An expandable playlist is loaded through the manager. A fixed one is
     * built from the resource arrays at once. While the manager is already loading, only the
     * refresh flags are set.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(com.VelviFen.R.string.Audio273188_activity_title);
        // Inflates the shared music controls into the stub before the buttons are looked up; every
        // button lookup below depends on this.
        ViewStub stub = (ViewStub)findViewById(com.VelviFen.R.id.music_controls);
        if(stub != null) {
            stub.setLayoutResource(com.VelviFen.R.layout.music_controls);
            // View.NO_ID lets the inflated controls keep the id from their own layout.
            stub.setInflatedId(View.NO_ID);
            if(stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }
        if(playButton == null)
            playButton = (ImageButton)findViewById(com.VelviFen.R.id.play);
        if(playButton != null)
            playButton.setOnClickListener(this);
        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(com.VelviFen.R.id.pause);
        if(pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prev = (ImageButton)findViewById(com.VelviFen.R.id.prev);
        if(prev != null)
            prev.setOnClickListener(this);
        ImageButton next = (ImageButton)findViewById(com.VelviFen.R.id.next);
        if(next != null)
            next.setOnClickListener(this);
        ImageButton shuffleIndicator = (ImageButton)findViewById(com.VelviFen.R.id.indicator_shuffle);
        if(shuffleIndicator != null)
            shuffleIndicator.setOnClickListener(this);
        ImageButton repeatIndicator = (ImageButton)findViewById(com.VelviFen.R.id.indicator_repeat);
        if(repeatIndicator != null)
            repeatIndicator.setOnClickListener(this);
        // The layout must contain the recycler view, since it is dereferenced without a null check
        // here and in later methods.
        recyclerView = (RecyclerView)findViewById(com.VelviFen.R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if(appNameResId == -1)
            appNameResId = AppUtils.getAppNameResId(this);
        boolean getTrackInfo;
        // Restores the state written by onSaveInstanceState. A saved pendingItem means a detail
        // fetch was running and sets getTrackInfo, which later shortens the playlist load age.
        if(savedInstanceState != null) {
            getTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = getTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingItem != null)
                getTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null)
                setTrackTitle(statusText);
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            getTrackInfo = false;
        }
        Intent intent = getIntent();
        if(intent != null) {
            // The auto-play extra is honoured only on a fresh start, so recreating the activity
            // does not replay the track.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }
        refreshPending = false;
        // When the manager is not loading, the resource arrays decide whether expansion is needed.
        if(!com.VelviFen.Audio273188_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, com.VelviFen.R.array.Audio273188_track_types, com.VelviFen.R.array.Audio273188_track_files);
            if(playlistExpandable) {
                needRefresh = true;
                long maxAge = 86400000L;
                // A max age of 0 replaces the usual one while the info dialog is shown or a detail
                // fetch was under way.
                if(showingTrackInfo || getTrackInfo)
                    maxAge = 0L;
                loadPlaylistIfStale(maxAge);
            } else {
                // A fixed playlist is built synchronously with the stored modes and shown at once;
                // the service receives it when onServiceConnected runs.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.name = "Audio273188/playlist_6";
                Playlist.PlaylistExpander resourceExpander = playlistExpander.addTracks(this, com.VelviFen.R.array.Audio273188_track_files, com.VelviFen.R.array.Audio273188_track_titles, com.VelviFen.R.array.Audio273188_track_descriptions, com.VelviFen.R.array.Audio273188_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            // While the manager is busy, a restored instance keeps its saved flags. A fresh one
            // works them out, and the spinner shows if expansion is in progress.
            if(savedInstanceState == null){
                playlistExpandable = Playlist.isExpandable(this, com.VelviFen.R.array.Audio273188_track_types, com.VelviFen.R.array.Audio273188_track_files);
                needRefresh = playlistExpandable;
            }
            if(com.VelviFen.Audio273188_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }
        // The volume keys change playback volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)findViewById(com.VelviFen.R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null)
            displayRotation = display.getRotation();
        // Colors the controls from the toolbar theme until onToolbarSwatchReady supplies a palette
        // color.
        applyThemeColors(-1);
    }

    /**
     * Builds the two managed dialogs: 2 shows track details, and 3 is an indeterminate progress
     * dialog while they are fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case 2:
            // The inflated view is kept in trackInfoView, so onPrepareDialog and
            // onSaveInstanceState can reach its fields.
            trackInfoView = LayoutInflater.from(this).inflate(com.VelviFen.R.layout.audio_track_info, null);
            dialog = (new android.support.v7.app.AlertDialog.Builder(this)).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {

                @Override
                public final void onClick(DialogInterface di, int which) {
                    // OK and cancel both clear showingTrackInfo, so a later save does not restore
                    // the dialog.
                    showingTrackInfo = false;
                }

            }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface di) {
                    showingTrackInfo = false;
                }

            }).create();
            break;

        case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(com.VelviFen.R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface di) {
                    // Cancelling the wait cancels the running fetch and removes the dialog so it
                    // is rebuilt next time. When no task is pending, only the dialog's own cancel
                    // happens.
                    if(pendingTask != null) {
                        pendingTask.cancel(true);
                        pendingTask = null;
                        pendingItem = null;
                        removeDialog(3);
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
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.VelviFen.R.menu.audio_list_options_menu, menu);
        // Pins the share item to the toolbar with its icon, or removes it when shareActionEnabled
        // is false.
        if(shareActionEnabled) {
            MenuItem shareMenuItem = menu.findItem(com.VelviFen.R.id.share);
            if(shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(com.VelviFen.R.drawable.ic_share_black_24dp);
                }
            }
        } else
        {
            menu.removeItem(com.VelviFen.R.id.share);
        }
        // The refresh item exists only for expandable playlists. If a spinner was requested before
        // the menu existed, it is started now.
        if(needRefresh) {
            refreshItem = menu.findItem(com.VelviFen.R.id.refresh);
            if(refreshAnimating)
                showRefreshAction();
        } else
        {
            refreshItem = null;
            menu.removeItem(com.VelviFen.R.id.refresh);
        }
        // Hands the inflater and menu to the base class with false as the third argument.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(com.VelviFen.R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancels a running detail fetch so its callbacks do not reach a destroyed activity, then
        // drops the service reference.
        if(pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            default:
                break;

            case com.VelviFen.R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case com.VelviFen.R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case com.VelviFen.R.id.repeat_mode_single:
                // The repeat choices need a playlist; without one they fall through to the base
                // class.
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;

            case com.VelviFen.R.id.repeat_mode_all:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            case com.VelviFen.R.id.repeat_mode_off:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;

            // Always answers with the no_current_track toast.
            case com.VelviFen.R.id.goto_current_track:
                Toast.makeText(this, com.VelviFen.R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

            // Saves the scroll position before expanding, so refreshList returns to the same row
            // when the new playlist arrives.
            case com.VelviFen.R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                getEventPrefix();
                getActivityTitleForAnalytics();
                result = true;
                break;

            // Prefers the service's now-playing text, with the item URI when shareable, and skips
            // the no_track placeholder. Without a prepared service it describes the playlist's
            // current row. An empty result falls back to the app name.
            case com.VelviFen.R.id.share: {
                String text = "";
                if(audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if(title != null && title.length() > 0 && !title.equals(getString(com.VelviFen.R.string.no_track)))
                        text = getString(com.VelviFen.R.string.listening_to, title);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if(currentItem != null && currentItem.hasShareableUri()) {
                        if(text.length() > 0)
                            text = (new StringBuilder()).append(text).append(" ").toString();
                        text = (new StringBuilder()).append(text).append(currentItem.uri).toString();
                    }
                } else
                if(playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeItem(playlist.getCurrentItem());
                }
                if(text.length() == 0)
                    text = getString(com.VelviFen.R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                result = true;
                break;
            }

            case com.VelviFen.R.id.stop: {
                if(audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;
            }
        }
        // Items not marked handled are passed on to the base class.
        return result || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position is saved on every pause, so returning to the screen reopens at the
        // same row.
        saveScrollPosition();
        configRetained = false;
    }

    /**
     * Fills dialog 2 from the trackInfo fields, and for dialog 3 starts the detail fetch for
     * pendingItem. Stream rows use a Downloader, assets an AssetInfoTask, other files a
     * FileInfoTask.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if(id == 2) {
            if(showingTrackInfo && trackInfoView != null) {
                View v = trackInfoView.findViewById(com.VelviFen.R.id.title_text);
                if(v != null) {
                    String title = null;
                    // An empty or missing title shows the track_has_no_title text.
                    if(trackInfoTitle != null && trackInfoTitle.length() > 0)
                        title = trackInfoTitle;
                    else
                        title = getString(com.VelviFen.R.string.track_has_no_title);
                    ((TextView)v).setText(title);
                }
                View artistHeading = trackInfoView.findViewById(com.VelviFen.R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(com.VelviFen.R.id.artist_line);
                v = trackInfoView.findViewById(com.VelviFen.R.id.artist_text);
                // Each section shows its heading, divider and text only when the field is
                // non-empty, and hides all three otherwise. Artist, album, year, the stream status
                // and the description follow this rule.
                if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if(artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if(artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if(v != null) {
                        ((TextView)v).setText(trackInfoArtist);
                        v.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if(artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if(v != null)
                        v.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(com.VelviFen.R.id.album_heading);
                View albumLine = trackInfoView.findViewById(com.VelviFen.R.id.album_line);
                v = trackInfoView.findViewById(com.VelviFen.R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if(albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if(albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if(v != null) {
                        ((TextView)v).setText(trackInfoAlbum);
                        v.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if(albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if(v != null)
                        v.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(com.VelviFen.R.id.year_heading);
                View yearLine = trackInfoView.findViewById(com.VelviFen.R.id.year_line);
                v = trackInfoView.findViewById(com.VelviFen.R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0) {
                    if(yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if(yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if(v != null) {
                        ((TextView)v).setText(trackInfoYear);
                        v.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if(yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if(v != null)
                        v.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(com.VelviFen.R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(com.VelviFen.R.id.shoutcast_line);
                v = trackInfoView.findViewById(com.VelviFen.R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if(shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if(shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if(v != null) {
                        ((TextView)v).setText(trackInfoShoutcast);
                        v.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if(shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if(v != null)
                        v.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(com.VelviFen.R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(com.VelviFen.R.id.description_line);
                v = trackInfoView.findViewById(com.VelviFen.R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if(descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if(descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if(v != null) {
                        ((TextView)v).setText(trackInfoDescription);
                        v.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout. Scrolling before the text
                        // is measured would leave the restored position at the top.
                        final ScrollView sv = (ScrollView)trackInfoView.findViewById(com.VelviFen.R.id.scrollview);
                        if(sv != null)
                            sv.post(new Runnable() {

                                @Override
                                public final void run() {
                                    sv.scrollTo(0, trackInfoScrollY);
                                }
                            });
                    }
                } else
                {
                    if(descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if(descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if(v != null)
                        v.setVisibility(View.GONE);
                }
            }
        } else if(id == 3) {
            final AudioItem item = pendingItem;
            if(item != null) {
                if(item.type.isLiveStream()) {
                    // A stream URL that has not failed before is fetched; showTrackInfoDialog runs
                    // from the stream callback and removes this dialog.
                    if(isNewHtml(item.uri)) {
                        pendingItem = item;
                        Downloader downloader = new Downloader(new Downloader.Listener() {

                            public final void downloadCanceled() {
                                pendingTask = null;
                                pendingItem = null;
                            }

                            @Override
                            public final void onStreamInfo(StreamInfo streamInfo) {
                                // A failure (onError) records the URL, so reopening skips the fetch.
                                showTrackInfoDialog(item, streamInfo);
                            }

                            @Override
                            public final void onError(String url, int code) {
                                lastBadHtml = item.uri;
                            }
                        });
                        pendingTask = downloader;
                        downloader.execute(new String[] {
                            item.uri
                        });
                        return;
                    }
                    // A URL that failed before skips the fetch and shows only the item's own
                    // title.
                    showTrackInfoDialog(item, StreamInfo.empty());
                    return;
                }
                // Files and assets read their details from the audio file; onTrackInfo fills
                // artist, album and year and opens dialog 2.
                pendingItem = item;
                TrackInfoListener infoHelperCallback = new TrackInfoListener() {

                    public final void getInfoCanceled() {
                        pendingTask = null;
                        pendingItem = null;
                    }

                    @Override
                    public final void onTrackInfo(final TrackInfo fileinfo) {
                        pendingTask = null;
                        pendingItem = null;
                        if(handler != null)
                            handler.post(new Runnable() {

                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    // The file's own title wins when non-empty; otherwise the row
                                    // title is used.
                                    if(fileinfo != null && fileinfo.title != null && fileinfo.title.length() > 0)
                                        trackInfoTitle = fileinfo.title;
                                    else
                                        trackInfoTitle = item.title;
                                    trackInfoArtist = fileinfo != null ? fileinfo.artist : "";
                                    trackInfoAlbum = fileinfo != null ? fileinfo.album : "";
                                    trackInfoYear = fileinfo != null ? fileinfo.year : "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                    }

                    // A failed read falls back to the row title alone.
                    public final void getInfoFailed() {
                        showTrackInfoDialog(item, StreamInfo.empty());
                    }
                };
                if(item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(infoHelperCallback);
                    pendingTask = assetTask;
                    try {
                        String path = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // A playlist folder is prefixed to the asset path; for example folder
                        // tracks and URI intro.mp3 open tracks/intro.mp3.
                        if(folder != null && !"".equals(folder))
                            path = (new StringBuilder()).append(folder).append("/").append(path).toString();
                        assetTask.execute(new AssetFileDescriptor[] {
                            getAssets().openFd(path)
                        });
                        return;
                    }
                    catch(IOException e){
                        // An asset that cannot be opened still gets the info dialog with just the
                        // row title, posted to the handler.
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if(handler != null)
                            handler.post(new Runnable() {

                                @Override
                                public final void run() {
                                    showTrackInfoDialog(item, StreamInfo.empty());
                                }
                            });
                        return;
                    }
                }
                FileInfoTask fileInfoTask = new FileInfoTask(infoHelperCallback);
                pendingTask = fileInfoTask;
                fileInfoTask.execute(new String[] {
                    item.uri
                });
                return;
            }
            // With no pending item the progress dialog is removed again, posted so the removal
            // happens after the dialog finishes showing.
            if(handler != null)
                handler.post(new Runnable() {

                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is about to be shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(com.VelviFen.R.id.shuffle_mode);
        SubMenu subMenu = null;
        MenuItem shuffleItem = null;
        if(item != null)
            subMenu = item.getSubMenu();
        if(subMenu != null) {
            shuffleItem = subMenu.findItem(getShuffleMode() != Playlist.ShuffleMode.SEQUENTIAL ? com.VelviFen.R.id.shuffle_mode_on : com.VelviFen.R.id.shuffle_mode_off);
            if(shuffleItem != null)
                shuffleItem.setChecked(true);
        }
        item = menu.findItem(com.VelviFen.R.id.repeat_mode);
        subMenu = null;
        MenuItem repeatItem = null;
        if(item != null)
            subMenu = item.getSubMenu();
        if(subMenu != null) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            int resId = com.VelviFen.R.id.repeat_mode_off;
            switch (repeatMode) {
                case OFF:
                    resId = com.VelviFen.R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    resId = com.VelviFen.R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    resId = com.VelviFen.R.id.repeat_mode_all;
                    break;
            }
            repeatItem = subMenu.findItem(resId);
            if(repeatItem != null)
                repeatItem.setChecked(true);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int result[]) {
        // Codes 1, 2 and 3 map to sound types 1, 2 and 4, as in requestStoragePermission, and act
        // only on a grant. pendingRingtoneType supplies the row index.
        switch (requestCode) {
        case 1:
            if(result.length > 0 && result[0] == PackageManager.PERMISSION_GRANTED)
                setAsSound(pendingRingtoneType, 1);
            break;

        case 2:
            if(result.length > 0 && result[0] == PackageManager.PERMISSION_GRANTED)
                setAsSound(pendingRingtoneType, 2);
            break;

        case 3:
            if(result.length > 0 && result[0] == PackageManager.PERMISSION_GRANTED)
                setAsSound(pendingRingtoneType, 4);
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, result);
            break;
        }
        // The pending request is cleared for every code, granted or not.
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on return. An EXPANDED status re-expands; a
        // SAVED status loads the saved file with the given max age.
        if(playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = com.VelviFen.Audio273188_PlaylistManager.readStatus(this);
            if(playlistStatus == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else
                if(playlistStatus == PlaylistStatus.SAVED)
                    loadPlaylistIfStale(0x5265c00L);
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
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle out) {
        // Saves the fields that onCreate reads back under the same keys. pendingItem is written
        // only when a fetch is running.
        super.onSaveInstanceState(out);
        if(pendingItem != null)
            out.putParcelable("GettingTrackInfo", pendingItem);
        out.putString("LastBad7Html", lastBadHtml);
        out.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll is read from the live dialog so onPrepareDialog can restore it; a closed
        // dialog keeps the last value in the field.
        if(showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(com.VelviFen.R.id.scrollview);
            if(v != null) {
                trackInfoScrollY = v.getScrollY();
                out.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        out.putString("TrackInfoTitle", trackInfoTitle);
        out.putString("TrackInfoAlbum", trackInfoAlbum);
        out.putString("TrackInfoArtist", trackInfoArtist);
        out.putString("TrackInfoYear", trackInfoYear);
        out.putString("TrackInfoShoutcast", trackInfoShoutcast);
        out.putString("TrackInfoDescription", trackInfoDescription);
        out.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        out.putBoolean("NeedRefreshAction", needRefresh);
        out.putBoolean("PlaylistIsExpandable", playlistExpandable);
        out.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds with the START action and player type 0. BIND_AUTO_CREATE creates the service if
        // it is not running.
        if(!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.VelviFen.audio.action.START", null, this, com.VelviFen.AudioService.class);
            intent.putExtra("com.VelviFen.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only while its field is null, and onStop unregisters it and
        // nulls the field, so each start and stop pair registers it once.
        if(audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.VelviFen.broadcast.STATE_CHANGED");
            filter.addAction("com.VelviFen.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.VelviFen.broadcast.POSITION_CHANGED");
            filter.addAction("com.VelviFen.broadcast.TRACK_CHANGED");
            filter.addAction("com.VelviFen.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if(ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.VelviFen.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.VelviFen.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if(playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.VelviFen.Audio273188.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.VelviFen.Audio273188.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.VelviFen.Audio273188.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.VelviFen.Audio273188.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.VelviFen.Audio273188.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }
        // Refreshes the controls right away; the binding may arrive later and refresh them again.
        updatePlayerUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved on every stop unless the manager is busy.
        if(playlistExpandable && !com.VelviFen.Audio273188_PlaylistManager.isBusy(this))
            savePlaylist();
        if(cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinds even when only a bind request is outstanding, then clears both flags so onStart
        // binds again.
        if(serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if(audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if(playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        stopBlinking();
        // Clearing the cached views makes setTrackTitle and updatePlayerUi look them up again
        // after restart.
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int paletteColor, int defaultColor) {
        // A palette color of -1 leaves the controls' background unchanged; the default color is
        // still passed on, and -1 there makes applyThemeColors use the toolbar theme.
        if(paletteColor != -1) {
            toolbarColor = paletteColor;
            LinearLayout controls = (LinearLayout)findViewById(com.VelviFen.R.id.music_controls);
            if(controls != null)
                controls.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(defaultColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(com.VelviFen.R.layout.audio_main);
    }

    /**
     * Handles the playlist manager's results: a loaded or expanded playlist replaces this screen's
     * one and is synced to the service, a missing saved playlist triggers expansion, and an
     * expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.VelviFen.Audio273188.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean updateService = true;
                // Worked out before the playlist is replaced, comparing the service's playlist
                // with the old local one. The service is updated only if it holds no playlist or
                // the same one as this screen had; a service playing another list is left alone.
                if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                    updateService = false;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = com.VelviFen.Audio273188_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null) {
                    // The stored modes are reapplied, because the loaded playlist carries the
                    // modes it was saved with.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Saves the loaded playlist back after applying the current modes.
                    savePlaylist();
                    if(updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    // Refreshes the controls, and starts blinking the time if the service is
                    // paused on this playlist.
                    updatePlayerUi();
                    if(audioService != null && isPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if(blinker != null)
                            blinker.start();
                    }
                }
            }else
            if("com.VelviFen.Audio273188.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so the track resources are expanded from scratch.
                expandPlaylist();
            }else
            if("com.VelviFen.Audio273188.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = true;
                if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                    updateService = false;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = com.VelviFen.Audio273188_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if(updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                hideRefreshAction();
            }else
            if(!"com.VelviFen.Audio273188.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.VelviFen.Audio273188.PlaylistManager.broadcast.ERROR".equals(action)){
                String statusString = intent.getStringExtra("com.VelviFen.PlaylistManager.extra.STATUS");
                if(statusString != null){
                    // PlaylistStatus.valueOf throws IllegalArgumentException for a status name
                    // that is not a constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
                    switch (playlistStatus){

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
     * Mirrors the service's state, position, title and error broadcasts into the controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored while the service holds another playlist or none, so
            // playback of a different list never changes these controls.
            if(!isPlaylistPlaying())
                return;
            String titleText;
            String timeText;
            if("com.VelviFen.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.VelviFen.extra.STATE");
                intent.getIntExtra("com.VelviFen.extra.PLAYER_TYPE", 0);
                // The STATE extra must carry a PlaybackState constant name; valueOf throws for
                // anything else.
                switch (AudioService.PlaybackState.valueOf(stateText)) {
                    default:
                        break;

                    // While preparing, the new title shows, pause is visible and time is reset to
                    // 0:00.
                    case Preparing:
                        if(audioService != null) {
                            titleText = audioService.getNowPlayingText();
                            setTrackTitle(titleText);
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if(seekBar != null)
                            seekBar.setProgress(0);
                        timeText = "0:00";
                        setCurrentTimeText(timeText);
                        break;

                    case Playing:
                        // updatePlayerUi resets the seek range and starts the progress loop, then
                        // the buttons switch to pause and blinking ends.
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused shows play and blinks the time until the next state change.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if(blinker != null)
                            blinker.start();
                        break;

                    // Stopped resets the bar and time and blanks the title, leaving the no_track
                    // placeholder in place.
                    case Stopped:
                        if(seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if(seekBar != null)
                            seekBar.setProgress(0);
                        timeText = "0:00";
                        setCurrentTimeText(timeText);
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                }
                // Every state change redraws the rows so the playing marker follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            } else
            if("com.VelviFen.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates need the seek bar from updatePlayerUi, and a missing extra
                // counts as 0.
                if(seekBar != null) {
                    int position = intent.getIntExtra("com.VelviFen.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    timeText = TimeFormatter.format(position);
                    setCurrentTimeText(timeText);
                }
            } else
            if("com.VelviFen.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                titleText = intent.getStringExtra("com.VelviFen.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; a text arriving while the service is stopped
                // blanks the title unless it already shows no_track.
                if(titleText == null || titleText.length() == 0)
                    titleText = getString(R.string.no_track);
                else
                if(audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                    statusText != null && !statusText.equals(getString(R.string.no_track)))
                    titleText = "";
                setTrackTitle(titleText);
            }else
            if(!"com.VelviFen.broadcast.TRACK_CHANGED".equals(action)
                    && "com.VelviFen.broadcast.ERROR".equals(action)){
                // An error message replaces the title; a missing message leaves the title
                // unchanged.
                String errorText = intent.getStringExtra("com.VelviFen.extra.ERROR_MESSAGE");
                if(errorText != null)
                    setTrackTitle(errorText);
            }
        }
    }

    // Brings the cache states of the playlist items in line with the files and the player
    final class CacheSyncTask extends AsyncTask {

        /**
         * Activity whose playlist, services and list view the task reads and updates.
         */
        Audio273188 activity;

        @Override
        protected final Object doInBackground(Object params[]) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if(currentPlaylist != null && activity.audioCacheService != null) {
                // Completed downloads count only with Wi-Fi and the file on disk. Queued downloads
                // are resumed while NetworkSettings.isDownloadAllowed is true.
                boolean wifiConnected = NetworkSettings.isCachingEnabled();
                boolean networkConnected = NetworkSettings.isDownloadAllowed();

                if(activity.audioService != null){
                    // True when the service holds this playlist; only then is its current item
                    // matched against the rows.
                    boolean skipCurrentTrack = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = null;
                    if(skipCurrentTrack)
                        currentItem = activity.audioService.getCurrentItem();
                    else
                        currentItem = AudioItem.empty();
                    int count = activity.playlist.size();
                    for(int i = 0; i < count && !isCancelled(); i++){

                        AudioItem item = activity.playlist.getItem(i);

                        if(item != null){

                            String url = item.uri;
                            boolean isThisTrack = item.matches(currentItem);
                            if(activity.audioCacheService.containsItem(url)){
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // A completed item stays completed only while wifiConnected holds
                                // and its file exists; otherwise it is marked incomplete.
                                if(cacheItem.completed){
                                    if(!(wifiConnected && activity.cachedFileExists(cacheItem.fileName))){
                                        activity.audioCacheService.setItemCompleted(url, false);
                                        changed = true;
                                    }
                                }else
                                if(cacheItem.state == CacheItem.CacheState.DOWNLOADED){
                                    if(wifiConnected && activity.cachedFileExists(cacheItem.fileName))
                                        activity.audioCacheService.setItemCompleted(url, true);
                                    else
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads resume only for downloadable, non-stream items.
                                if(networkConnected && state == CacheItem.CacheState.QUEUED){
                                    if(item.isDownloadable() && !item.type.isLiveStream())
                                        activity.audioCacheService.downloadFile(item.uri);
                                }else
                                if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!skipCurrentTrack || !isThisTrack)){
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track gets STREAMING or PLAYING while the service plays,
                            // or PAUSED when paused. In any other state it is left as it is and
                            // not counted as a change.
                            if(skipCurrentTrack && isThisTrack){
                                CacheItem.CacheState playState;
                                if(activity.audioService.isPlaying()){
                                    if(activity.audioService.isStreaming())
                                        playState = CacheItem.CacheState.STREAMING;
                                    else
                                        playState = CacheItem.CacheState.PLAYING;
                                } else {
                                    if(!activity.audioService.isPaused())
                                        continue;
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(url, playState);
                                changed = true;
                            }
                        }
                    }
                } else{
                    // Without a playback service only the completion states are reconciled, using
                    // the same file and wifiConnected rules as above.
                    int count = activity.playlist.size();
                    for(int i = 0; i < count && !isCancelled(); i++){
                        AudioItem item = activity.playlist.getItem(i);
                        if(item == null)
                            continue;

                        String url = item.uri;
                        if(!activity.audioCacheService.containsItem(url))
                            continue;
                        CacheItem cacheItem = activity.audioCacheService.getItem(url);
                        if(cacheItem.completed){
                            if(wifiConnected && activity.cachedFileExists(cacheItem.fileName))
                                continue;
                            activity.audioCacheService.setItemCompleted(url, false);
                        } else {
                            if(cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                continue;
                            if(wifiConnected && activity.cachedFileExists(cacheItem.fileName))
                                activity.audioCacheService.setItemCompleted(url, true);
                            else
                                activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                        }
                        changed = true;
                    }
                }
            } else if(activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            // Redraws the list only if the task ran to completion and changed something.
            if(!isCancelled() && changed.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

}
