/*
 * Shows a playlist of audio tracks in a RecyclerView, with player controls, and drives playback
 * through a bound AudioService. The playlist is either built at once from resource arrays or
 * loaded and expanded by the Audio273138_PlaylistManager service. That service's results come back
 * as local broadcasts to PlaylistManagerReceiver, which installs the list and hands it to the
 * player through syncServicePlaylist. Broadcasts from the player update the seek bar, title and
 * play/pause buttons, but only while the service is playing this activity's playlist
 * (isPlayingThisPlaylist). Row context menus can set a tone, share a track, show track info and
 * manage cached downloads. Setting a tone goes through a chain of permission steps that carry
 * pendingType and pendingPosition across callbacks. onStart binds the service and registers the
 * receivers, and onStop undoes both and saves the playlist.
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

public class Audio273138 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission.
     * onActivityResult matches on it to resume a pending tone request.
     */
    private static final int REQUEST_SYSTEM_PERMISSION = 50;
    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog: one dialog shows the gathered
     * track details, the other is a progress dialog shown while they are fetched.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // sound types passed to SetRingtoneService
    private static final int SOUND_TYPE_RINGTONE = 1;
    private static final int SOUND_TYPE_NOTIFICATION = 2;
    private static final int SOUND_TYPE_ALARM = 4;

    // context menu groups; the first three also serve as permission request codes
    private static final int CTX_GROUP_RINGTONE = 1;
    private static final int CTX_GROUP_NOTIFICATION = 2;
    private static final int CTX_GROUP_ALARM = 3;
    private static final int CTX_GROUP_SHARE = 4;
    /**
     * Each context menu entry carries one of these values as its group id and the playlist
     * position as its item id, so onContextItemSelected gets both back from the MenuItem alone.
     */
    private static final int CTX_GROUP_TRACK_INFO = 6;
    private static final int CTX_GROUP_PLAY_AND_CACHE = 11;
    private static final int CTX_GROUP_CACHE = 12;
    private static final int CTX_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CTX_GROUP_PLAY = 14;
    private static final int CTX_GROUP_DELAYED_PLAY = 15;
    private static final int CTX_GROUP_PAUSE = 16;
    private static final int CTX_GROUP_STOP = 17;
    private static final int CTX_GROUP_CLEAR = 18;
    private static final int CTX_GROUP_DELETE = 19;

    private static boolean verbose = true;
    /**
     * Static, so every instance of this activity shares one checker. isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private int toolbarColor;
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. Nearly every method
     * null-checks it, because the service may not be connected yet when clicks or broadcasts
     * arrive.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * Filled only by cacheConnection. When it is null, the cache actions fall back to sending
     * intents to AudioCacheService.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop, so a sync never outlives the visible activity.
     */
    private CacheSyncTask syncTask;
    /**
     * Inflated in onCreateDialog and read by onPrepareDialog and onSaveInstanceState. It stays
     * null until the track info dialog has been created once.
     */
    private View trackInfoView;
    /**
     * The track info fields below are written before DIALOG_TRACK_INFO is shown, saved in
     * onSaveInstanceState and read back in onCreate, so a recreated dialog shows the same text and
     * scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being fetched. It is set before the progress dialog is shown,
     * saved as a parcelable, and cleared once a result or a cancel arrives.
     */
    AudioItem pendingItem;
    /**
     * The running info task (Downloader, AssetInfoTask or FileInfoTask). It is cancelled when the
     * progress dialog is cancelled or the activity is destroyed.
     */
    InfoTask infoTask;
    /**
     * Uri of the last stream whose info fetch reported error code -3 or -1. Fetches for that same
     * uri are skipped. volatile makes a write from any thread visible to readers on other threads.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays call for expansion through the playlist manager. It is saved
     * across recreation and decides whether onStop saves the list and onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or adapter refresh starts track 0, after which the
     * flag is cleared.
     */
    private boolean needsRefresh;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The toolbar refresh item, present only while needRefreshAction is true. Expanding its action
     * view shows the expansion in progress.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show refresh progress that arrived before the options menu existed.
     * onCreateOptionsMenu replays it.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    /**
     * The list shown in the adapter. When the service already holds the same playlist, this field
     * is replaced by the service's own instance, so both share one object and one cursor.
     */
    private Playlist playlist;
    private AdController adController;
    private SeekBar seekBar;
    private TextView currentTime;
    private TextView totalTime;
    private TextView trackTitle;
    private ImageButton play;
    private ImageButton pause;
    /**
     * -1 means not resolved yet. onCreate looks up the app name resource once, and it is used as
     * the fallback text when sharing.
     */
    int appNameResId = -1;
    /**
     * The context menu group and row waiting on a permission step, or -1 for none. pendingType is
     * also passed as the runtime permission request code, so onRequestPermissionsResult can tell
     * which tone to set.
     */
    private int pendingType = -1;
    private int pendingPosition = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast is reused, so a new message replaces the one on screen instead of queueing
     * behind it.
     */
    private Toast toast = null;
    /**
     * Starting colors that applyThemeColors overwrites once a theme or toolbar swatch is known.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Together these stop onStart from binding twice while a bind is pending. They also tell
     * onStop whether unbindService must be called.
     */
    private boolean serviceBound = false;
    private boolean bindingInProgress = false;
    /**
     * These flags gate both which context menu entries are added and whether the matching
     * selection is acted on.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInToolbar = true;
    /**
     * Blink phase for the elapsed time label. Each blinker tick flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created during construction on the main thread, so work posted here from task callbacks runs
     * on the UI thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. It is played once, when
     * both the service and the playlist are available, and then reset to -1.
     */
    private int autoPlayIndex = -1;

    /**
     * Adopts the bound AudioService and reconciles playlists. If the service is already playing
     * the same playlist, this activity takes the service's instance, so the current track and
     * state carry over. If the service holds nothing, the service gets this activity's list.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            // The binder exposes the service through a reference whose get() may return null,
            // which is why audioService is null-checked right after.
            audioService = (AudioService)((ServiceBinder)iBinder).serviceReference.get();
            serviceBound = true;
            // Refreshing first sets up the seek bar and buttons for whatever the service is doing.
            // Then a paused state on this playlist starts the blinking time label.
            refreshPlayerControls();
            if ((audioService != null) && isPlayingThisPlaylist() &&
                    (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
                startBlinking();
            if ((playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
                {
                    // Adopting the service's instance keeps the service's cursor and playback
                    // state. The adapter is pointed at it too, so rows mark the right current
                    // track.
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    // The service had no playlist or an empty one, so it takes ours. Auto-play is
                    // turned off, so binding alone does not start playback.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }
                // An explicit auto-play index wins over needsRefresh. Both flags are cleared, so a
                // later reconnect does not replay.
                if (autoPlayIndex >= 0)
                {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    needsRefresh = false;
                }
                else
                if (needsRefresh)
                {
                    playTrack(0);
                    needsRefresh = false;
                }
            }
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName)
        {
            // Only the bound flag is dropped. audioService keeps its last value until onDestroy
            // clears it.
            serviceBound = false;
        }
    };

    /**
     * On connect, the cache service is pointed at audio_cache.dat. The per-activity file
     * Audio273138_cache.dat is then passed to queueMergeAndDelete, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            cacheService = (AudioCacheService)((ServiceBinder)iBinder).serviceReference.get();
            cacheBound = true;
            cacheService.switchCacheFile("audio_cache.dat");
            cacheService.queueMergeAndDelete("Audio273138_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName)
        {
            cacheBound = false;
            // adController is cleared along with the bound flag when the cache service
            // disconnects.
            adController = null;
        }
    };

    // toggles the elapsed time display while paused
    private Blinker blinker = new Blinker(new Runnable()
    {
        @Override
        public final void run()
        {
            // The label may not have been looked up yet. In that case the tick does nothing, and
            // the phase does not flip.
            if (currentTime != null)
            {
                if (blinkVisible)
                    currentTime.setVisibility(View.VISIBLE);
                else
                    currentTime.setVisibility(View.INVISIBLE);
                // The flip happens after the visibility is applied. Since blinkVisible starts
                // false, the first tick hides the label, the second shows it, and so on.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and elapsed time, then reposts itself every 1000 ms, but only while
     * the service reports it is playing. Pausing or stopping ends the loop until
     * refreshPlayerControls schedules it again.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int pos = audioService.getPosition();
                    // A position of -1 means the service has none. The bar gets -1 and the label
                    // shows 0:00.
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    }
                    else
                    {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds share text for one item. Examples: title "Song", artist "Band" and year "1999" give
     * "Song (Band, 1999)". Title "Song" with only an album "LP" gives "Song (LP)". A shareable uri
     * is appended after a space. With no title, the uri alone is used. The text is always wrapped
     * in the listening_to format, even when it is empty.
     */
    private String describeItem(AudioItem item)
    {
        String title = "";
        if ((item != null) && (item.title != null) && (item.title.length() > 0))
        {
            title = item.title;
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist, hasAlbum, hasYear;
            hasArtist = (artist != null) && (artist.length() > 0);
            hasAlbum = (album != null) && (album.length() > 0);
            hasYear = (year != null) && (year.length() > 0);
            // The parentheses are added only when at least one of artist, album and year is
            // non-empty. Missing parts are skipped without leaving empty separators.
            if ((hasArtist || hasAlbum || hasYear))
            {
                title += " (";
                if (hasArtist)
                {
                    title += artist;
                    if (hasAlbum)
                    {
                        title += ", ";
                        title += album;
                        if (hasYear)
                        {
                            title += ", ";
                            title += year;
                        }
                    }
                    else
                    if (hasYear)
                    {
                        title += ", ";
                        title += year;
                    }
                }
                else
                if (hasAlbum)
                {
                    title += album;
                    if (hasYear)
                    {
                        title += ", ";
                        title += year;
                    }
                }
                else
                if (hasYear)
                    title += year;
                title += ")";
            }
            // hasShareableUri decides whether the address is included. The space is added only
            // when some text is already there.
            if (item.hasShareableUri())
            {
                if (title.length() > 0)
                    title += " ";
                title += item.uri;
            }
        }
        else
        if (item != null)
        {
            if ((item.uri != null) && (item.uri.length() > 0))
                title = item.uri;
        }
        String msg = getString(R.string.listening_to, title);
        return msg;
    }

    /**
     * Last step of the tone chain. The pending type and row are stored first, because a missing
     * storage permission ends this call and the work resumes in onRequestPermissionsResult. Once
     * the permission is held, the context menu group maps to a sound type (1 to 1, 2 to 2, 3 to
     * 4), the tone is set, and the pending values are cleared.
     */
    private void ensureStorageThenSet(final int type, final int index)
    {
        pendingType = type;
        pendingPosition = index;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                android.content.pm.PackageManager.PERMISSION_GRANTED)
        {
            // When the system says a rationale is due, an explanation dialog is shown before
            // asking. Otherwise the permission is requested directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String msg = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener negative = new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        // The same listener serves both buttons. OK requests the permission with
                        // pendingType as the request code. Cancel or any other button forgets the
                        // pending request.
                        switch (which)
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                            pendingType = -1;
                            pendingPosition = -1;
                            break;
                            case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Audio273138.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingType);
                            break;
                            default:
                            pendingType = -1;
                            pendingPosition = -1;
                            break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingType = -1;
                        pendingPosition = -1;
                    }
                };
                showPermissionDialog(msg, negative, cancel);
            }
            else
            {
                // The type itself becomes the request code, so onRequestPermissionsResult can tell
                // ringtone, notification and alarm apart.
                ActivityCompat.requestPermissions(Audio273138.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
            // The pending values are left set here on purpose, because the permission result
            // callback still needs pendingPosition.
            return;
        }
        switch (type)
        {
            case CTX_GROUP_RINGTONE:
            setRingtoneFor(index, SOUND_TYPE_RINGTONE);
            break;
            case CTX_GROUP_NOTIFICATION:
            setRingtoneFor(index, SOUND_TYPE_NOTIFICATION);
            break;
            case CTX_GROUP_ALARM:
            setRingtoneFor(index, SOUND_TYPE_ALARM);
            break;
        }
        pendingType = -1;
        pendingPosition = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, accepting one no older
     * than maxAgeMillis. PlaylistManagerReceiver handles the PLAYLIST_LOADED and
     * PLAYLIST_NOT_LOADED broadcasts for this flow, and the not-loaded case falls back to
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent loadIntent = new Intent("com.VelviFen.Audio273138.PlaylistManager.action.LOAD", null,
                this, Audio273138_PlaylistManager.class);
        loadIntent.putExtra("com.VelviFen.PlaylistManager.extra.FILENAME", "Audio273138_playlist.json");
        loadIntent.putExtra("com.VelviFen.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Fills the track info fields for a live stream. With real stream info, the current song goes
     * under the item title after two line separators, and the status and listener lines form the
     * stream section. Artist, album and year are emptied, so onPrepareDialog hides those sections.
     */
    private void setStreamTrackInfo(AudioItem item, StreamInfo info)
    {
        String shoutcast;
        // The info is compared to StreamInfo.empty() by reference. Only that exact instance, or
        // null, takes the title-only branch.
        if ((info != null) && (info != StreamInfo.empty()))
        {
            String eol = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0)
                trackInfoTitle = item.title + eol + eol + info.getSongTitle();
            else
                trackInfoTitle = item.title;
            shoutcast = getString((info.status != 0) ? R.string.metadata_status_online :
                    R.string.metadata_status_offline) + eol
                    + getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + eol
                    + getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + eol
                    + getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + eol
                    + getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
        }
        else
        {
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
     * Called from the Downloader listener. Clearing infoTask and pendingItem first stops
     * onSaveInstanceState from saving a fetch that has finished. The dialog swap is posted to the
     * handler so it runs on the UI thread. Removing the progress dialog before showing
     * DIALOG_TRACK_INFO stops both being on screen at once.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info)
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
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setStreamTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL gets the shuffle icon in the secondary color. SHUFFLE keeps the current drawable
     * and uses the primary color. Any other value resets the icon to the secondary color and
     * returns before the shared filter call.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
        {
            int color;
            switch (mode)
            {
                case SEQUENTIAL:
                shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = secondaryColor;
                break;
                case SHUFFLE:
                color = primaryColor;
                break;
                default:
                shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the local list and to the service's list, refreshes the icon, and
     * stores the mode name under PLAYLIST_MODE. commit writes synchronously, so getShuffleMode
     * sees the new value right away. A toast is shown only for non-empty messages, so menu-driven
     * changes pass null.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist serviceList = null;
        if (audioService != null)
            serviceList = audioService.getPlaylist();
        if (serviceList != null)
        {
            serviceList.shuffleMode = mode;
            // After the local list was shuffled, the service's list is shuffled again only if its
            // order differs from the local one. When both fields point to the same object,
            // hasSameOrder avoids a second reorder.
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                boolean reshuffle = true;
                if (playlist != null)
                    reshuffle = !serviceList.hasSameOrder(playlist);
                if (reshuffle)
                    serviceList.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((msg != null) && (msg.length() > 0))
            showToast(msg);
    }

    /**
     * Chooses the repeat drawable and tint for the current mode. OFF is secondary, while ONE_TRACK
     * and ALL_TRACKS are primary, with the single-track drawable for ONE_TRACK.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null)
        {
            int color;
            switch (mode)
            {
                case OFF:
                repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = secondaryColor;
                break;
                case ONE_TRACK:
                repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = primaryColor;
                break;
                case ALL_TRACKS:
                repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = primaryColor;
                break;
                default:
                repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            repeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the repeat mode to the service and the local list, refreshes the icon, and stores
     * the mode name under REPEAT_MODE, which getRepeatMode reads first.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((msg != null) && (msg.length() > 0))
            showToast(msg);
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the which argument. Dismissing
     * the dialog without a button goes to cancelListener instead.
     */
    private void showPermissionDialog(String msg,
                                      DialogInterface.OnClickListener buttonListener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Exactly one of play and pause is visible. isPlaying counts only when the service is on this
     * playlist, so playback of another list shows the play button here. Buttons are looked up
     * lazily, because onStop does not clear these fields but the layout may not have them.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean ctrlIsPlaying = isPlaying && isPlayingThisPlaylist();
        if (play == null)
            play = (ImageButton)findViewById(R.id.play);
        if (play != null)
        {
            if (ctrlIsPlaying)
                play.setVisibility(View.GONE);
            else
                play.setVisibility(View.VISIBLE);
        }
        if (pause == null)
            pause = (ImageButton)findViewById(R.id.pause);
        if (pause != null)
        {
            if (ctrlIsPlaying)
                pause.setVisibility(View.VISIBLE);
            else
                pause.setVisibility(View.GONE);
        }
    }

    /**
     * True only when the cache service is connected, the name is non-empty, and the file at the
     * cache service's path for that name exists on disk.
     */
    private boolean isCachedFileAvailable(String fileName)
    {
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0) &&
                new File(cacheService.getItemPath(fileName)).exists();
    }

    /**
     * False for a null path, so an item with no uri never counts as different and is not fetched.
     */
    private boolean isDifferentFromLastBad(String path)
    {
        return ((path != null) && !path.equals(lastBadHtml));
    }

    /**
     * First step of the tone chain on systems that need the write-settings grant. The dialog's OK
     * opens the system screen for this package. On return, onActivityResult checks the grant and
     * moves on to ensureStorageThenSet with the stored type and row.
     */
    private void requestWriteSettingsPermission(final int type, final int index)
    {
        pendingType = type;
        pendingPosition = index;
        String msg = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener negative = new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_NEGATIVE:
                    pendingType = -1;
                    pendingPosition = -1;
                    break;
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.VelviFen"));
                        startActivityForResult(intent, REQUEST_SYSTEM_PERMISSION);
                        break;
                    }
                    default:
                    pendingType = -1;
                    pendingPosition = -1;
                    break;
                }
            }
        };
        DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingType = -1;
                pendingPosition = -1;
            }
        };
        showPermissionDialog(msg, negative, cancel);
    }

    /**
     * Hands newPlaylist to the service and keeps the playing track selected in it. If the service
     * holds a different playlist (isSamePlaylist is false), the method returns before setPlaylist and
     * the service keeps that other list. A null service playlist is replaced outright.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                // The match is tested against the field playlist, not newPlaylist. If the service
                // list matches the current field, the track index is not carried over, but the
                // playback state still is.
                if (!servicePlaylist.matches(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;
                    // get current track index if possible, matching by address if necessary
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The index is trusted only if the service's item there is the one actually
                    // playing. Otherwise the playing item is searched for in newPlaylist, first as
                    // an item and then by uri. Example: index 2 in the service list, but the
                    // player is on the item at index 4, so the lookup finds it in the new list,
                    // say at index 3.
                    if ((trackIndex == -1) ||
                            !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
                    {
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null)
                        {
                            trackIndex = newPlaylist.indexOf(playingItem);
                            if (trackIndex == -1)
                                trackIndex = newPlaylist.indexOf(playingItem.uri);
                        }
                        else
                            trackIndex = -1;
                    }
                    // An index of -1, or one outside the new list, leaves newPlaylist's own
                    // current index alone.
                    if (newPlaylist.isValidIndex(trackIndex))
                        newPlaylist.setCurrentIndex(trackIndex);
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Null or empty messages are dropped. Otherwise the shared toast gets the new text and is
     * shown again.
     */
    private void showToast(String msg)
    {
        if ((msg != null) && (msg.length() > 0))
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * foregroundColor -1 means no color was supplied, so the primary color comes from the toolbar
     * theme. If that theme cannot be resolved, primaryColor keeps its previous value. The
     * secondary color is then derived from the primary one, and both are applied to every control
     * that exists in the layout.
     */
    private void applyThemeColors(int foregroundColor)
    {
        if (foregroundColor == -1)
        {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0)
            {
                foregroundColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
                primaryColor = foregroundColor;
            }
        }
        else
            primaryColor = foregroundColor;
        secondaryColor = primaryColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0)
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), primaryColor);
        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if (playIcon != null)
            playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if (pauseIcon != null)
            pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setTextColor(primaryColor);
        TextView currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setTextColor(primaryColor);
        ImageView prevIcon = (ImageView)findViewById(R.id.prev);
        if (prevIcon != null)
            prevIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView nextIcon = (ImageView)findViewById(R.id.next);
        if (nextIcon != null)
            nextIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null)
            shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null)
            repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        TextView totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setTextColor(primaryColor);
    }

    /**
     * Checks the conditions in order: external storage mounted, a playlist present, a valid row
     * with an item, not a live stream, and a phone for ringtones. The first one that fails shows a
     * long toast and stops. Otherwise SetRingtoneService gets the item, the playlist folder and
     * the sound type.
     */
    private void setRingtoneFor(int index, int type)
    {
        if (!isExternalStorageMounted())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if (playlist.isValidIndex(index))
            item = playlist.getItem(index);
        if (item == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        // Only the ringtone type needs telephony. Notification and alarm tones are still allowed
        // without a phone.
        if (!hasTelephony() && type == SOUND_TYPE_RINGTONE)
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.VelviFen.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.VelviFen.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.VelviFen.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * The view is looked up lazily and cached. onStop clears this cache for only some of the
     * views.
     */
    private void setTotalTime(String text)
    {
        if (totalTime == null)
            totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null)
            totalTime.setText(text);
    }

    /**
     * Points the local list at index, gives the list to the service and starts the play action for
     * that index. When the service is not bound yet, the same intent is used to bind, and controls
     * are refreshed later in onServiceConnected. The adapter item serves only to check that the
     * row exists before anything is sent.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
        if ((item != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.VelviFen.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes refreshPlayerControls treat the title as unset
            // and write the service's now-playing text.
            trackTitle = null;
            if (!serviceBound)
            {
                bindingInProgress = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerControls();
        }
    }

    private void setCurrentTime(String text)
    {
        if (currentTime == null)
            currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null)
            currentTime.setText(text);
    }

    /**
     * Returns "audio_event". Callers only invoke it and ignore the result.
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a sound type to its display name. Any value other than 1, 2 or 4 throws
     * IllegalArgumentException, so callers pass only the SOUND_TYPE constants.
     */
    private String getSoundTypeName(int type)
    {
        int resId;
        switch (type)
        {
            case SOUND_TYPE_RINGTONE: resId = R.string.ringtone;
            break;
            case SOUND_TYPE_NOTIFICATION: resId = R.string.notification_sound;
            break;
            case SOUND_TYPE_ALARM: resId = R.string.alarm_sound;
            break;
            default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * statusText keeps the last title even when the view is missing. It is saved across recreation
     * and compared with no_track when the service reports a stop.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitle == null)
            trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setText(title);
    }

    /**
     * Starts a fresh expansion. The builder creates an empty playlist carrying the name, modes and
     * owner class, which is placed in the manager's static shared slot. The EXPAND intent then
     * carries the resource array ids to read tracks from and asks for the result to be saved. The
     * refresh progress stays visible until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides
     * it.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.VelviFen.Audio273138.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio273138_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Audio273138/playlist_1";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio273138_PlaylistManager.setSharedPlaylist(builder.build());
        intent.putExtra("com.VelviFen.PlaylistManager.extra.FILES_RES_ID", R.array.Audio273138_track_files);
        intent.putExtra("com.VelviFen.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio273138_track_titles);
        intent.putExtra("com.VelviFen.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio273138_track_descriptions);
        intent.putExtra("com.VelviFen.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio273138_track_types);
        intent.putExtra("com.VelviFen.PlaylistManager.extra.FILENAME", "Audio273138_playlist.json");
        intent.putExtra("com.VelviFen.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshButton();
    }

    /**
     * Creates the adapter on first use, or swaps its playlist, then scrolls back to the saved row.
     * Auto-play runs only when the service is stopped, or paused on a different playlist, so a
     * paused track from this list is never restarted. Example: the service is paused on this list
     * and autoPlayIndex is 2, so the index is dropped without playing.
     */
    private void refreshAdapter()
    {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio273138));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        restoreListPosition();
        if ((playlist != null) && (audioService != null))
        {
            if (autoPlayIndex >= 0)
            {
                boolean serviceWasUsingMyPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !serviceWasUsingMyPlaylist))
                    playTrack(autoPlayIndex);
                autoPlayIndex = -1;
            }
            else
            {
                // Returning here leaves needsRefresh unchanged. Only the branches that may start
                // playback clear it.
                if (!needsRefresh)
                    return;
                boolean serviceWasUsingMyPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !serviceWasUsingMyPlaylist))
                    playTrack(0);
            }
            needsRefresh = false;
        }
    }

    /**
     * Mode preferences live in a named file shared by name, separate from the per-activity
     * getPreferences file that holds the list position.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.VelviFen.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored preference wins. loadRepeatMode falls back to OFF when the key is missing, so the
     * playlist and service fallbacks run only if getPrefs returns null. An unrecognised stored
     * name makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.repeatMode;
            else
            if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode: the stored PLAYLIST_MODE first, defaulting to SEQUENTIAL when
     * absent.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else
            if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private Playlist.RepeatMode loadRepeatMode()
    {
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        else
            return null;
    }

    private Playlist.ShuffleMode loadShuffleMode()
    {
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            return Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        else
            return null;
    }

    /**
     * Scrolls to the row saved by saveListPosition, or to the top when none was saved.
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int topIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(topIndex);
        }
    }

    /**
     * Saves the first fully visible row. findFirstCompletelyVisibleItemPosition returns -1 when no
     * row is fully visible, which is stored as 0. The playlist's state and current track are saved
     * as well when a list exists.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            int topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topIndex == -1)
                topIndex = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", topIndex);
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
     * The bar is looked up lazily, since onStop clears the cached field.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * True only when this activity's list is the service's list by isSamePlaylist. Controls and
     * broadcasts act on the player only in that case.
     */
    private boolean isPlayingThisPlaylist()
    {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 the write-settings grant does not exist, so the answer is always true there.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    /**
     * A missing TelephonyManager counts as having a phone. Only an explicit PHONE_TYPE_NONE blocks
     * ringtones.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startBlinking()
    {
        if (blinker != null)
            blinker.start();
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * If the menu item is not ready yet, the request is stored in startProgressWhenReady, and
     * onCreateOptionsMenu replays it once the item exists.
     */
    private void showRefreshButton()
    {
        boolean pending;
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        }
        else
            pending = true;
        startProgressWhenReady = pending;
    }

    /**
     * Also cancels any deferred request, so a later menu creation does not bring the progress
     * back.
     */
    private void hideRefreshButton()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    /**
     * Two outcomes. When the service is on this playlist, the bar is enabled, and once the player
     * is prepared it gets the duration, position, times and title, with the progress loop running
     * while playing. Otherwise the controls reset to 0:00 with the no_track title and the rows
     * redraw. The seek bar is looked up fresh each time, because onStop drops it.
     */
    private void refreshPlayerControls()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if ((audioService != null) && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text is written only when no title view is cached,
                    // no status is known, or the title is the no_track placeholder. This keeps a
                    // title set by a broadcast from being overwritten.
                    if ((trackTitle == null) || (statusText == null) ||
                            statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());
                    int pos = audioService.getPosition();
                    String posText;
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        posText = TimeFormatter.format(pos);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        posText = "0:00";
                    }
                    setCurrentTime(posText);
                    int duration = audioService.getDuration();
                    // A duration of -1 shows as 0:00, the same as a missing position.
                    setTotalTime((duration != -1) ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
                else
                    seekBar.setProgress(0);
                // A new listener is installed on each refresh. Only user drags are acted on, and
                // the service seeks only if it is still on this playlist, while the label follows
                // the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                    {
                        if (fromUser && (audioService != null))
                        {
                            if (isPlayingThisPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar)
                    {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // Reached when the service is absent or on another list. stopBlinking puts the time
            // label back in view.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * Hands the current list through the manager's static shared slot, then asks the manager
     * service to write it to the playlist file. The slot must be filled before the intent is sent.
     */
    private void savePlaylistFile()
    {
        Intent intent = new Intent("com.VelviFen.Audio273138.PlaylistManager.action.SAVE", null, this,
                Audio273138_PlaylistManager.class);
        intent.putExtra("com.VelviFen.PlaylistManager.extra.FILENAME", "Audio273138_playlist.json");
        Audio273138_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    private void updateModeIcons()
    {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Nothing happens until the time label has been looked up. Otherwise the blinker stops and the
     * label is forced visible, so it is not left hidden mid-blink.
     */
    private void stopBlinking()
    {
        if ((blinker != null) && (currentTime != null))
        {
            blinker.stop();
            currentTime.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative indices come from rows with no position and are ignored.
     */
    @Override
    public final void onItemClick(int index)
    {
        if (index < 0)
            return;
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Entries use the row position as their item id. Track info is offered only when an item
     * exists, and the ringtone entry also needs a phone.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if ((playlist != null) && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(CTX_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (ringtoneEnabled && hasTelephony())
                menu.add(CTX_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(CTX_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(CTX_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(CTX_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio273138_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Runs when the write-settings screen returns. If the grant now holds and a request is
     * pending, the chain moves on to the storage check. If not, the pending request is dropped.
     * The base class still sees every result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_SYSTEM_PERMISSION)
        {
            if (canWriteSettings())
            {
                if ((pendingType != -1) && (pendingPosition != -1))
                    ensureStorageThenSet(pendingType, pendingPosition);
            }
            else
            {
                pendingType = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Play restarts the service on this playlist at its current index, or 0 with no list. Previous
     * and next are passed to the service only when it plays this list. Otherwise they just move
     * the local cursor and redraw the rows.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;
        int id = view.getId();
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.VelviFen.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.VelviFen.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else
        if (id == R.id.pause)
        {
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        else
        if (id == R.id.stop)
        {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        else
        if (id == R.id.prev)
        {
            if (isPlayingThisPlaylist())
            {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
        if (id == R.id.next)
        {
            if (isPlayingThisPlaylist())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
        if (id == R.id.indicator_shuffle)
        {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, using the stored mode as the current
            // state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else
        if (id == R.id.indicator_repeat)
        {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
            // step.
            switch (getRepeatMode())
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
        }
    }

    /**
     * The item id is the row position, and -1 marks entries that are not row actions, which the
     * base class handles. Groups this activity does not know also go to super. Every handled group
     * returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int index = item.getItemId();
        if (index == -1)
            return super.onContextItemSelected(item);
        int groupId = item.getGroupId();
        switch (groupId)
        {
            // pendingItem must be set before showDialog, because onPrepareDialog reads it to
            // choose and start the fetch.
            case CTX_GROUP_TRACK_INFO:
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null)
                {
                    pendingItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            break;

            case CTX_GROUP_RINGTONE:
            // Each tone entry tries the write-settings grant first, then storage, and then sets
            // the tone. Without the grant, the dialog path stores the request and resumes later.
            if (ringtoneEnabled)
            {
                if (canWriteSettings())
                    ensureStorageThenSet(CTX_GROUP_RINGTONE, index);
                else
                    requestWriteSettingsPermission(CTX_GROUP_RINGTONE, index);
            }
            break;

            case CTX_GROUP_NOTIFICATION:
            if (notificationEnabled)
            {
                if (canWriteSettings())
                    ensureStorageThenSet(CTX_GROUP_NOTIFICATION, index);
                else
                    requestWriteSettingsPermission(CTX_GROUP_NOTIFICATION, index);
            }
            break;

            case CTX_GROUP_ALARM:
            if (alarmEnabled)
            {
                if (canWriteSettings())
                    ensureStorageThenSet(CTX_GROUP_ALARM, index);
                else
                    requestWriteSettingsPermission(CTX_GROUP_ALARM, index);
            }
            break;

            case CTX_GROUP_SHARE:
            if (shareEnabled)
            {
                Intent intent = null;
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        // The description is never empty in practice, because describeItem wraps
                        // even an empty title in listening_to. The app-name fallback covers an
                        // empty format result.
                        String title = describeItem(audioItem);
                        if (title.length() == 0)
                            title = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, title);
                    }
                    else
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                if (intent != null)
                    startActivity(intent);
            }
            break;

            // Builds a PendingIntent that plays this row once the download finishes. It carries
            // the playlist id, the manager prefix and a nested PendingIntent that reloads the
            // playlist file. Each PendingIntent gets its own request code from
            // RequestCodes.next(), so it is not merged with an earlier one. The download is then
            // started directly on the connected cache service, or by an intent to
            // AudioCacheService.
            case CTX_GROUP_PLAY_AND_CACHE:
            if (playlist != null)
            {
                AudioItem selectedItem = playlist.getItem(index);
                if ((selectedItem != null) && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
                {
                    int requestCode = RequestCodes.next();
                    Playlist currentPlaylist = playlist;
                    String trackTitleText = selectedItem.title;
                    Intent playIntent = new Intent("com.VelviFen.audio.action.PLAY", null, this,
                            AudioService.class);
                    playIntent.putExtra("com.VelviFen.extra.TRACK_INDEX", index);
                    playIntent.putExtra("com.VelviFen.extra.PLAYER_TYPE", 0);
                    if (currentPlaylist != null)
                        playIntent.putExtra("com.VelviFen.extra.PLAYLIST_ID", currentPlaylist.id);
                    playIntent.putExtra("com.VelviFen.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio273138_PlaylistManager.getPackagePrefix());
                    if ((trackTitleText != null) && !trackTitleText.isEmpty())
                        playIntent.putExtra("com.VelviFen.extra.TITLE", trackTitleText);
                    Intent loadIntent = Audio273138_PlaylistManager.createActionLoadIntent(this,
                            "Audio273138_playlist.json");
                    playIntent.putExtra("com.VelviFen.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                    PendingIntent pending = PendingIntent.getService(this, requestCode, playIntent, 0);
                    if (pending != null)
                    {
                        if (cacheService != null)
                            cacheService.download(selectedItem.uri, false, true, pending);
                        else
                        {
                            Intent downloadIntent = new Intent("com.VelviFen.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.VelviFen.extra.FROM_URI", selectedItem.uri);
                            downloadIntent.putExtra("com.VelviFen.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.VelviFen.extra.AUTOPLAY_INTENT", pending);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    else
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                }
            }
            break;

            // Queues a download without auto-play, through the connected service or a DOWNLOAD
            // intent. Items that are not downloadable, and live streams, are skipped.
            case CTX_GROUP_CACHE:
            if (playlist != null)
            {
                AudioItem selectedItem = playlist.getItem(index);
                if ((selectedItem != null) && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
                {
                    if (cacheService == null)
                    {
                        Intent downloadIntent = new Intent("com.VelviFen.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.VelviFen.extra.FROM_URI", selectedItem.uri);
                        downloadIntent.putExtra("com.VelviFen.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                    else
                        cacheService.downloadFile(selectedItem.uri);
                }
            }
            break;

            // Cancelling needs a connected cache service. Without one, nothing is sent.
            case CTX_GROUP_CANCEL_DOWNLOAD:
            if ((playlist != null) && (cacheService != null))
            {
                AudioItem selectedItem = playlist.getItem(index);
                if (selectedItem != null)
                    cacheService.cancelDownload(selectedItem.uri);
            }
            break;

            // Both play entries start the row at once through playTrack.
            case CTX_GROUP_PLAY:
            case CTX_GROUP_DELAYED_PLAY:
            playTrack(index);
            getEventName();
            getActivityTitleForAnalytics();
            break;

            // Pause and stop apply only when the row is the current track of the list the service
            // is playing. Retries and auto-play are turned off first.
            case CTX_GROUP_PAUSE:
            if ((audioService != null) && (playlist != null) &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
            {
                audioService.retryCount = 0;
                audioService.setAutoPlay(false);
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            break;

            case CTX_GROUP_STOP:
            if ((audioService != null) && (playlist != null) &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
            {
                audioService.retryCount = 0;
                audioService.setAutoPlay(false);
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            break;

            // For the row currently playing, playback rewinds to 0 and the cached size is reset.
            // For other rows, only the cached size is reset, which needs the cache service. The
            // rows redraw only if something changed.
            case CTX_GROUP_CLEAR:
            if ((audioService != null) && (playlist != null))
            {
                boolean changed = false;
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if (cacheService != null)
                        cacheService.setItemSize(playlist.getItemKey(index), 0);
                    changed = true;
                }
                else
                if (cacheService != null)
                {
                    cacheService.setItemSize(playlist.getItemKey(index), 0);
                    changed = true;
                }
                if (changed)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
            break;

            // Deletes the cached file for the row, through the connected service or a DELETE
            // intent.
            case CTX_GROUP_DELETE:
            if (playlist != null)
            {
                AudioItem selectedItem = playlist.getItem(index);
                if (selectedItem != null)
                {
                    if (cacheService == null)
                    {
                        Intent deleteIntent = new Intent("com.VelviFen.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.VelviFen.extra.FROM_URI", selectedItem.uri);
                        startService(deleteIntent);
                    }
                    else
                        cacheService.deleteFile(selectedItem.uri);
                }
            }
            break;

            default:
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Builds the controls, wires the click listeners, restores saved state and then gets a
     * playlist. That is either a cache-aged load through the manager, a direct build from resource
     * arrays, or waiting on a load already running. Theme colors are applied last, after the
     * controls exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio273138_activity_title);
        // The control panel is inflated from a stub. NO_ID keeps the stub's own id from replacing
        // the inflated layout's id, and a failed inflate hides the stub.
        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        if (musicControls != null)
        {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            if (musicControls.inflate() == null)
                musicControls.setVisibility(View.GONE);
        }
        if (play == null)
            play = (ImageButton)findViewById(R.id.play);
        if (play != null)
            play.setOnClickListener(this);
        if (pause == null)
            pause = (ImageButton)findViewById(R.id.pause);
        if (pause != null)
            pause.setOnClickListener(this);
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);
        // playTrack, the receivers and other methods call recyclerView.getAdapter() without a null
        // check, so the recycler must exist in the layout and be assigned here.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameResId == -1)
            appNameResId = AppUtils.getAppNameResId(this);
        boolean gettingTrackInfo;
        if (savedInstanceState != null)
        {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            // The key must match the one used in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a fetch was in progress. gettingTrackInfo then forces a
            // fresh playlist load with no accepted age.
            if (pendingItem != null)
                gettingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
            gettingTrackInfo = false;
        Intent intent = getIntent();
        if (intent != null)
        {
            // Auto-play is honoured only on a fresh launch, so recreating the activity does not
            // start the track again.
            autoPlayIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }
        needsRefresh = false;
        // If the manager is already loading, no second load is started. Only a fresh launch
        // recomputes the expansion flags, and the progress is shown when an expansion is running.
        if (!Audio273138_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio273138_track_types,
                    R.array.Audio273138_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // a day-old playlist is reused unless the track info dialog is being restored
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            }
            else
            {
                // With nothing to expand, the playlist is built at once from the resource arrays
                // with the stored modes, and the adapter is filled immediately.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Audio273138/playlist_1";
                Playlist.PlaylistExpander expanded = builder.addTracks(this,
                        R.array.Audio273138_track_files, R.array.Audio273138_track_titles,
                        R.array.Audio273138_track_descriptions, R.array.Audio273138_track_types);
                expanded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expanded.shuffleMode = getShuffleMode();
                expanded.repeatMode = getRepeatMode();
                expanded.ownerClassName = getClass().getName();
                playlist = expanded.build();
                refreshAdapter();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio273138_track_types,
                        R.array.Audio273138_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio273138_PlaylistManager.isExpanding(this))
                showRefreshButton();
        }
        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();
        applyThemeColors(-1);
    }

    /**
     * The track info view is kept in a field so onPrepareDialog can fill it on every show. OK and
     * cancel both clear showingTrackInfo, so it is not saved as open. Cancelling the progress
     * dialog cancels the running task and forgets the pending item.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case DIALOG_TRACK_INFO:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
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
            case DIALOG_GETTING_TRACK_INFO:
            {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        // The progress dialog is removed, not just dismissed, so the next request
                        // gets a fresh dialog and onPrepareDialog starts a new fetch.
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When sharing belongs in the toolbar, the share item is always shown there with the share
        // icon. Otherwise it is removed from the menu.
        if (shareInToolbar)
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
            menu.removeItem(R.id.share);
        // The refresh item is kept only for expandable playlists. A deferred progress request is
        // replayed now that the item exists.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                showRefreshButton();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * The running info task is cancelled, and the service reference and pending item are dropped,
     * so no callback acts on this instance after it is destroyed.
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
     * Most items are handled here. The shuffle items report false, so the base class also sees
     * them. The goto_current_track item only shows the no_current_track toast.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
            case R.id.refresh:
            // The list position is saved before expanding, so refreshAdapter can scroll back after
            // the new list arrives.
            saveListPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
            case R.id.repeat_mode_all:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
                break;
            }
            handled = false;
            break;
            case R.id.repeat_mode_off:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
                break;
            }
            handled = false;
            break;
            case R.id.repeat_mode_single:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
                break;
            }
            handled = false;
            break;
            case R.id.share:
            {
                String text = "";
                // A prepared player gives the now-playing text plus the playing item's address
                // when it is shareable. Otherwise the local current item is described. If both are
                // empty, the app name is used.
                if ((audioService != null) && audioService.isPrepared())
                {
                    String nowPlaying = audioService.getNowPlayingText();
                    if ((nowPlaying != null) && (nowPlaying.length() > 0) &&
                            !nowPlaying.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, nowPlaying);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.hasShareableUri())
                    {
                        if (text.length() > 0)
                            text = text + " ";
                        text = text + currentItem.uri;
                    }
                }
                else
                if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                    text = describeItem(playlist.getCurrentItem());
                String shareText = (text.length() == 0)
                        ? getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId)) : text;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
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
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            handled = true;
            break;
            default:
            handled = false;
            break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll row and playlist state every time the activity leaves the foreground.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * For DIALOG_TRACK_INFO, it fills each section and hides the heading, divider and text of any
     * empty one. For DIALOG_GETTING_TRACK_INFO, it starts the fetch that suits pendingItem: a
     * stream query, tags from an asset, or tags from a file.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO)
        {
            // Filling is skipped unless the dialog is meant to be showing and its view was
            // inflated in onCreateDialog.
            if (showingTrackInfo && (trackInfoView != null))
            {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                    titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // restore the scroll position once the layout is done
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else
        if (id == DIALOG_GETTING_TRACK_INFO)
        {
            // A live stream is queried with Downloader unless its uri equals lastBadHtml; in
            // that case the dialog opens with no stream details. Assets and files are read for
            // tags instead.
            final AudioItem item = pendingItem;
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    if (isDifferentFromLastBad(item.uri))
                    {
                        // pendingItem stays set while the query runs, so a recreation during the
                        // fetch restarts it from onCreate.
                        pendingItem = item;
                        Downloader.Listener streamListener = new Downloader.Listener()
                        {
                            @Override
                            public void onStreamInfo(StreamInfo info)
                            {
                                showTrackInfo(item, info);
                            }

                            @Override
                            public void onError(String url, int code)
                            {
                                // Only codes -3 and -1 record the address as bad. Other errors
                                // leave it eligible for the next request.
                                if ((code == -3) || (code == -1))
                                    lastBadHtml = url;
                            }
                        };
                        Downloader task = new Downloader(streamListener);
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    // A stream marked bad goes straight to the dialog with empty stream info, so
                    // only the item title and description show.
                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }
                pendingItem = item;
                // Shared by the asset and file paths. It clears the fetch state, removes the
                // progress dialog and shows the tags, falling back to the item title when the tags
                // have none.
                TrackInfoListener tagListener = new TrackInfoListener()
                {
                    @Override
                    public void onTrackInfo(TrackInfo tags)
                    {
                        String title = tags.title, album = tags.album, artist = tags.artist, year = tags.year;
                        infoTask = null;
                        pendingItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        trackInfoTitle = (title != null) ? title : item.title;
                        trackInfoAlbum = album;
                        trackInfoArtist = artist;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                    }
                };
                if (item.isAsset())
                {
                    AssetInfoTask task = new AssetInfoTask(tagListener);
                    infoTask = task;
                    try
                    {
                        String fileName = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Assets are opened relative to the playlist folder when one is set.
                        // Example: folder "tracks" and uri "a.mp3" give "tracks/a.mp3".
                        String path = (folder != null) && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        // openFd throws IOException for a missing or unreadable asset. The catch
                        // then shows the dialog with only the item's own title and description.
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e)
                    {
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
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    setStreamTrackInfo(item, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                        return;
                    }
                }
                FileInfoTask task = new FileInfoTask(tagListener);
                infoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // With no pending item there is nothing to fetch. The progress dialog is removed on
            // the next loop pass, outside the prepare call.
            if (handler != null)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is prepared.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null)
            {
                MenuItem checked = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checked != null)
                    checked.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null)
            {
                int itemId = R.id.repeat_mode_off;
                switch (getRepeatMode())
                {
                    case ONE_TRACK:
                    itemId = R.id.repeat_mode_single;
                    break;
                    case ALL_TRACKS:
                    itemId = R.id.repeat_mode_all;
                    break;
                    default:
                    break;
                }
                MenuItem checked = subMenu.findItem(itemId);
                if (checked != null)
                    checked.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes are the tone context menu groups stored by ensureStorageThenSet. A grant sets
     * the tone for pendingPosition, a denial does nothing, and either way the pending request is
     * cleared.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case CTX_GROUP_RINGTONE:
            if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED)
                setRingtoneFor(pendingPosition, SOUND_TYPE_RINGTONE);
            break;
            case CTX_GROUP_NOTIFICATION:
            if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED)
                setRingtoneFor(pendingPosition, SOUND_TYPE_NOTIFICATION);
            break;
            case CTX_GROUP_ALARM:
            if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED)
                setRingtoneFor(pendingPosition, SOUND_TYPE_ALARM);
            break;
            default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingType = -1;
        pendingPosition = -1;
    }

    /**
     * For expandable playlists, it reads the manager's last status. EXPANDED runs a fresh
     * expansion, and SAVED reloads the file if it is under a day old.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Audio273138_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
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
        // Marks that the instance is being kept across a configuration change. onPause clears the
        // mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // The scroll offset is read from the live dialog view, so it is saved only while the
        // dialog is showing. Otherwise the last stored value is kept.
        super.onSaveInstanceState(outState);
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null))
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player with the START action unless a bind is done or pending. It registers the
     * three local receivers only if not already registered, then refreshes the controls for the
     * current service state.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindingInProgress)
        {
            bindingInProgress = true;
            Intent intent = new Intent("com.VelviFen.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.VelviFen.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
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
                broadcastManager.registerReceiver(audioReceiver, filter);
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.VelviFen.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.VelviFen.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    "com.VelviFen.Audio273138.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.VelviFen.Audio273138.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.VelviFen.Audio273138.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.VelviFen.Audio273138.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.VelviFen.Audio273138.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }
        refreshPlayerControls();
    }

    /**
     * Mirrors onStart. It saves an expandable playlist unless a save is already running, cancels
     * the cache sync, unbinds the player, and unregisters each receiver. Cached view references
     * are dropped so the next start looks them up again, and the refresh progress and blinking are
     * stopped.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        if (playlistExpandable && !Audio273138_PlaylistManager.isSaving(this))
            savePlaylistFile();
        if (syncTask != null)
        {
            syncTask.cancel(true);
            syncTask = null;
        }
        if (serviceBound || bindingInProgress)
        {
            unbindService(playerConnection);
            serviceBound = false;
            bindingInProgress = false;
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
        trackTitle = null;
        seekBar = null;
        hideRefreshButton();
        stopBlinking();
    }

    /**
     * A background of -1 is ignored and keeps the controls' current background. The foreground,
     * which may also be -1, goes to applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
    {
        if (backgroundColor != -1)
        {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.VelviFen.SetRingtoneService.RINGTONE_SET".equals(action))
                "com.VelviFen.SetRingtoneService.ERROR".equals(action);
        }
    }

    /**
     * Installs playlists produced by the manager service and reacts to its status broadcasts.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.VelviFen.Audio273138.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before playlist is replaced, because afterwards the comparison would be
                // against the new list. A service with no playlist counts as using this one.
                boolean serviceWasUsingMyPlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio273138_PlaylistManager.getSharedPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    // The user's stored modes override whatever modes the loaded file carries.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIcons();
                    // The loaded list is written back through the manager, so the file reflects
                    // the modes just applied.
                    savePlaylistFile();
                    if (serviceWasUsingMyPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    refreshPlayerControls();
                    if ((audioService != null) && isPlayingThisPlaylist() &&
                            (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
                        startBlinking();
                }
                return;
            }
            // No saved list was available, so one is built by expansion.
            if ("com.VelviFen.Audio273138.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
                return;
            }
            // Same install as a load, but without saving and without refreshing the player
            // controls. The refresh progress is hidden afterwards, even if no playlist arrived.
            if ("com.VelviFen.Audio273138.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean serviceWasUsingMyPlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio273138_PlaylistManager.getSharedPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIcons();
                    if (serviceWasUsingMyPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                hideRefreshButton();
                return;
            }
            if (!"com.VelviFen.Audio273138.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
                    "com.VelviFen.Audio273138.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Only an ERROR_EXPANDING status needs handling, which hides the refresh progress.
                // valueOf throws on a status name the enum does not know.
                String statusString = intent.getStringExtra("com.VelviFen.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    switch (PlaylistStatus.valueOf(statusString))
                    {
                        case ERROR_EXPANDING:
                        hideRefreshButton();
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
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Updates the controls from player broadcasts. Every broadcast is ignored while the service
     * plays some other playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
                return;
            if ("com.VelviFen.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.VelviFen.extra.STATE");
                intent.getIntExtra("com.VelviFen.extra.PLAYER_TYPE", 0);
                // A missing or unknown state name makes valueOf throw. The player type extra is
                // read but not used.
                switch (AudioService.PlaybackState.valueOf(stateName))
                {
                    // Preparing already shows the pause button and a zeroed bar, so the controls
                    // respond before audio starts.
                    case Preparing:
                    if (audioService != null)
                        setTrackTitle(audioService.getNowPlayingText());
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTime("0:00");
                    break;
                    // On stop, a real title is blanked, but the no_track placeholder is kept.
                    case Stopped:
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        setTrackTitle("");
                    break;
                    case Playing:
                    refreshPlayerControls();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;
                    case Paused:
                    updatePlayPauseButtons(false);
                    startBlinking();
                    break;
                    default:
                    break;
                }
                // Rows are redrawn after every state change so each row's indicator follows the
                // player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            if ("com.VelviFen.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int pos = intent.getIntExtra("com.VelviFen.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }
                return;
            }
            // Empty text shows the no_track placeholder. If the player is stopped and a real title
            // is showing, the title is blanked instead.
            if ("com.VelviFen.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.VelviFen.extra.NOW_PLAYING_TEXT");
                if ((text == null) || (text.length() == 0))
                    text = getString(R.string.no_track);
                else
                if ((audioService != null) &&
                        (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
                        (statusText != null) && !statusText.equals(getString(R.string.no_track)))
                    text = "";
                setTrackTitle(text);
                return;
            }
            if (!"com.VelviFen.broadcast.TRACK_CHANGED".equals(action) &&
                    "com.VelviFen.broadcast.ERROR".equals(action))
            {
                // Player errors replace the title line with the message when one is supplied.
                String errorMsg = intent.getStringExtra("com.VelviFen.extra.ERROR_MESSAGE");
                if (errorMsg != null)
                    setTrackTitle(errorMsg);
            }
        }
    }

    // brings the cache states of the playlist items in line with the files and the player
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before execute, because doInBackground reads the playlist and services
         * through it with no null check.
         */
        Audio273138 activity;

        /**
         * Walks the playlist on a background thread and corrects cache flags against the files on
         * disk. With a player, it also marks each row's play state. Returns whether anything
         * changed, and the loop stops early once the task is cancelled.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if ((currentPlaylist != null) && (activity.cacheService != null))
            {
                boolean storageReady = NetworkSettings.isCachingEnabled();
                boolean downloadAllowed = NetworkSettings.isDownloadAllowed();
                if (activity.audioService != null)
                {
                    boolean playingThisList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, playingThisList is false, so the block
                    // that marks the current row never runs.
                    AudioItem currentItem = playingThisList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.matches(currentItem);
                            if (activity.cacheService.containsItem(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.completed)
                                {
                                    // A completed entry whose file is missing, or whose caching is
                                    // disabled, is marked incomplete.
                                    if (!(storageReady && activity.isCachedFileAvailable(cacheItem.fileName)))
                                    {
                                        activity.cacheService.setItemCompleted(uri, false);
                                        changed = true;
                                    }
                                }
                                else
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (storageReady && activity.isCachedFileAvailable(cacheItem.fileName))
                                        activity.cacheService.setItemCompleted(uri, true);
                                    else
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading only when downloads are allowed
                                // and the item is a downloadable non-stream.
                                if (downloadAllowed && (state == CacheItem.CacheState.QUEUED))
                                {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                        activity.cacheService.downloadFile(audioItem.uri);
                                }
                                else
                                if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) &&
                                        (!playingThisList || !isCurrent))
                                {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The playing row gets STREAMING or PLAYING from the service, or
                            // PAUSED when paused. In any other state, continue leaves it
                            // unchanged.
                            if (playingThisList && isCurrent)
                            {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                        newState = CacheItem.CacheState.STREAMING;
                                    else
                                        newState = CacheItem.CacheState.PLAYING;
                                }
                                else
                                {
                                    if (!activity.audioService.isPaused())
                                        continue;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a player, only the completed and downloaded flags are checked
                    // against the files. Rows in other states are skipped.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;
                            if (activity.cacheService.containsItem(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.completed)
                                {
                                    if (storageReady && activity.isCachedFileAvailable(cacheItem.fileName))
                                        continue;
                                    activity.cacheService.setItemCompleted(uri, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (storageReady && activity.isCachedFileAvailable(cacheItem.fileName))
                                        activity.cacheService.setItemCompleted(uri, true);
                                    else
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else
            if (activity.playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * The rows redraw only when the task was not cancelled and at least one entry changed.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed && (activity.recyclerView != null))
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
