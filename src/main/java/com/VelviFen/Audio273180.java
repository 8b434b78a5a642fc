/*
 * Drives an audio playlist screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * sends play, pause, stop, next and previous requests to a bound AudioService through start
 * intents. Loading, expanding and saving go through Audio273180_PlaylistManager intents; their
 * results arrive as local broadcasts that replace the playlist field, which is then passed to the
 * service and the adapter. Playback state comes back through the binding made in onStart and
 * through AudioServiceReceiver broadcasts, which update the seek bar, time labels, title and the
 * blinking paused display. Long-press menus set sounds after permission steps, share text, drive
 * cache downloads and open a track info dialog filled by background tasks.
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

import java.io.File;
import java.io.IOException;

public class Audio273180 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Dialog ids passed to showDialog and removeDialog. onCreateDialog builds the filled track
     * info box for this id and an indeterminate progress box for DIALOG_GET_TRACK_INFO, whose
     * onPrepareDialog branch starts the background fetch.
     */
    private static final int DIALOG_TRACK_INFO = 2;

    private static final int DIALOG_GET_TRACK_INFO = 3;

    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Resource id of the app name, resolved once in onCreate while it is still -1. Share actions
     * use it for their fallback text when no track text is available.
     */
    int appNameResId = -1;

    /**
     * Sound slot of a set-as-sound request that is waiting on a permission step: 1 ringtone, 2
     * notification, 3 alarm. These are the same numbers as the context menu groups and the storage
     * permission request codes; -1 means nothing is waiting.
     */
    private int pendingRequestCode = -1;

    /**
     * Playlist position of the item that a waiting set-as-sound request applies to, taken from the
     * context menu item id and passed as the first argument of setAsSound; -1 means nothing is
     * waiting. Every permission outcome resets it together with pendingRequestCode.
     */
    private int pendingRingtoneType = -1;

    /**
     * Reloaded from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created on first use by showToast and then reused, so each new message replaces the text of
     * the same Toast instead of creating another one.
     */
    private Toast toast = null;

    /**
     * Content view of the track info dialog, inflated in onCreateDialog. onPrepareDialog fills its
     * sections and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * Vertical scroll of the info dialog's ScrollView. It is saved in onSaveInstanceState,
     * restored in onCreate and reapplied after the description text is set, and it is reset to 0
     * whenever new info is shown.
     */
    int trackInfoScrollY;

    /**
     * Section texts of the info dialog; a null or empty value hides that section's heading,
     * divider line and text. All six are saved to and restored from the instance bundle, so an
     * open dialog survives recreation.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * Item whose info is being fetched; the DIALOG_GET_TRACK_INFO branch of onPrepareDialog reads
     * it. It is saved as GettingTrackInfo, so a recreated activity treats the fetch as still in
     * progress. It is cleared when the info is shown, the fetch is cancelled or the activity is
     * destroyed.
     */
    AudioItem pendingItem;

    /**
     * Background fetch running for the info dialog. It is cancelled when the progress dialog is
     * cancelled or in onDestroy, and showTrackInfo clears it.
     */
    InfoTask trackInfoTask;

    /**
     * Uri of the last live stream whose info fetch reported code -3 or -1. A live item with this
     * same uri skips the fetch and opens the dialog with empty stream info. volatile makes a write
     * from any thread visible to the next reader.
     */
    volatile String lastHtml;

    private AdController adController;

    /**
     * Tint for the active controls and for the time and title texts. It keeps this default until
     * applyThemeColors resolves a color.
     */
    private int tintColor = 0xDFFFFFFF;

    /**
     * Tint for the shuffle and repeat indicators while their mode is off; applyThemeColors derives
     * it from tintColor.
     */
    private int inactiveTintColor = 0xDFFFFFFF;

    /**
     * Primary color from the toolbar swatch, used as the background of the music controls.
     */
    private int toolbarColor;

    private AudioCacheService audioCacheService;

    private AudioService audioService;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    private AudioServiceReceiver audioStateReceiver;

    /**
     * True while cacheConnection is connected; its two callbacks keep this flag.
     */
    private boolean cacheBound;

    /**
     * serviceBound turns true in onServiceConnected and false on disconnect, while serviceBinding
     * turns true when bindService is called. onStart binds only if both are false, so a bind still
     * in progress is not repeated, and onStop unbinds if either is set.
     */
    private boolean serviceBound = false;

    private boolean serviceBinding = false;

    /**
     * Gates for the long-press menu. Each flag decides whether its entry is added in
     * onCreateItemContextMenu and is checked again in onContextItemSelected.
     */
    private boolean ringtoneAllowed = true;

    private boolean notificationAllowed = true;

    private boolean alarmAllowed = true;

    private boolean shareAllowed = true;

    /**
     * When false, onCreateOptionsMenu removes the share action; when true, the action is pinned to
     * the toolbar.
     */
    private boolean showShareAction = true;

    /**
     * Text last passed to setTrackTitle, saved as StatusText. Several paths compare it with the
     * no_track string to decide whether the title shown may be replaced or blanked.
     */
    private String statusText;

    /**
     * True when the track resources need expanding through Audio273180_PlaylistManager. In that
     * case the playlist arrives by broadcast, onRestart may reload or re-expand it, and onStop
     * saves it.
     */
    private boolean playlistExpandable;

    /**
     * Local broadcast manager for the three receivers registered in onStart and removed in onStop.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Request to play track 0 once both the service and a playlist exist. onCreate sets it false,
     * and onServiceConnected and refreshAdapter clear it after acting on it.
     */
    private boolean pendingAutoPlay;

    private boolean configChanging;

    /**
     * List of tracks. Its adapter is a PlaylistAdapter created on the first refreshAdapter call
     * and given each new playlist after that.
     */
    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action whose expanded view shows the spinner. It is null until the menu is created,
     * and also when the menu has no refresh action.
     */
    private MenuItem refreshMenuItem;

    /**
     * Set when a refresh spinner was requested before the menu existed, so onCreateOptionsMenu
     * starts the spinner once the item is available; saved across recreation.
     */
    private boolean progressPending;

    /**
     * Keeps the refresh action in the options menu; it is set when the playlist is expandable.
     */
    private boolean needsRefresh;

    /**
     * True while the filled info dialog should be visible; the dialog's OK and cancel handlers
     * clear it.
     */
    boolean showingTrackInfo;

    /**
     * Playlist shown in the list. When onServiceConnected finds that the service holds the same
     * playlist, this field points at the service's object, so index and state changes are shared
     * with the service.
     */
    private Playlist playlist;

    /**
     * Cache reconciliation task; onStop cancels it.
     */
    private CacheSyncTask cacheTask;

    /**
     * The views below are looked up lazily by the setters that use them. onStop clears seekBar and
     * titleView, so later calls look them up again.
     */
    private SeekBar seekBar;

    private TextView currentTimeView;

    /**
     * Visibility that the next blink tick applies to the current time label.
     */
    private boolean blinkVisible = false;

    private TextView totalTimeView;

    private TextView titleView;

    private ImageButton playButton;

    private ImageButton pauseButton;

    /**
     * Created when the activity is constructed, so work posted to it runs on the thread that built
     * the activity.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Track to start, taken from the AutoPlayTrack launch extra. It is read only on a fresh
     * create, so recreation does not replay it. It is played once the service and the playlist are
     * both ready, then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Button listener of the storage rationale dialog. OK requests the permission with
     * pendingRequestCode as the request code, so onRequestPermissionsResult knows the sound slot.
     * showPermissionRationale also wires this listener to the cancel button, and any button other
     * than OK drops the waiting request.
     */
    DialogInterface.OnClickListener showTrackPermissionRequest = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            switch(which) {
                case DialogInterface.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(Audio273180.this,
                            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                            pendingRequestCode
                    );
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                    break;

                default:
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                    break;
            }
        }
    };

    /**
     * Binding to AudioService. On connect it reconciles the service's playlist with this
     * activity's, then consumes any auto-play request; the controls and the mode indicators are
     * refreshed around that.
     */
    private ServiceConnection audioConnection =
            new ServiceConnection() {

                @Override
                public void onServiceConnected(ComponentName className, IBinder binder) {
                    // The binder carries a reference to the service; the null checks below cover a
                    // reference that yields no service.
                    audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
                    serviceBound = true;
                    updateControls();

                    // A pause that began before the binding is shown by starting the blink here.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }

                    if (playlist != null && audioService != null) {
                        Playlist currentPlaylist = audioService.getPlaylist();
                        if (currentPlaylist != null && currentPlaylist.size() != 0) {
                            // The same playlist is in both places, so the activity adopts the
                            // service's object. The current index and playback state then come
                            // from the service, and the adapter is switched to that object.
                            if (playlist.isSamePlaylist(currentPlaylist)) {
                                playlist = currentPlaylist;
                                // Every playlist handover in this class resets retryCount to
                                // 0, and most also turn auto-play off.
                                audioService.retryCount = 0;
                                audioService.setAutoPlay(false);
                                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.setPlaylist(currentPlaylist);
                                }
                            }
                        }
                        else {
                            // The service has no playlist or an empty one, so it is given the
                            // activity's. When the service holds a different non-empty playlist,
                            // neither side changes and isPlayingCurrentPlaylist stays false.
                            audioService.setPlaylist(playlist);
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                        }

                        // An explicit track from the launch intent wins over pendingAutoPlay. Both
                        // flags are cleared so playback is started only once.
                        if (autoPlayTrack >= 0) {
                            playTrack(autoPlayTrack);
                            autoPlayTrack = -1;
                            pendingAutoPlay = false;
                        }
                        else if (pendingAutoPlay) {
                            playTrack(0);
                            pendingAutoPlay = false;
                        }
                    }

                    updateModeIndicators();
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    serviceBound = false;
                }

            };

    /**
     * Binding to AudioCacheService. On connect it switches the service to the shared cache file
     * and queues the merge and removal of this screen's own cache file.
     */
    private ServiceConnection cacheConnection =
            new ServiceConnection() {

                @Override
                public void onServiceConnected(ComponentName className, IBinder binder) {
                    audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
                    cacheBound = true;
                    audioCacheService.switchCacheFile("audio_cache.dat");
                    audioCacheService.queueMergeAndDelete("Audio273180_cache.dat");
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    cacheBound = false;
                    // adController is cleared together with the connection.
                    adController = null;
                }

            };

    /**
     * Blinks the current time display while playback is paused.
     */
    private Blinker blinkTimer =
        new Blinker(

            new Runnable() {

                @Override
                public void run() {
                    // Each tick shows or hides the label and then flips the flag. Starting from
                    // false, the first tick hides the label and the next one shows it.
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(
                            blinkVisible ? TextView.VISIBLE : TextView.INVISIBLE
                        );
                        blinkVisible = !blinkVisible;
                    }
                }

            }

        );

    /**
     * Update the seek bar during playback.
     */
    private Runnable progressRunnable =
        new Runnable() {

            @Override
            public void run() {

                // Returns while no service is bound; nothing is rescheduled in that case.
                if (audioService == null) {
                    return;
                }

                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    // A position of -1 is shown as 0:00. The bar still receives -1, which SeekBar
                    // clamps to its minimum.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    }
                    else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    // Reschedules itself every 1000 ms only while playing, so a pause or stop ends
                    // the loop; updateControls starts it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }

            }

        };

    /**
     * Builds share text from the title, optional details in parentheses, and the uri when the item
     * can share it. Example: title Song, artist A, no album and year 1999 give Song (A, 1999). An
     * item with no title falls back to its uri alone, or to an empty string when that is missing
     * too. The result is always passed through the listening_to format.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    // Details are joined with commas in the order artist, album, year, and missing
                    // ones are skipped. With only an album and a year the result is Title (Album,
                    // Year).
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // A shareable uri is appended after a space, so the example becomes Song (A, 1999)
                // followed by the uri.
                if (item.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                nowPlayingText = title;
            }
            else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Entry point for setting a sound once write-settings access is settled. requestCode picks the
     * slot (1 ringtone, 2 notification, 3 alarm) and type carries the playlist position. Both are
     * stored first so the permission callbacks can finish the job.
     */
    private void requestStoragePermissionAndSet(int requestCode, int type) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = type;
        // Permission already granted: the sound is set now and the waiting request is dropped. An
        // unknown code sets nothing.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case 1:
                    setAsSound(type, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(type, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(type, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
        else {
            // When Android asks for an explanation, the rationale dialog is shown first and its OK
            // button requests the permission; cancelling clears the waiting request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(getString(R.string.file_save_permission_request), showTrackPermissionRequest, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
            }
            else {
                // The answer arrives in onRequestPermissionsResult under the same code.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist JSON; maxAgeMilliSecs limits how old
     * that file may be. The answer arrives as PLAYLIST_LOADED, which installs the playlist, or as
     * PLAYLIST_NOT_LOADED, which falls back to expandPlaylist.
     */
    private void startPlaylistLoad(long maxAgeMilliSecs) {
        Intent serviceIntent = new Intent("com.VelviFen.Audio273180.PlaylistManager.action.LOAD",
                null, this, Audio273180_PlaylistManager.class
        );
        serviceIntent.putExtra("com.VelviFen.PlaylistManager.extra.FILENAME", "Audio273180_playlist.json");
        serviceIntent.putExtra("com.VelviFen.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(serviceIntent);
    }

    /**
     * Fill the track info fields from the item and its stream information.
     */
    private void setTrackInfo(AudioItem item, StreamInfo streamInfo) {
        // Non-empty stream info adds the current song under the item title after a blank line, for
        // example Radio, two line breaks, then Song. It also builds a five-line status block:
        // online state, current and unique listeners, peak, maximum and bitrate. The comparison
        // with StreamInfo.empty() is by identity. Artist, album and year are blanked in every
        // case, so those sections stay hidden.
        String streamText;
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            String ln = System.getProperty("line.separator");

            if (streamInfo.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + ln + ln + streamInfo.getSongTitle();
            }
            else {
                trackInfoTitle = item.title;
            }

            streamText =
                    getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + ln +
                            getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + ln +
                            getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + ln +
                            getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + ln +
                            getString(R.string.metadata_bitrate, streamInfo.bitrate);
        }
        else
        {
            trackInfoTitle = item.title;
            streamText = "";
        }

        trackInfoShoutcast = streamText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called from the fetch listeners. It clears the task and the pending item first, so a save
     * during display does not restart the fetch. It then posts the dialog work to the handler:
     * drop the progress dialog, fill the fields, reset the scroll and show the info dialog.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);

                    setTrackInfo(item, streamInfo);

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }

            });
        }
    }

    /**
     * SHUFFLE keeps the current icon with the active tint. SEQUENTIAL resets the shuffle icon with
     * the inactive tint, and any other value gets the same reset and returns early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveTintColor;
                    break;
                case SHUFFLE:
                    color = tintColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's, refreshes the
     * indicator, stores the choice under PLAYLIST_MODE and shows the message if there is one.
     * Switching to SEQUENTIAL only sets the mode; neither list is reordered here.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // Avoid shuffling the same playlist twice
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        // commit writes synchronously, so resolveShuffleMode reads the new value straight after.
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain icon with the inactive tint. ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the plain icon, both with the active tint. Other values get the inactive reset
     * and return early.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveTintColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = tintColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = tintColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the repeat mode on the service, then on the playlist, then updates the indicator and
     * the REPEAT_MODE preference. Menu paths pass a null message, so only the button cycle shows a
     * toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Show a rationale for needing a permission, with cancel and continue
     * options.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons report to okListener, which tells them apart by the which argument. Back or
        // a touch outside the dialog reaches cancelListener instead.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The pause button shows only when the service is playing the playlist shown here; otherwise
     * the play button shows. When both views exist, exactly one of them is visible after each
     * call.
     */
    private void updatePlayPauseVisibility(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(ImageButton.GONE);
            }
            else {
                playButton.setVisibility(ImageButton.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(ImageButton.VISIBLE);
            }
            else {
                pauseButton.setVisibility(ImageButton.GONE);
            }
        }
    }

    /**
     * False when no cache service is bound or the name is null or empty. Otherwise true only when
     * the service's path for that name exists on storage.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * True for a non-null uri that differs from lastHtml. With no failure recorded, every non-null
     * uri counts as new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastHtml);
    }

    /**
     * Used on Build.VERSION_CODES.M and later when writing settings is not yet allowed. OK opens
     * the system write-settings screen for the app package with request code 50, and
     * onActivityResult continues with the storage step if access was granted. Other buttons and
     * cancelling drop the waiting request.
     */
    private void requestWriteSettingsPermission(int requestCode, int type) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = type;
        showPermissionRationale(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.VelviFen"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                }
        );
    }

    /**
     * Hand the given playlist to the audio service, keeping the track that is
     * currently playing selected.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a bound service or a new playlist. When the service holds no
        // playlist, the new one is handed over as it is.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // If the service's playlist still matches the old activity playlist, the new one
                // keeps its own index. Otherwise the new playlist is handed over only when it is
                // the same playlist as the service's, with its index moved to the item the service
                // is playing.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Trace: the service is at index 3, but its current item now sits at 5 in the
                    // new list. Index 3 does not match the item, the lookup by item and then by
                    // uri yields 5, and the new playlist is set to 5. A result of -1 leaves its
                    // index unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied so the rows of the new playlist show the service's
                // state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "",
                    Toast.LENGTH_SHORT
                );
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Sets tintColor and inactiveTintColor and tints the control views. A color of -1, as passed
     * from onCreate, means take the primary color of the toolbar theme; when no such theme
     * resolves, the earlier tintColor stays. The inactive tint is the toolbar theme's secondary
     * color for that tint, or the tint itself when there is no theme.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
                tintColor = color;
            }
        }
        else {
            tintColor = color;
        }
        inactiveTintColor = tintColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveTintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), tintColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(tintColor);
        }
        TextView currentText = (TextView) findViewById(R.id.time_current);
        if (currentText != null) {
            currentText.setTextColor(tintColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start with the inactive tint; their update methods switch to the
        // active tint when the mode is on.
        ImageView randomButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (randomButton != null) {
            randomButton.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalText = (TextView) findViewById(R.id.time_total);
        if (totalText != null) {
            totalText.setTextColor(tintColor);
        }
    }

    /**
     * Set the selected item as a ringtone, notification or alarm sound.
     *
     * @param menuItem The position of the item in the playlist.
     *
     * @param type Type of sound to set, one of ringtone, notification or alarm.
     */
    private void setAsSound(int menuItem, int type) {
        // The checks run in order, and the first failure shows a long toast and stops: storage not
        // mounted, no playlist, position out of range or empty, live stream, and a ringtone on a
        // device with no phone type. On success the item, the playlist folder and the
        // RingtoneManager type go to SetRingtoneService.
        if (!isStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)
                    ),
                    Toast.LENGTH_LONG
            ).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG
            ).show();
            return;
        }

        AudioItem item = null;
        if (playlist.isValidIndex(menuItem)) {
            item = playlist.getItem(menuItem);
        }

        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG
            ).show();
            return;
        }

        if (item.type.isLiveStream()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(type)
                    ), Toast.LENGTH_LONG
            ).show();
            return;
        }

        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG
            ).show();
            return;
        }

        Intent intent = new Intent(this,
                SetRingtoneService.class
        );
        intent.putExtra("com.VelviFen.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.VelviFen.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.VelviFen.SetRingtoneService.RINGTONE_TYPE", type);

        startService(intent);
    }

    private void setCurrentTime(String value) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(value);
        }
    }

    private void setTotalTime(String value) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(value);
        }
    }

    /**
     * The playlist index moves first, even when no track or service is available to play, and the
     * track itself is looked up through the adapter. The service then gets the playlist with
     * retries and auto-play reset, followed by a play intent for the position.
     */
    private void playTrack(int position) {

        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = (adapter != null) ? adapter.getItem(position) : null;
        if (track == null || audioService == null) {
            return;
        }

        audioService.setPlaylist(playlist);
        audioService.retryCount = 0;
        audioService.setAutoPlay(false);

        Intent playIntent =
                new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        playIntent.putExtra("com.VelviFen.extra.TRACK_INDEX", position);
        startService(playIntent);

        // Dropping the cached title view makes the next setTrackTitle look it up again.
        titleView = null;
        // Not bound yet: bind with the same intent and leave the control refresh to
        // onServiceConnected.
        if (!serviceBound) {
            serviceBinding = true;
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            return;
        }
        updateControls();
    }

    /**
     * Lower-cases Audio and appends _event, giving audio_event.
     */
    private static String getEventName() {
        return ("Audio").toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other value throws
     * IllegalArgumentException, so callers pass only the three types used in setAsSound.
     */
    private String getSoundTypeName(int type) {
        int resId = 0;
        switch(type) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(resId);
    }

    /**
     * Set the title of the currently playing track.
     */
    private void setTrackTitle(String title) {
        // statusText is recorded even when the view is missing, so the saved state and the
        // no_track comparisons still see the latest title.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Hands the manager a playlist skeleton built with the saved modes, through its static current
     * playlist. It then sends the resource arrays of files, titles, descriptions and track types,
     * with a request to save after expanding. The manager answers with PLAYLIST_EXPANDED or an
     * ERROR status, and both stop the spinner started at the end.
     */
    private void expandPlaylist() {
        Intent serviceIntent =
                new Intent("com.VelviFen.Audio273180.PlaylistManager.action.EXPAND", null,
                        getApplicationContext(), Audio273180_PlaylistManager.class
                );

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio273180/playlist_4";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = resolveShuffleMode();
        expander.repeatMode = resolveRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio273180_PlaylistManager.setCurrentPlaylist(expander.build());

        serviceIntent.putExtra("com.VelviFen.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio273180_track_files
        );
        serviceIntent.putExtra("com.VelviFen.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio273180_track_titles
        );
        serviceIntent.putExtra("com.VelviFen.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio273180_track_descriptions
        );
        serviceIntent.putExtra("com.VelviFen.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio273180_track_types
        );
        serviceIntent.putExtra("com.VelviFen.PlaylistManager.extra.FILENAME", "Audio273180_playlist.json");
        serviceIntent.putExtra("com.VelviFen.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(serviceIntent);

        startRefreshAnimation();
    }

    /**
     * Creates the PlaylistAdapter on the first call and otherwise swaps in the current playlist,
     * then restores the saved scroll position. With a bound service and a playlist it then
     * consumes the auto-play requests.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio273180
            ));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so a track is played when the service is stopped, or
                // paused on a different playlist. Example: autoPlayTrack 2 while paused on this
                // same playlist plays nothing, yet the request is still cleared.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // Returns here when no request is pending; pendingAutoPlay is already false.
                if (!pendingAutoPlay) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * Holds the shuffle and repeat choices; the list position uses the activity's own
     * getPreferences file instead.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.VelviFen.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Order: the stored preference, then the playlist's mode, then the service's, then OFF. The
     * preference read supplies OFF when nothing is stored, so the later steps come into play only
     * when getAppPreferences yields null.
     */
    private Playlist.RepeatMode resolveRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as resolveRepeatMode, ending at SEQUENTIAL.
     */
    private Playlist.ShuffleMode resolveShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Load the repeat mode from settings.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        // Defaults to OFF when nothing is stored. A stored string that is not a constant name
        // makes valueOf throw IllegalArgumentException.
        SharedPreferences prefs = getAppPreferences();
        return prefs != null
                ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    /**
     * Load the shuffle mode from settings.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        // Defaults to SEQUENTIAL. An unknown stored name throws IllegalArgumentException from
        // valueOf.
        SharedPreferences prefs = getAppPreferences();
        return prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Scrolls to the row saved as listIndex, or to 0 when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int pos = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }
    }

    /**
     * Saves the first fully visible row. NO_POSITION, as when no row is fully visible, is stored
     * as 0. With a playlist it also stores the name of the playback state and the current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION) {
                pos = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playbackState.name()
                        );
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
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
        setCurrentTime("0:00");
    }

    /**
     * Most UI updates depend on this check: a bound service, a playlist here, and the service's
     * playlist being the same playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Below Build.VERSION_CODES.M there is no separate write-settings permission, so it counts as
     * granted.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A missing TelephonyManager is treated as telephony being present. Only a phone type of NONE
     * means no telephony, which hides and refuses the ringtone option.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Convenience method for checking external storage state.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState()
        );
    }

    /**
     * Expands the refresh action to show progress. If the menu item does not exist yet, it records
     * progressPending for onCreateOptionsMenu instead.
     */
    private void startRefreshAnimation() {
        boolean pending = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        }
        progressPending = pending;
    }

    /**
     * Also clears progressPending, so a later menu rebuild does not restart the spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Rebuilds the control area from the service. For the current playlist it enables seeking and,
     * once the service is prepared, sets the range, labels and title and starts the progress loop.
     * Otherwise it shows an idle state with no track.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's title is used only when no title is shown yet or the no_track
                    // text is shown, so a message already on screen stays.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int total = audioService.getDuration();
                    if (total != -1) {
                        setTotalTime(TimeFormatter.format(total));
                    }
                    else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Starts the once-a-second progress loop in progressRunnable.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // Reattached on every call. Drags seek the service only while it plays this
                // playlist, but the label follows the thumb in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                });

                updatePlayPauseVisibility(
                        audioService.isPlaying()
                );
            }
            else {
                // Idle state: seeking off, both times at 0:00, no_track title, blink stopped and
                // rows redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseVisibility(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void savePlaylist() {
        // Hands the playlist to the manager through its static current playlist, then asks it to
        // write the JSON file. The answer comes back as PLAYLIST_SAVED.
        Intent serviceIntent = new Intent("com.VelviFen.Audio273180.PlaylistManager.action.SAVE", null,
                this, Audio273180_PlaylistManager.class
        );
        serviceIntent.putExtra("com.VelviFen.PlaylistManager.extra.FILENAME", "Audio273180_playlist.json");
        Audio273180_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    private void updateModeIndicators() {
        // Refreshes both indicators from the resolved modes, where the stored preference comes
        // first.
        updateShuffleIndicator(resolveShuffleMode());
        updateRepeatIndicator(resolveRepeatMode());
    }

    /**
     * Stop blinking the current time display.
     */
    private void stopBlinking() {
        // Acts only when the label view exists. It forces the label visible, so a stop between
        // ticks does not leave it hidden.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Adapter callback when an item in the list has been selected.
     *
     * @param position The position in the list of the item.
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Handler for long tap context menu on list items.
     *
     * @param extra The item's position in the list.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int extra) {
        // Each entry's group selects the action and its item id carries the playlist position,
        // which onContextItemSelected decodes. An invalid position gives an empty menu, and the
        // ringtone entry also needs telephony.
        if (playlist != null && playlist.isValidIndex(extra)) {
            AudioItem item = playlist.getItem(extra);
            if (item != null) {
                menu.setHeaderTitle(
                        item.title
                );
                menu.add(6, extra, 0,
                        R.string.audio_context_menu_track_info
                );
            }
            else {
                menu.setHeaderTitle(
                        R.string.audio_context_menu_title
                );
            }

            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, extra, 0,
                        R.string.audio_context_menu_ringtone
                );
            }
            if (notificationAllowed) {
                menu.add(2, extra, 0,
                        R.string.audio_context_menu_notification_sound
                );
            }
            if (alarmAllowed) {
                menu.add(3, extra, 0,
                        R.string.audio_context_menu_alarm_sound
                );
            }
            if (shareAllowed) {
                menu.add(4, extra, 0,
                        R.string.audio_context_menu_share
                );
            }
        }
    }

    /**
     * Get the title that should identify this activity in analytics events.
     *
     * @return Returns the title string.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio273180_activity_title);
    }

    /**
     * Get the type of this activity, as a string suitable for using as
     * an Analytics "type" field.
     *
     * @return The activity type.
     */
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
        return parentChecker.isReachable(this,
                "material"
        );
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(
            int requestCode, int resultCode, Intent data) {
        // Code 50 is the write-settings screen opened by requestWriteSettingsPermission. If access
        // is now granted and a request is waiting, the storage step runs; without access the
        // request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    requestStoragePermissionAndSet(pendingRequestCode, pendingRingtoneType);
                }
            }
            else {
                pendingRequestCode = -1;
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

        // Play hands the shown playlist to the service and starts it at that playlist's current
        // index, or at 0 without a playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                Intent playIntent =
                        new Intent(audioService.getPlayAction(),
                                null, this, audioService.getClass()
                        );
                playIntent.putExtra("com.VelviFen.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.VelviFen.extra.PLAYER_TYPE", 0);
                startService(playIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            // Pause and stop reach the service only while one is bound.
            if (audioService != null) {
                Intent pauseIntent =
                        new Intent(audioService.getPauseAction(), null, this, audioService.getClass()
                        );
                startService(pauseIntent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass()
                );
                startService(stopIntent);
            }
        }
        else if (id == R.id.prev) {
            // While the service plays this playlist, the service moves between tracks. Otherwise
            // only the local selection steps and the rows redraw, without starting playback.
            if (isPlayingCurrentPlaylist()) {
                Intent playIntent =
                        new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(playIntent);
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG
                ).show();
            }
        }
        else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent playIntent =
                        new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(playIntent);
            }
            else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG
                ).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Toggles between the two shuffle modes based on the resolved mode.
            if (resolveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
            Playlist.RepeatMode mode = resolveRepeatMode();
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
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist position set in onCreateItemContextMenu. An id of -1 marks
        // an item not built there, and it goes to the superclass.
        int menuItem = item.getItemId();
        if (menuItem == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Track info: the item is stored for the progress dialog, whose onPrepareDialog starts the
        // fetch.
        if (groupId == 6) {
            // Track info
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(menuItem);
                if (selectedItem != null) {
                    pendingItem = selectedItem;
                    showDialog(DIALOG_GET_TRACK_INFO);
                }
            }
            return true;
        }

        switch (groupId) {
            case 1:
                if (ringtoneAllowed) {
                    // Sound slots 1 to 3: on Build.VERSION_CODES.M and later, write-settings
                    // access is obtained first, then storage permission. The position travels as
                    // the second argument.
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(1, menuItem);
                    }
                    else {
                        requestWriteSettingsPermission(1, menuItem);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(2, menuItem);
                    }
                    else {
                        requestWriteSettingsPermission(2, menuItem);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(3, menuItem);
                    }
                    else {
                        requestWriteSettingsPermission(3, menuItem);
                    }
                }
                break;
            case 4:
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuItem);
                        if (audioItem != null) {
                            // Share builds text from the selected item and falls back to the app
                            // name when that text is empty. A missing item or playlist shows a
                            // toast instead.
                            String message = buildNowPlayingText(audioItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        }
                        else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                    }
                    else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG
                        ).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(menuItem);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        // Download then play: a play intent for this position is wrapped in a
                        // PendingIntent and given to the cache download, so playback can start
                        // when the file is ready. Each PendingIntent gets its own code from
                        // RequestCodes.next().
                        int pendingRequest = RequestCodes.next();

                        Playlist serviceList = playlist;
                        String title = selectedItem.title;

                        Intent playIntent =
                                new Intent("com.VelviFen.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.VelviFen.extra.TRACK_INDEX", menuItem);
                        playIntent.putExtra("com.VelviFen.extra.PLAYER_TYPE", 0);

                        if (serviceList != null) {
                            playIntent.putExtra("com.VelviFen.extra.PLAYLIST_ID", serviceList.id);
                        }

                        playIntent.putExtra("com.VelviFen.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio273180_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.VelviFen.extra.TITLE", title);
                        }
                        // The service also receives a PendingIntent that loads this screen's saved
                        // playlist through the manager.
                        Intent loadIntent = Audio273180_PlaylistManager.createLoadIntent(this, "Audio273180_playlist.json");
                        playIntent.putExtra(
                                "com.VelviFen.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0)
                        );
                        PendingIntent pendingAction =
                                PendingIntent.getService(this, pendingRequest, playIntent, 0);
                        if (pendingAction != null) {
                            // With the cache service bound, the download is requested directly.
                            // Otherwise a DOWNLOAD intent carrying AUTOPLAY true and the play
                            // action starts it.
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.uri, false, true, pendingAction);
                            } else {
                                Intent intent = new Intent("com.VelviFen.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class
                                );
                                intent.putExtra("com.VelviFen.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.VelviFen.extra.AUTOPLAY", true);
                                intent.putExtra("com.VelviFen.extra.AUTOPLAY_INTENT", pendingAction);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuItem);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Plain download with no playback: a direct call when the cache service is
                        // bound, or a DOWNLOAD intent with AUTOPLAY false.
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.VelviFen.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class
                            );
                            intent.putExtra("com.VelviFen.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.VelviFen.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(menuItem);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(menuItem);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop apply only when this row is the current track of the playlist the
                // service is playing.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItem)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent =
                            new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItem)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    Intent stopIntent =
                            new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case 18:
                if (audioService != null && playlist != null) {
                    // For the playing track, playback restarts at 0 and its cached size is reset.
                    // For another track only the cached size is reset, which needs the bound cache
                    // service. The list redraws only when something changed.
                    boolean refresh = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItem)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getItemKey(menuItem), 0);
                        }
                        refresh = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getItemKey(menuItem), 0);
                        refresh = true;
                    }
                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuItem);
                    if (audioItem != null) {
                        // Delete goes directly to the cache service when it is bound, and
                        // otherwise through a DELETE intent.
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.VelviFen.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class
                            );
                            intent.putExtra("com.VelviFen.extra.FROM_URI", audioItem.uri);
                            startService(intent);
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
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(
                R.string.Audio273180_activity_title
        );

        // The music controls come from a ViewStub. View.NO_ID leaves the inflated root with the id
        // from its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton randomButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (randomButton != null) {
            randomButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppUtils.getAppNameResId(this);
        }

        boolean trackInfoPending;
        // Restores what onSaveInstanceState saved: the dialog texts, scroll offset, title, spinner
        // and refresh flags, and expandability.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastHtml =
                    savedInstanceState.getString("LastBad7Html");

            pendingItem =
                    (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            // A saved pending item means an info fetch was running, so track info counts as
            // involved when the load age is chosen below.
            if (pendingItem != null) {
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

            progressPending =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh =
                    savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // Read only on a fresh create, so a rotation does not restart the track.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;
        // With the manager idle, an expandable playlist is loaded from its saved file and arrives
        // by broadcast. Any other playlist is built at once from the resource arrays and shown.
        if (!Audio273180_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(
                            this, R.array.Audio273180_track_types,
                                R.array.Audio273180_track_files
                    );
            if (playlistExpandable) {
                needsRefresh = true;

                // Reload immediately while track info is involved, otherwise accept a day-old playlist
                startPlaylistLoad(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio273180/playlist_4";
                Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Audio273180_track_files,
                            R.array.Audio273180_track_titles,
                            R.array.Audio273180_track_descriptions,
                            R.array.Audio273180_track_types
                        );
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.shuffleMode = resolveShuffleMode();
                tracks.repeatMode = resolveRepeatMode();
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();
                refreshAdapter();
            }
        }
        else {
            // The manager is busy loading or expanding, so its broadcast will deliver the
            // playlist. Only a fresh start works out expandability here, and an expansion in
            // progress shows the spinner.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(
                                this, R.array.Audio273180_track_types,
                                R.array.Audio273180_track_files
                        );
                needsRefresh = playlistExpandable;
            }
            if (Audio273180_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this,
            (LinearLayout)findViewById(R.id.contentAdLayout)
        );

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks for the tint colors to be derived from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;

        // Called once per id. The dialog is then reused, with onPrepareDialog run before each
        // show, until removeDialog discards it.
        switch (dialogId) {
            case DIALOG_TRACK_INFO:
                trackInfoView =
                        LayoutInflater.from(this).inflate(
                                R.layout.audio_track_info, null);
                dialog =
                        new AlertDialog.Builder(this)
                                .setCancelable(true).setView(trackInfoView)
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

                                })
                                .create();
                break;

            case DIALOG_GET_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress box cancels a running fetch and discards the dialog, so
                // the next show builds a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }

                });
                break;

            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is either pinned to the toolbar with its icon or removed.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // Refresh stays only when the playlist needs it. A spinner requested earlier starts now
        // that the item exists.
        if (needsRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        }
        else {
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

    @Override
    public void onDestroy() {
        // A running info fetch is cancelled, so its result handler does not run after the activity
        // is destroyed.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // This action only reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved first, and refreshAdapter restores it when the
                // expanded playlist arrives.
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

            case R.id.share: {
                String message = "";
                // Share text prefers the service's now-playing text and shareable uri once the
                // service is prepared, then the playlist's current item, then the app name.
                if (audioService != null && audioService.isPrepared()) {
                    String name = audioService.getNowPlayingText();
                    if (name != null && name.length() > 0 && !name.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, name);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent =
                            new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass()
                            );
                    startService(stopIntent);
                }
                handled = true;
                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved on every pause, so the next refreshAdapter returns to it.
        saveListPosition();
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        // Fills the info dialog from the trackInfo fields. Each section (artist, album, year,
        // stream status, description) shows its heading, divider and text only when its value is
        // non-empty, and the title falls back to track_has_no_title.
        if (dialogId == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    title.setText(
                            (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                trackInfoTitle : getString(R.string.track_has_no_title)
                    );
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText =
                        (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText =
                        (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText =
                        (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so it runs after the new description is laid out. ScrollView
                            // clamps scrollTo to its content, so an earlier call could stop short.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (dialogId == DIALOG_GET_TRACK_INFO) {
            // Starts the info fetch for pendingItem. Live streams fetch stream info by uri, assets
            // are read from the app's assets, and other items are read by uri; each path ends in
            // showTrackInfo.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A uri recorded in lastHtml skips the fetch and shows the dialog with empty
                    // stream info.
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        Downloader.Listener listener = new Downloader.Listener() {
                            @Override
                            public void onStreamInfo(StreamInfo info) {
                                showTrackInfo(item, info);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // Codes -3 and -1 record the uri so later requests skip it; other
                                // errors record nothing.
                                if (code == -3 || code == -1) {
                                    lastHtml = url;
                                }
                            }
                        };
                        Downloader task = new Downloader(listener);
                        trackInfoTask = task;
                        task.execute(new String[] { item.uri });
                        return;
                    }
                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }
                pendingItem = item;
                // TrackInfoLoadListener shows artist, album and year; showTrackInfo blanks them.
                TrackInfoListener listener = new TrackInfoLoadListener(this, item);
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    trackInfoTask = task;
                    try {
                        String fileName = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Example: folder sounds and uri a.mp3 give sounds/a.mp3. A null or empty
                        // folder uses a.mp3 alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {

                                @Override
                                public void run() {
                                    showTrackInfo(item, StreamInfo.empty());
                                }

                            });
                        }
                        return;
                    }
                }
                FileInfoTask task = new FileInfoTask(listener);
                trackInfoTask = task;
                task.execute(new String[] { item.uri });
                return;
            }
            // With no item to fetch, as after a restore without one, the progress dialog is
            // discarded.
            if (handler != null) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        removeDialog(DIALOG_GET_TRACK_INFO);
                    }

                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each time the menu opens, the shuffle and repeat radio items that match the resolved
        // modes are checked.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem item = shuffleMenu.findItem(resolveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                int checked = R.id.repeat_mode_off;
                switch(repeatMode) {
                    case ONE_TRACK:
                        checked = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        checked = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                MenuItem item = repeatMenu.findItem(checked);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        // Each code matches a sound slot. On grant, setAsSound gets the stored position and the
        // slot's RingtoneManager type. A denial sets nothing, and every outcome clears the waiting
        // request.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;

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

        // Only expandable playlists react here. EXPANDED reruns the expansion, SAVED reloads a
        // saved file up to a day old, and other statuses do nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status =
                    Audio273180_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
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
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outBundle) {
        super.onSaveInstanceState(outBundle);

        // The pending item is written only while a fetch is in progress, so onCreate treats it as
        // one.
        if (pendingItem != null) {
            outBundle.putParcelable("GettingTrackInfo", pendingItem);
        }

        outBundle.putString("LastBad7Html", lastHtml);

        outBundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view at save time.
        if (showingTrackInfo && trackInfoView != null) {
            View trackInfoScroller = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScroller != null) {
                trackInfoScrollY = trackInfoScroller.getScrollY();
                outBundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outBundle.putString("TrackInfoTitle", trackInfoTitle);
        outBundle.putString("TrackInfoAlbum", trackInfoAlbum);
        outBundle.putString("TrackInfoArtist", trackInfoArtist);
        outBundle.putString("TrackInfoYear", trackInfoYear);
        outBundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outBundle.putString("TrackInfoDescription", trackInfoDescription);

        outBundle.putBoolean("StartProgressWhenActionReady", progressPending);
        outBundle.putBoolean("NeedRefreshAction", needsRefresh);

        outBundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outBundle.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        // Binds once per start, sending the START action with player type 0. The guard covers both
        // a finished bind and one still in progress.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent =
                    new Intent("com.VelviFen.audio.action.START",
                            null,
                            this,
                            AudioService.class
                    );
            startIntent.putExtra("com.VelviFen.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Three local receivers are registered per start and unregistered in onStop: playback
        // state, ringtone results and playlist manager results.
        if (audioStateReceiver == null) {
            IntentFilter iFilter = new IntentFilter(
                    "com.VelviFen.broadcast.STATE_CHANGED"
            );
            iFilter.addAction("com.VelviFen.broadcast.NOW_PLAYING_TEXT_CHANGED");
            iFilter.addAction("com.VelviFen.broadcast.POSITION_CHANGED");
            iFilter.addAction("com.VelviFen.broadcast.TRACK_CHANGED");
            iFilter.addAction("com.VelviFen.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioStateReceiver = new AudioServiceReceiver();
            if (audioStateReceiver != null) {
                broadcastManager.registerReceiver(audioStateReceiver, iFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter iFilter = new IntentFilter(
                    "com.VelviFen.SetRingtoneService.RINGTONE_SET"
            );
            iFilter.addAction("com.VelviFen.SetRingtoneService.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, iFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter iFilter = new IntentFilter(
                    "com.VelviFen.Audio273180.PlaylistManager.broadcast.PLAYLIST_LOADED"
            );
            iFilter.addAction("com.VelviFen.Audio273180.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            iFilter.addAction("com.VelviFen.Audio273180.PlaylistManager.broadcast.PLAYLIST_SAVED");
            iFilter.addAction("com.VelviFen.Audio273180.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            iFilter.addAction("com.VelviFen.Audio273180.PlaylistManager.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, iFilter);
            }
        }

        // Refreshes the controls right away. If the service is not yet connected, this shows the
        // idle state until onServiceConnected runs.
        updateControls();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Audio273180_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds whether the connection has arrived or the bind is still pending, then clears
        // both flags so onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioStateReceiver != null) {
            broadcastManager.unregisterReceiver(audioStateReceiver);
            audioStateReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped, and the spinner and the blink are stopped, so no animation
        // keeps running off screen.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
        stopBlinking();
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int bodyTextColor) {
        // A primary color of -1 leaves the background unchanged. The body text color goes to
        // applyThemeColors, where -1 again means derive the color from the theme.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(bodyTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.VelviFen.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.VelviFen.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles manager results: LOADED and EXPANDED replace the playlist, NOT_LOADED starts
            // an expansion, and ERROR with ERROR_EXPANDING stops the spinner.
            String intentAction = intent.getAction();

            if ("com.VelviFen.Audio273180.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
                // Decided before the playlist is replaced: the service is updated directly only
                // when it is bound and holds either no playlist or the same one as the old
                // activity playlist.
                boolean updateService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                Playlist updated = Audio273180_PlaylistManager.getCurrentPlaylist();
                if (updated != null) {
                    playlist = updated;
                    // The stored modes are applied so a loaded file does not override the user's
                    // choice.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    // The loaded playlist is written back through savePlaylist, and the controls
                    // and blink are refreshed for the new object.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updateControls();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }

            if ("com.VelviFen.Audio273180.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
                // Nothing usable was loaded, so the playlist is built by expansion.
                expandPlaylist();
                return;
            }

            if ("com.VelviFen.Audio273180.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
                boolean updateService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                Playlist updated = Audio273180_PlaylistManager.getCurrentPlaylist();
                if (updated != null) {
                    playlist = updated;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The spinner stops whether or not the manager supplied a playlist.
                stopRefreshAnimation();
                return;
            }

            if (!"com.VelviFen.Audio273180.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)
                    && "com.VelviFen.Audio273180.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
                String statusName = intent.getStringExtra("com.VelviFen.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // An unknown status name makes valueOf throw IllegalArgumentException.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            // Broadcasts are ignored unless the service is playing the playlist shown here.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.VelviFen.broadcast.STATE_CHANGED".equals(intentAction))
            {
                String stateName = intent.getStringExtra("com.VelviFen.extra.STATE");
                intent.getIntExtra("com.VelviFen.extra.PLAYER_TYPE", 0);

                // A missing state extra makes valueOf throw NullPointerException, and an unknown
                // name throws IllegalArgumentException.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the new title and the pause button and resets progress.
                    // Stopped resets progress and blanks a real title, Playing refreshes all
                    // controls, and Paused shows play and starts the blink.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(
                                    audioService.getNowPlayingText()
                            );
                        }
                        updatePlayPauseVisibility(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseVisibility(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateControls();
                        updatePlayPauseVisibility(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseVisibility(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after every state change so each one shows its current state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null ) {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            if ("com.VelviFen.broadcast.POSITION_CHANGED".equals(intentAction)) {
                if (seekBar != null) {
                    // Seek positions move both the bar and the label; a missing extra counts as 0.
                    int pos = intent.getIntExtra("com.VelviFen.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }
                return;
            }

            if ("com.VelviFen.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                String title = intent.getStringExtra("com.VelviFen.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While the service is stopped, a new text becomes an
                // empty title if a real title was showing.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                }
                else if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }
                setTrackTitle(title);
                return;
            }

            if (!"com.VelviFen.broadcast.TRACK_CHANGED".equals(intentAction)
                    && "com.VelviFen.broadcast.ERROR".equals(intentAction)) {
                // Error messages replace the title text.
                String message = intent.getStringExtra("com.VelviFen.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Brings the cache states of the playlist items in line with the files on
     * storage and the current playback state.
     */
    final class CacheSyncTask extends AsyncTask<Void, String, Boolean> {

        CacheSyncTask() {
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Reconciles the cache entry of each playlist item with storage, the caching settings and
         * playback, and returns true when anything changed. The loops stop early once the task is
         * cancelled.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            boolean changed = false;

            if (playlist != null && audioCacheService != null) {

                boolean cacheReadable = NetworkSettings.isCachingEnabled();
                boolean downloadAllowed = NetworkSettings.isDownloadAllowed();

                if (audioService != null) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // For another playlist, items are compared with AudioItem.empty(), so no row
                    // counts as playing.
                    AudioItem currentItem =
                            samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();

                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String address = item.uri;
                            boolean isPlaying = item.matches(currentItem);
                            if (audioCacheService.containsItem(address)) {
                                CacheItem cacheItem = audioCacheService.getItem(address);
                                // Completed entries whose file is gone, or any completed entry
                                // while caching is off, are marked incomplete.
                                if (cacheItem.completed) {
                                    if (!(cacheReadable && isCachedFileAvailable(cacheItem.fileName))) {
                                        audioCacheService.setItemCompleted(address, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Downloaded but not completed: the entry is marked completed
                                    // if the file is readable, and reset to NONE otherwise.
                                    if (cacheReadable && isCachedFileAvailable(cacheItem.fileName)) {
                                        audioCacheService.setItemCompleted(address, true);
                                    }
                                    else {
                                        audioCacheService.setItemStatus(address, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries start downloading when downloads are allowed and
                                // the item is a downloadable track that is not a live stream.
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        audioCacheService.downloadFile(item.uri);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isPlaying)) {
                                    // An entry still marked playing or streaming that is no longer
                                    // the service's current item becomes STOPPED.
                                    audioCacheService.setItemStatus(address, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The playing item takes its state from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused. In any other service
                            // state it is left alone.
                            if (samePlaylist && isPlaying) {
                                CacheItem.CacheState newState;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                audioCacheService.setItemStatus(address, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a bound audio service, only the completion checks run.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String address = item.uri;
                            if (audioCacheService.containsItem(address)) {
                                CacheItem cacheItem = audioCacheService.getItem(address);
                                if (cacheItem.completed) {
                                    if (cacheReadable && isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    audioCacheService.setItemCompleted(address, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheReadable && isCachedFileAvailable(cacheItem.fileName)) {
                                        audioCacheService.setItemCompleted(address, true);
                                    }
                                    else {
                                        audioCacheService.setItemStatus(address, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Rows redraw only when the task finished without being cancelled and reported a
            // change.
            if (!isCancelled() && result && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

}
