/*
 * Runs an audio playlist screen. It builds or loads a playlist from resource arrays, shows it in a
 * RecyclerView, and passes play, pause, stop, seek, next, previous, shuffle and repeat requests to
 * a bound AudioService by starting it with intents. onStart binds the service and registers local
 * broadcast receivers; their callbacks (service state, position, now-playing text, playlist loaded
 * or expanded) redraw the controls, and onStop saves, unbinds and unregisters. The playlist passes
 * through a static slot of Audio273114_PlaylistManager while that service loads, expands or saves
 * it, and is reconciled with the service's own copy by playlist identity checks. Track context
 * menus open a track-info dialog, set ringtone, notification or alarm sounds behind permission
 * prompts, share text, and drive cache downloads.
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

public class Audio273114 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean featureFlag = true;

    /**
     * One checker shared by every instance; isParentReachable asks it whether the parent activity
     * for the "material" key can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Background color from the last onToolbarSwatchReady call that supplied one; it is painted
     * onto the music controls container.
     */
    private int toolbarSwatchColor;
    /**
     * Stays -1 until onCreate resolves it through AppUtils; both share paths pass it to
     * AppUtils.getAppName when no track text could be built.
     */
    int appNameResId = -1;
    /**
     * Copy of whatever setTrackTitle last displayed, kept in the saved state under PREF_TITLE. The
     * service receiver and updatePlaybackUi compare it with the no_track string to tell the
     * placeholder title from a real one.
     */
    private String statusText;

    /**
     * Taken from the binder's weak reference in onServiceConnected and set to null in onDestroy.
     * It stays set after onServiceDisconnected, so code checks it for null rather than relying on
     * audioServiceBound.
     */
    private AudioService audioService;
    /**
     * The receivers below are created and registered in onStart and unregistered and nulled in
     * onStop; a non-null field means that receiver is currently registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Filled only by cacheServiceConnection. When it is null the context-menu cache actions start
     * AudioCacheService with intents instead of calling it, and CacheSyncTask finds nothing to do.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Every receiver here is registered through this local manager, so only broadcasts sent
     * through LocalBroadcastManager inside the app process reach them.
     */
    private LocalBroadcastManager broadcastManager;
    private AdController adController;

    /**
     * Cancelled and cleared in onStop so a pass over the playlist does not run on after the
     * activity stops.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * True when the resource track arrays need the playlist manager to expand them. It decides
     * whether onCreate loads through the manager or builds the playlist in place, and whether
     * onRestart refreshes and onStop saves; it is kept in the saved state.
     */
    private boolean playlistIsExpandable;
    /**
     * Request to play track 0 once both the service and the playlist are ready. onServiceConnected
     * and refreshAdapter clear it after one attempt, and onCreate resets it to false.
     */
    private boolean autoPlayFirstTrack;
    /**
     * Set when the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Replaced in onStart by the type stored in PodcastPreferences, so STREAM only holds until the
     * first onStart.
     */
    protected PlayerType playlistType = PlayerType.STREAM;
    /**
     * The list shown in the RecyclerView. It may be replaced by the service's own copy when both
     * describe the same playlist, or by the manager's copy after a load or expand broadcast.
     */
    private Playlist playlist;

    /**
     * Refresh item from the options menu; null before the menu is built and whenever
     * needRefreshAction caused the item to be removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when startRefreshAnimation runs before the menu exists; onCreateOptionsMenu then starts
     * the animation once the item is found. It is saved across recreation.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; onCreate sets it from
     * expandability.
     */
    private boolean needRefreshAction;

    /**
     * These views are looked up lazily by their setters and cached; onStop drops seekBar and
     * trackTitleView so a recreated layout is searched again.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * audioServiceBound is set on connection; bindingAudioService marks a bindService call already
     * made, so onStart does not issue a second one. onStop clears both.
     */
    private boolean audioServiceBound = false;
    private boolean bindingAudioService = false;
    /**
     * Per-action switches for the track context menu and the share menu item; all start true and
     * no code in this class changes them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareItemEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog: 2 is the filled-in
     * track info, 3 the progress dialog shown while info is fetched.
     */
    private static final int SHOWING_TRACK_INFO = 2;
    private static final int GETTING_TRACK_INFO = 3;
    /**
     * Track-info dialog state. These fields are written to the saved instance state and read back
     * in onCreate, so a recreated activity shows the same dialog text and scroll offset.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; non-null means a fetch is pending. showTrackInfo and a
     * failed asset open clear it, and onSaveInstanceState stores it so onCreate treats a pending
     * fetch as restoring track info.
     */
    AudioItem trackInfoItem;
    /**
     * Running info task; cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    InfoTask infoTask;
    /**
     * Uri of the last live stream whose info download reported code -1 or -3. A later info request
     * for that same uri skips the download and shows the item with empty stream data. It is
     * volatile and is written from the Downloader error callback.
     */
    volatile String lastBadHtml;
    private View trackInfoView;
    /**
     * Request codes 1 to 3 double as pendingRequestType values; setRingtoneWithPermission and
     * onRequestPermissionsResult map each back to its RingtoneManager type. 50 is the request code
     * for the system write-settings screen.
     */
    private static final int REQ_ASK_PERMISSION_FILE_FOR_RINGTONE = 1;
    private static final int REQ_ASK_PERMISSION_FILE_FOR_NOTIFICATION = 2;
    private static final int REQ_ASK_PERMISSION_FILE_FOR_ALARM = 3;
    private static final int REQ_ASK_WRITE_SETTINGS = 50;
    /**
     * Sound type and list position waiting for a permission answer; -1 in both means nothing is
     * pending. Paths that finish or abandon a request set both back to -1.
     */
    private int pendingRequestType = -1;

    private int pendingListIndex = -1;
    /**
     * Created with the activity, so it posts to the main thread's looper; info callbacks use it to
     * change dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing another.
     */
    private Toast toast = null;
    /**
     * controlColor tints the playback controls and the active shuffle and repeat states;
     * indicatorColor tints inactive indicators. applyThemeColors replaces both.
     */
    private int controlColor = 0xDFFFFFFF;
    private int indicatorColor = 0xDFFFFFFF;

    /**
     * Blink phase: the next blinker run shows the time label when true and hides it when false,
     * then flips the value.
     */
    private boolean timeBlinkVisible = false;

    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh start; -1
     * means none. It wins over autoPlayFirstTrack and is cleared after one attempt.
     */
    private int autoPlayTrack = -1;

    /**
     * Keys for the instance-state Bundle, not for SharedPreferences despite the prefix.
     */
    private static final String PREF_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String PREF_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String PREF_LAST_BAD_HTML = "LastBad7Html";
    private static final String PREF_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String PREF_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String PREF_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String PREF_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String PREF_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String PREF_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String PREF_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String PREF_IS_ACTIVITY_READY = "StartProgressWhenActionReady";
    private static final String PREF_SHOW_REFRESH = "NeedRefreshAction";
    private static final String PREF_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String PREF_TITLE = "StatusText";

    /**
     * SharedPreferences keys in the file named by PREF_APP_NAME; they hold the enum constant names
     * of the chosen repeat and shuffle modes.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * Name of the SharedPreferences file that getAppPreferences opens in private mode.
     */
    private static final String PREF_APP_NAME = "com.VelviFen.AudioActivity";

    /**
     * Keys in the activity's own getPreferences file: the first fully visible row, the playback
     * state name and the current track index written by saveListPosition.
     */
    private static final String LIST_STATE_KEY = "listIndex";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    private static final String PREF_PLAYER_STATE = "playerState";

    /**
     * Extras read from the launching intent in onCreate.
     */
    private static final String INTENT_EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String PREF_FROM_NOTIFICATION = "fromNotification";

    /**
     * Used as SECONDS_IN_DAY * 1000L, a maximum playlist file age of 86,400,000 milliseconds.
     */
    private static final int SECONDS_IN_DAY = 86400;

    /**
     * Runs when a bind completes: it stores the service, refreshes the controls, then reconciles
     * playlists so the list and the service agree before any auto-play starts.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder only holds a weak reference; get() may give null, which the checks below
            // allow for.
            audioService = (AudioService)(((ServiceBinder)service).serviceReference.get());

            audioServiceBound = true;

            // Redrawn before reconciliation so the controls reflect the service as soon as it is
            // known.
            updatePlaybackUi();

            // A service paused on this playlist restarts the blinking time label, just as a Paused
            // broadcast would.
            if (audioService != null && isServicePlayingPlaylist()
                    && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
            {
                startTimeBlink();
            }

            if (playlist != null && audioService != null)
            {
                // A service with a non-empty list of the same playlist keeps its object and the
                // activity adopts it, so the current index and playback state come from the
                // service. A non-empty list of another playlist is left alone, and the activity
                // keeps its own.
                Playlist svcPlaylist = audioService.getPlaylist();
                if (svcPlaylist != null && svcPlaylist.size() != 0)
                {
                    if (playlist.isSamePlaylist(svcPlaylist))
                    {
                        playlist = svcPlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter a = (PlaylistAdapter)recyclerView.getAdapter();
                        if (a != null)
                        {
                            a.setPlaylist(svcPlaylist);
                        }
                    }
                }
                else
                {
                    // An empty or missing service list is given this activity's playlist, with
                    // retries reset and auto-play off.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }

                // Pending auto-play runs here only when a playlist exists; autoPlayTrack takes
                // precedence, and both requests are used up.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirstTrack = false;
                }
                else if (autoPlayFirstTrack)
                {
                    playTrack(0);
                    autoPlayFirstTrack = false;
                }
            }

            // Indicators are redrawn last because getShuffleMode and getRepeatMode can fall back
            // to the playlist or service settled above.
            updateModeIndicators();
        }

        @Override public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its reference.
            audioServiceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override public final void onServiceConnected(final ComponentName name, final IBinder service)
        {
            // Same binder shape as the audio service: a weak reference to the service instance.
            final ServiceBinder binder = (ServiceBinder)service;

            audioCacheService = (AudioCacheService)binder.serviceReference.get();

            cacheServiceBound = true;

            // Called in this order on every connection: first the shared cache file name, then the
            // per-activity file name handed to queueMergeAndDelete.
            audioCacheService.switchCacheFile("audio_cache.dat");
            audioCacheService.queueMergeAndDelete("Audio273114_cache.dat");
        }

        @Override public final void onServiceDisconnected(final ComponentName name)
        {
            cacheServiceBound = false;
            adController = null;
        }
    };

    // Toggles the current time label on and off while playback is paused.
    private Blinker timeBlinker = new Blinker(new Runnable()
    {
        // Does nothing while the time view has not been looked up yet.
        @Override public final void run()
        {
            if (timeCurrentView != null)
            {
                timeCurrentView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Posted with a one-second delay by updatePlaybackUi and by itself. It reposts only while the
     * service reports playing, so a pause or stop ends the chain after the next tick.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();

                    // -1 means the service has no position; the label then shows 0:00.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Returns "audio_event": the lower-cased activity type followed by "_event".
     */
    private static String getAnalyticsEventName()
    {
        return ("Audio").toLowerCase() + "_event";
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override public final void onItemClick(int position)
    {
        if (position < 0) { return; }

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Item ids carry the list position and group ids choose the action in onContextItemSelected: 6
     * track info, Menu.FIRST (1) ringtone, 2 notification, 3 alarm, 4 share. Invalid positions or
     * no playlist produce no menu entries at all.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int pos)
    {
        if (playlist == null || !playlist.isValidIndex(pos))
        {
            return;
        }

        AudioItem item = playlist.getItem(pos);
        // Track info is offered only when the item exists; a null item gets the generic header
        // instead of its title.
        if (item != null)
        {
            contextMenu.setHeaderTitle(item.title);
            contextMenu.add(6, pos, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Ringtone assignment is offered only when hasTelephony reports a phone.
        if (ringtoneEnabled && hasTelephony())
        {
            contextMenu.add(Menu.FIRST, pos, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationSoundEnabled)
        {
            contextMenu.add(Menu.FIRST + 1, pos, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmSoundEnabled)
        {
            contextMenu.add(Menu.FIRST + 2, pos, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareItemEnabled)
        {
            contextMenu.add(Menu.FIRST + 3, pos, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Builds share text: the title, then artist, album and year in parentheses, the present ones
     * separated by ", ", then the uri when it is shareable. Example: title "Song", artist "Ann",
     * album empty, year "1999" gives "Song (Ann, 1999)". With no title the text is just the uri.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String text = "";

        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                // Artist, album and year take the roles of podcast, show and episode inside the
                // parentheses.
                String podcast = item.artist;
                String show = item.album;
                String episode = item.year;

                boolean havePodcast = podcast != null && podcast.length() > 0;
                boolean haveShow = show != null && show.length() > 0;
                boolean haveEpisode = episode != null && episode.length() > 0;

                text = title;
                // The parentheses are written only when at least one of the three parts is
                // non-empty, so a bare title gets no "()".
                if (havePodcast || haveShow || haveEpisode)
                {
                    text = title + " (";
                    if (havePodcast)
                    {
                        text += podcast;
                        if (haveShow)
                        {
                            text += ", " + show;
                        }

                        if (haveEpisode)
                        {
                            text += ", " + episode;
                        }
                    }
                    else
                    {
                        if (haveShow)
                        {
                            text += show;
                            if (haveEpisode)
                            {
                                text += ", " + episode;
                            }
                        }
                        else
                        {
                            if (haveEpisode)
                            {
                                text += episode;
                            }
                        }
                    }
                    text += ")";
                }

                // A shareable uri follows the text after one space.
                if (item.hasShareableUri())
                {
                    if (text.length() > 0) { text += " "; }
                    text += item.uri;
                }
            }
            else
            {
                String url = item.uri;
                if (url != null && url.length() > 0)
                {
                    text = item.uri;
                }
            }
        }

        // The built text, which may be empty, is substituted into the listening_to string
        // resource.
        return getString(R.string.listening_to, text);
    }

    /**
     * Stores the request as pending, then needs WRITE_EXTERNAL_STORAGE. If granted it assigns the
     * sound at once and clears the pending values; otherwise it asks for it, with the type as
     * request code, so onRequestPermissionsResult can finish the assignment.
     */
    private void setRingtoneWithPermission(int type, int pos)
    {
        pendingRequestType = type;
        pendingListIndex = pos;

        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permission != PackageManager.PERMISSION_GRANTED)
        {
            // When the platform says a rationale is due, the confirm dialog comes first: OK
            // launches the request, Cancel or dismissing clears the pending values.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
                {
                    @Override public final void onClick(DialogInterface dialog, int button)
                    {
                        switch (button)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                String[] permissionsArray = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                // Uses the stored pendingRequestType as the request code, which
                                // equals type when this call opened the dialog.
                                ActivityCompat.requestPermissions(Audio273114.this, permissionsArray,
                                        pendingRequestType);

                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                pendingRequestType = -1;
                                pendingListIndex = -1;
                            }
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override public final void onCancel(DialogInterface dialog)
                    {
                        pendingRequestType = -1;
                        pendingListIndex = -1;
                    }
                };

                showConfirmDialog(message, okListener, cancelListener);
            }
            else
            {
                String[] permissionsArray = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                ActivityCompat.requestPermissions(this, permissionsArray, type);
            }
        }
        else
        {
            // Types outside 1 to 3 assign nothing here, but the pending values are still cleared.
            switch (type)
            {
                case REQ_ASK_PERMISSION_FILE_FOR_RINGTONE:
                {
                    setAsSound(pos, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case REQ_ASK_PERMISSION_FILE_FOR_NOTIFICATION:
                {
                    setAsSound(pos, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case REQ_ASK_PERMISSION_FILE_FOR_ALARM:
                {
                    setAsSound(pos, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            pendingRequestType = -1;
            pendingListIndex = -1;
        }
    }

    /**
     * Asks Audio273114_PlaylistManager to load its saved playlist JSON, passing the allowed age in
     * milliseconds. The answer comes back as a broadcast: PLAYLIST_LOADED adopts the result,
     * PLAYLIST_NOT_LOADED falls back to expandPlaylist.
     */
    private void startPlaylistLoad(long maxAgeMS)
    {
        Intent intent = new Intent("com.VelviFen.Audio273114.PlaylistManager.action.LOAD", null,
                this, Audio273114_PlaylistManager.class);

        intent.putExtra("com.VelviFen.PlaylistManager.extra.FILENAME", "Audio273114_playlist.json");
        intent.putExtra("com.VelviFen.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMS);

        startService(intent);
    }

    /**
     * Finishes an info fetch: it clears the pending task and item at once, then on the handler
     * closes the progress dialog, fills the track-info fields and opens the info dialog. Artist,
     * album and year are blanked here, so live-stream details land only in the stream section.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo streamInfo)
    {
        infoTask = null;
        trackInfoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override public final void run()
                {
                    removeDialog(GETTING_TRACK_INFO);

                    String description;

                    // No stream data, or the shared empty instance, leaves just the item title and
                    // an empty stream section.
                    if (streamInfo == null || streamInfo == StreamInfo.empty())
                    {
                        trackInfoTitle = item.title;
                        description = "";
                    }
                    else
                    {
                        String eol = System.getProperty("line.separator");
                        // A non-empty song title is appended after a blank line, e.g. "Radio", two
                        // line separators, then "Current song".
                        trackInfoTitle = streamInfo.getSongTitle().length() > 0
                                ? item.title + eol + eol + streamInfo.getSongTitle()
                                : item.title;

                        // Five lines joined with the platform line separator: online or offline
                        // from status (non-zero means online), current and unique listeners, peak,
                        // maximum and bitrate.
                        description = getString(streamInfo.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + eol +
                                getString(R.string.metadata_current_listeners, streamInfo.currentListeners,
                                        streamInfo.uniqueListeners) + eol +
                                getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + eol +
                                getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + eol +
                                getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    }

                    trackInfoShoutcast = description;

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // Set before showDialog because onPrepareDialog fills the view only while this
                    // flag is true.
                    showingTrackInfo = true;

                    showDialog(SHOWING_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the activity's playlist and the service's playlist, redraws the
     * indicator, persists the mode name and shows the message when one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist svcPlaylist = null;
        if (audioService != null)
        {
            svcPlaylist = audioService.getPlaylist();
        }

        if (svcPlaylist != null)
        {
            svcPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service list is reshuffled only when its order differs from the freshly
                // shuffled local list, so when the service holds the same object, as after
                // onServiceConnected adopted it, it is not shuffled a second time.
                boolean reshuffle = playlist != null
                        ? !svcPlaylist.hasSameOrder(playlist)
                        : true;

                if (reshuffle)
                {
                    svcPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                // commit writes the change before returning, so the next getShuffleMode reads the
                // new value.
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * Shuffle on keeps the current drawable tinted with controlColor; sequential and any other
     * mode restore the shuffle icon tinted with indicatorColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton btnShuffle = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (btnShuffle != null)
        {
            int defColor = indicatorColor;
            int color = controlColor;

            switch (mode)
            {
                case SHUFFLE:
                {
                    btnShuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case SEQUENTIAL:
                {
                    btnShuffle.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));

                    btnShuffle.setColorFilter(defColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default:
                {
                    btnShuffle.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));

                    btnShuffle.setColorFilter(defColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Sets the mode on the service and on the activity's playlist, skipping whichever is missing,
     * then redraws and persists it whenever preferences are available.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * OFF and unknown modes show the plain repeat icon in indicatorColor; ONE_TRACK shows the
     * repeat-one icon and ALL_TRACKS the plain icon, both ending tinted with controlColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView imgRepeat = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imgRepeat != null)
        {
            int defColor = indicatorColor;
            int color = controlColor;

            switch (mode)
            {
                case OFF:
                {
                    imgRepeat.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));

                    imgRepeat.setColorFilter(defColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ONE_TRACK:
                {
                    imgRepeat.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));

                    imgRepeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ALL_TRACKS:
                {
                    imgRepeat.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));

                    int iconColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    imgRepeat.setColorFilter(iconColor);

                    color = controlColor;
                    imgRepeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default:
                {
                    imgRepeat.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));

                    imgRepeat.setColorFilter(defColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Both buttons go to okListener, which tells them apart by its button argument; back or
     * outside-touch cancellation goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Play is visible exactly when pause is hidden. A service playing a different playlist counts
     * as not playing, so this screen then shows play.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        playing = playing && isServicePlayingPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (playing)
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
            pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (playing)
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
     * True only with a connected cache service, a non-empty name, and an existing file at the path
     * the service gives for it.
     */
    private boolean isCachedFilePresent(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * True for a non-null uri that differs from the last one whose info download failed.
     */
    private boolean isNewHtml(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Stores the pending request and explains why system write access is needed. OK opens the
     * write-settings screen for this package with request code 50, and onActivityResult resumes
     * from the stored values; Cancel or dismissing clears them.
     */
    private void requestWriteSettingsPermission(final int ringType, final int pos)
    {
        pendingRequestType = ringType;
        pendingListIndex = pos;

        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
        {
            @Override public final void onClick(DialogInterface dialog, int button)
            {
                if (button == DialogInterface.BUTTON_POSITIVE)
                {
                    Intent goToSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    goToSettings.setData(Uri.parse("package:com.VelviFen"));
                    startActivityForResult(goToSettings, REQ_ASK_WRITE_SETTINGS);
                }
                else
                {
                    pendingRequestType = -1;
                    pendingListIndex = -1;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override public final void onCancel(DialogInterface dialog)
            {
                pendingRequestType = -1;
                pendingListIndex = -1;
            }
        };

        showConfirmDialog(message, okListener, cancelListener);
    }

    // Hands the freshly loaded playlist to the service, keeping the track it is on.
    private void mergeServicePlaylist(Playlist mergeInto)
    {
        // Needs both a service and a playlist; otherwise nothing is handed over.
        if (audioService != null && mergeInto != null)
        {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null)
            {
                Playlist.prepare();

                // When the service already matches the activity's current playlist, only the
                // playback state is copied below. Otherwise the new list is accepted only if it is
                // the same playlist as the service's, and its current index is moved to the track
                // the service is on.
                if (!svcPlaylist.matches(playlist))
                {
                    if (!svcPlaylist.isSamePlaylist(mergeInto))
                    {
                        return;
                    }

                    // The service's own index is used only when the item at it is the service's
                    // current item; otherwise that item is searched for in the new list, first as
                    // an item and then by its uri.
                    int idx = svcPlaylist.getCurrentIndex();
                    if (idx == -1 || !AudioItem.areSame(svcPlaylist.getItem(idx), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            idx = mergeInto.indexOf(item);
                            if (idx == -1)
                            {
                                idx = mergeInto.indexOf(item.uri);
                            }
                        }
                        else
                        {
                            idx = -1;
                        }
                    }

                    // An index that isValidIndex rejects, such as -1, leaves the new list's index
                    // unchanged.
                    if (mergeInto.isValidIndex(idx))
                    {
                        mergeInto.setCurrentIndex(idx);
                    }
                }

                // The new list takes the service's playback state, so later checks of
                // playbackState agree with the service.
                mergeInto.playbackState = audioService.getPlaybackState();
            }

            // Reached both after a merge and when the service had no list at all; the service then
            // runs on the new object with retries reset.
            audioService.setPlaylist(mergeInto);
            audioService.retryCount = 0;
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String msg)
    {
        if (msg != null && msg.length() > 0)
        {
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

    /**
     * -1 means no override: the control color then comes from the toolbar theme's primary color,
     * or keeps its value when there is no toolbar theme. indicatorColor is the theme's secondary
     * color derived from controlColor, or controlColor itself without a theme.
     */
    private void applyThemeColors(int overrideColor)
    {
        if (overrideColor == -1)
        {
            int tbTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (tbTheme != 0)
            {
                overrideColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, tbTheme));
                controlColor = overrideColor;
            }
        }
        else
        {
            controlColor = overrideColor;
        }

        indicatorColor = controlColor;
        int tbTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (tbTheme != 0)
        {
            indicatorColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, tbTheme), controlColor);
        }

        // Controls and time labels take controlColor; the shuffle and repeat buttons take
        // indicatorColor until the mode indicators recolor them.
        ImageView play_button_img = (ImageView)this.findViewById(R.id.play);
        if (play_button_img != null)
        {
            play_button_img.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause_button_img = (ImageView)this.findViewById(R.id.pause);
        if (pause_button_img != null)
        {
            pause_button_img.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        TextView txtView = (TextView)this.findViewById(R.id.track_title);
        if (txtView != null)
        {
            txtView.setTextColor(controlColor);
        }

        TextView txtViewCurrent = (TextView)this.findViewById(R.id.time_current);
        if (txtViewCurrent != null)
        {
            txtViewCurrent.setTextColor(controlColor);
        }

        ImageView prevButton = (ImageView)this.findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView)this.findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView btnShuffle = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (btnShuffle != null)
        {
            btnShuffle.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView btnRepeat = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (btnRepeat != null)
        {
            btnRepeat.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        TextView txtViewTotal = (TextView)this.findViewById(R.id.time_total);
        if (txtViewTotal != null)
        {
            txtViewTotal.setTextColor(controlColor);
        }
    }

    /**
     * Checks run in order: external storage mounted, playlist present, item found, not a live
     * stream, and telephony for ringtones; the first failing check shows a long toast. Passing all
     * of them starts SetRingtoneService with the item, the playlist folder and the RingtoneManager
     * type.
     */
    private void setAsSound(int listIndex, int ringtoneType)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem item = null;
                if (playlist.isValidIndex(listIndex))
                {
                    item = playlist.getItem(listIndex);
                }

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        String message = getString(R.string.unable_to_set_live_stream,
                                getTypeLabel(ringtoneType));

                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();

                            return;
                        }

                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.VelviFen.SetRingtoneService.AUDIO_ITEM", item);
                        serviceIntent.putExtra("com.VelviFen.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        serviceIntent.putExtra("com.VelviFen.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(serviceIntent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getTypeLabel(ringtoneType));

            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types have labels; any other value throws
     * IllegalArgumentException, and each caller here passes one of the three.
     */
    private String getTypeLabel(int ringtoneType)
    {
        int typeLabelRid;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                typeLabelRid = R.string.ringtone;
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION:
            {
                typeLabelRid = R.string.notification_sound;
                break;
            }

            case RingtoneManager.TYPE_ALARM:
            {
                typeLabelRid = R.string.alarm_sound;
                break;
            }

            default:
            {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }

        return getString(typeLabelRid);
    }

    /**
     * Before Android M there is no runtime write-settings permission, so the answer is true.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWrite = Settings.System.canWrite(this);
        }
        else
        {
            canWrite = true;
        }

        return canWrite;
    }

    /**
     * Only a TelephonyManager reporting PHONE_TYPE_NONE means no telephony; a null manager counts
     * as having it.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager)this
                .getSystemService(Context.TELEPHONY_SERVICE);

        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * True only for the MEDIA_MOUNTED state, so a read-only mount fails the check.
     */
    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Looks the view up once and caches it; does nothing when the layout has no time_total view.
     */
    private void setTotalTime(String time)
    {
        if (timeTotalView == null)
        {
            timeTotalView = (TextView)this.findViewById(R.id.time_total);
        }

        if (timeTotalView != null)
        {
            timeTotalView.setText(time);
        }
    }

    /**
     * Marks index current in the activity's playlist, reads the item through the adapter, hands
     * the playlist to the service and sends a play intent with TRACK_INDEX. Without an adapter
     * item or a service nothing starts, though the playlist index has already changed.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        AudioItem item = null;
        // The lookup goes through the adapter, so index must be an adapter position, and
        // recyclerView must already exist.
        PlaylistAdapter a = (PlaylistAdapter)recyclerView.getAdapter();
        if (a != null)
        {
            item = a.getItem(index);
        }

        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);

                audioService.retryCount = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.VelviFen.extra.TRACK_INDEX", index);

                startService(intent);

                // Dropping the cached title view makes the next setTrackTitle look it up again.
                trackTitleView = null;

                // When not bound, the same intent is used to bind, and onServiceConnected redraws
                // the controls; when bound, they are redrawn now.
                if (!audioServiceBound)
                {
                    bindingAudioService = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updatePlaybackUi();
                }
            }
        }
    }

    private void setCurrentTime(String time)
    {
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView)this.findViewById(R.id.time_current);
        }

        if (timeCurrentView != null)
        {
            timeCurrentView.setText(time);
        }
    }

    /**
     * Records the title in statusText even when no view exists, so it still reaches the saved
     * state.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * The builder's result is handed over through the static setCurrentPlaylist before startService,
     * because the intent carries only resource ids and a file name. The file name matches the one
     * used by startPlaylistLoad and savePlaylistFile. The refresh animation runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.VelviFen.Audio273114.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio273114_PlaylistManager.class);

        // The expander carries the playlist name, automatic expansion, the current modes and this
        // class's name as owner; the track arrays travel as resource ids in the intent.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio273114/playlist_3";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio273114_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.VelviFen.PlaylistManager.extra.FILES_RES_ID", R.array.Audio273114_track_files);
        intent.putExtra("com.VelviFen.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio273114_track_titles);
        intent.putExtra("com.VelviFen.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio273114_track_descriptions);
        intent.putExtra("com.VelviFen.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio273114_track_types);
        intent.putExtra("com.VelviFen.PlaylistManager.extra.FILENAME", "Audio273114_playlist.json");
        // Asks the manager to also write the expanded playlist to the JSON file when it is done.
        intent.putExtra("com.VelviFen.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and otherwise swaps in the current playlist, restores
     * the scroll position, then runs any pending auto-play.
     */
    private void refreshAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio273114));
        }
        else
        {
            PlaylistAdapter a = (PlaylistAdapter)recyclerView.getAdapter();
            if (a != null)
            {
                a.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                // Auto-play starts only when the service is stopped, or paused on another
                // playlist; a service playing or paused on this playlist is left alone.
                // autoPlayTrack is used up either way.
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
                {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else
            {
                // With no pending request the method returns here, leaving autoPlayFirstTrack
                // false.
                if (!autoPlayFirstTrack)
                {
                    return;
                }

                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
                {
                    playTrack(0);
                }
            }

            autoPlayFirstTrack = false;
        }
    }

    private SharedPreferences getAppPreferences()
    {
        return this.getSharedPreferences(PREF_APP_NAME, Context.MODE_PRIVATE);
    }

    /**
     * A stored mode always wins. loadRepeatMode returns null only when the preferences object is
     * null, since a missing key defaults to OFF; only then do the playlist, the service and
     * finally OFF supply the value.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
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
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: the stored name, defaulting to SEQUENTIAL, and only without
     * preferences the playlist, the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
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
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
        {
            String repeatModeName = prefs.getString(PREF_REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name());

            // valueOf throws IllegalArgumentException for a stored name that is not a RepeatMode
            // constant.
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode loadShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
        {
            String shuffleModeName = prefs.getString(PREF_PLAYLIST_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name());

            // Likewise throws for a stored name that is not a ShuffleMode constant.
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }

        return shuffleMode;
    }

    /**
     * Scrolls to the row saved by saveListPosition, or row 0 when none was saved; layoutManager
     * must already be set.
     */
    private void restoreListPosition()
    {
        int topVisibleItem = 0;
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            topVisibleItem = prefs.getInt(LIST_STATE_KEY, 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(topVisibleItem);
            }
        }
    }

    private void saveListPosition()
    {
        if (layoutManager == null)
        {
            return;
        }

        // Only fully visible rows count; when none is, NO_POSITION becomes 0 and the list later
        // restores to the top.
        int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstVisibleItem == RecyclerView.NO_POSITION)
        {
            firstVisibleItem = 0;
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putInt(LIST_STATE_KEY, firstVisibleItem);

                // The playback state name and current index are stored only when a playlist
                // exists.
                if (playlist != null)
                {
                    editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
                    editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * Zeroes the bar and the label, looking the bar up again if onStop dropped it.
     */
    private void resetProgress()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }

        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    /**
     * True when the service holds the same playlist as this screen, whatever its playback state;
     * most control decisions depend on this.
     */
    private boolean isServicePlayingPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void startTimeBlink()
    {
        if (timeBlinker != null)
        {
            timeBlinker.start();
        }
    }

    /**
     * Redraws both indicators from the modes that getShuffleMode and getRepeatMode resolve.
     */
    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.VelviFen.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.VelviFen.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the audio service's broadcasts, ignoring all of them while the service holds a
     * different playlist or none.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isServicePlayingPlaylist())
            {
                return;
            }

            if ("com.VelviFen.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.VelviFen.extra.STATE");
                intent.getIntExtra("com.VelviFen.extra.PLAYER_TYPE", 0);

                // The STATE extra must hold a PlaybackState constant name; a missing or unknown
                // name makes valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state)
                {
                    // Preparing shows the new title and the pause button and zeroes progress
                    // before any position arrives.
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        resetTimeBlink();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;
                    }

                    case Stopped:
                    {
                        resetProgress();

                        updatePlayPauseButtons(false);

                        resetTimeBlink();

                        // A stopped player clears the title unless it already shows no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    }

                    case Playing:
                    {
                        // Playing redraws everything through updatePlaybackUi, which also restarts
                        // the one-second progress updates.
                        updatePlaybackUi();

                        updatePlayPauseButtons(true);

                        resetTimeBlink();
                        break;
                    }

                    case Paused:
                    {
                        updatePlayPauseButtons(false);

                        // Paused leaves the time label blinking until another state or onStop
                        // resets it.
                        startTimeBlink();
                        break;
                    }

                    default:
                    {
                        break;
                    }
                }

                // Any state change redraws all rows.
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
                    // The position sets both the bar and the label; nothing changes before the
                    // seek bar has been looked up.
                    int progress = intent.getIntExtra("com.VelviFen.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                }
            }
            else if ("com.VelviFen.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.VelviFen.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0)
                {
                    // Text arriving after the player stopped is blanked unless the title already
                    // reads no_track; empty or missing text shows no_track.
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                    {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            text = "";
                        }
                    }
                }
                else
                {
                    text = getString(R.string.no_track);
                }

                setTrackTitle(text);
            }
            else if (!"com.VelviFen.broadcast.TRACK_CHANGED".equals(action)
                    && "com.VelviFen.broadcast.ERROR".equals(action))
            {
                // The service's error message replaces the title; a missing message leaves the
                // title as it is.
                String errorMessage = intent.getStringExtra("com.VelviFen.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Stops the blinker and forces the time label visible; nothing happens before the label has
     * been looked up.
     */
    private void resetTimeBlink()
    {
        if (timeBlinker != null && timeCurrentView != null)
        {
            timeBlinker.stop();

            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Hands the current playlist to the manager through its static slot, which must happen before
     * startService, and asks it to save to the playlist JSON file.
     */
    private void savePlaylistFile()
    {
        Intent intent = new Intent("com.VelviFen.Audio273114.PlaylistManager.action.SAVE", null, this,
                Audio273114_PlaylistManager.class);

        intent.putExtra("com.VelviFen.PlaylistManager.extra.FILENAME", "Audio273114_playlist.json");

        Audio273114_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Receives the playlist manager's broadcasts; a loaded or expanded playlist is read from the
     * manager's static slot, not from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.VelviFen.Audio273114.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed against the old playlist before it is replaced: true when the service
                // has no list or holds the same playlist as the old one.
                boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                // Modes are resolved before the swap, so any fallback uses the old playlist, and
                // the loaded file's own modes are overwritten.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio273114_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Merge, adapter refresh and indicator redraw run in this order so the rows
                    // show the index taken from the service.
                    mergeServicePlaylist(playlist);

                    refreshAdapter();

                    updateModeIndicators();

                    // Writes the adopted list back to the JSON file through the manager.
                    savePlaylistFile();

                    // If the service was on the old playlist or had none, it is moved onto the new
                    // object so both keep sharing one list.
                    if (wasPlaying)
                    {
                        audioService.setPlaylist(playlist);

                        audioService.retryCount = 0;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isServicePlayingPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        startTimeBlink();
                    }
                }
            }
            else if ("com.VelviFen.Audio273114.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved file, so the playlist is built from the resource arrays instead.
                expandPlaylist();
            }
            else if ("com.VelviFen.Audio273114.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio273114_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergeServicePlaylist(playlist);

                    refreshAdapter();

                    updateModeIndicators();

                    if (wasPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // The refresh animation stops even when the manager's slot held no playlist.
                stopRefreshAnimation();
            }
            else if (!"com.VelviFen.Audio273114.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.VelviFen.Audio273114.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Only the ERROR broadcast reaches here; its STATUS extra must name a
                // PlaylistStatus constant, and only ERROR_EXPANDING has an effect.
                String statusName = intent.getStringExtra("com.VelviFen.PlaylistManager.extra.STATUS");

                if (statusName != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                        {
                            stopRefreshAnimation();
                            break;
                        }

                        default:
                        {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view and clears any deferred start.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenActionReady = false;
        }
        else
        {
            // The menu is not built yet; start once it is.
            startProgressWhenActionReady = true;
        }
    }

    /**
     * Collapses the action view if there is one and drops any deferred start.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenActionReady = false;
    }

    /**
     * Looks up the seek bar afresh each time, then either wires the controls to the service or
     * resets them to the idle no-track state.
     */
    private void updatePlaybackUi()
    {
        seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isServicePlayingPlaylist())
            {
                seekBar.setEnabled(true);

                // Duration, title, position and the progress updater apply only once the service
                // has prepared a track; before that the bar sits at 0.
                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The title comes from the service only when there is no cached view, no
                    // title, or the no_track placeholder, so a title set by broadcasts is kept.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentTime = audioService.getPosition();
                    String currentTimeText;
                    if (currentTime != -1)
                    {
                        seekBar.setProgress(currentTime);
                        currentTimeText = TimeFormatter.format(currentTime);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        currentTimeText = "0:00";
                    }
                    setCurrentTime(currentTimeText);

                    int totalTime = audioService.getDuration();
                    // -1 from getDuration shows 0:00.
                    String totalTimeText = totalTime != -1
                            ? TimeFormatter.format(totalTime) : "0:00";

                    setTotalTime(totalTimeText);

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the earlier one on each call. Only user drags seek, and
                // only while the service holds this playlist; the label follows the drag in both
                // cases.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isServicePlayingPlaylist())
                            {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override public final void onStartTrackingTouch(SeekBar bar)
                    {
                    }

                    @Override public final void onStopTrackingTouch(SeekBar bar)
                    {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // Idle state: disabled bar, zero times, no_track title, blinking stopped, rows
                // redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");

                setTrackTitle(getString(R.string.no_track));

                resetTimeBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio273114_activity_title);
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
     * Only the write-settings round trip is handled here: if writing is now allowed and a request
     * is pending, it continues into the storage-permission step; if not, the pending request is
     * dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQ_ASK_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if (pendingRequestType != -1 && pendingListIndex != -1)
                {
                    setRingtoneWithPermission(pendingRequestType, pendingListIndex);
                }
            }
            else
            {
                pendingRequestType = -1;
                pendingListIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the list position set when the menu was built; -1 goes straight to the
        // superclass.
        int pos = item.getItemId();
        if (pos != -1)
        {
            switch (item.getGroupId())
            {
                // Group 6 remembers the track and opens the progress dialog; onPrepareDialog then
                // starts the info fetch.
                case 6:
                {
                    if (playlist == null)
                    {
                        return true;
                    }

                    AudioItem trackItem = playlist.getItem(pos);
                    if (trackItem != null)
                    {
                        trackInfoItem = trackItem;
                        showDialog(GETTING_TRACK_INFO);
                    }
                    break;
                }

                // Groups 1 to 3 share a two-step gate: system write-settings access first, then
                // storage permission inside setRingtoneWithPermission.
                case 1:
                {
                    if (ringtoneEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setRingtoneWithPermission(REQ_ASK_PERMISSION_FILE_FOR_RINGTONE, pos);
                        }
                        else
                        {
                            requestWriteSettingsPermission(REQ_ASK_PERMISSION_FILE_FOR_RINGTONE, pos);
                        }
                    }

                    break;
                }

                case 2:
                {
                    if (notificationSoundEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setRingtoneWithPermission(REQ_ASK_PERMISSION_FILE_FOR_NOTIFICATION, pos);
                        }
                        else
                        {
                            requestWriteSettingsPermission(REQ_ASK_PERMISSION_FILE_FOR_NOTIFICATION, pos);
                        }
                    }

                    break;
                }

                case 3:
                {
                    if (alarmSoundEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setRingtoneWithPermission(REQ_ASK_PERMISSION_FILE_FOR_ALARM, pos);
                        }
                        else
                        {
                            requestWriteSettingsPermission(REQ_ASK_PERMISSION_FILE_FOR_ALARM, pos);
                        }
                    }

                    break;
                }

                // Group 4 shares one track as plain text built by buildNowPlayingText, with the
                // app name as fallback.
                case 4:
                {
                    if (shareItemEnabled)
                    {
                        if (playlist == null)
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        AudioItem shareItem = playlist.getItem(pos);
                        if (shareItem == null)
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();

                            return true;
                        }

                        String text = buildNowPlayingText(shareItem);
                        if (text.length() == 0)
                        {
                            String name = AppUtils.getAppName(this, appNameResId);
                            text = getString(R.string.listening_to, name);
                        }

                        Intent sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, text);

                        startActivity(sendIntent);
                    }

                    break;
                }

                // Group 11 downloads a downloadable, non-live track and plays it when done, by
                // giving the cache download a PendingIntent for AudioService's play action.
                case 11:
                {
                    if (playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(pos);
                        if (trackItem != null)
                        {
                            if (trackItem.isDownloadable())
                            {
                                if (!trackItem.type.isLiveStream())
                                {
                                    // Each PendingIntent gets its own request code from
                                    // RequestCodes.next; play intents differ only in extras, which
                                    // PendingIntent matching ignores, so a shared code would let
                                    // one track's intent replace another's.
                                    int requestCode = RequestCodes.next();

                                    final Playlist playlist1 = playlist;

                                    String fileUrl = trackItem.uri;
                                    String name = trackItem.title;

                                    Intent playIntent = new Intent(
                                            "com.VelviFen.audio.action.PLAY", null,
                                            this, AudioService.class);

                                    playIntent.putExtra("com.VelviFen.extra.TRACK_INDEX", pos);
                                    playIntent.putExtra("com.VelviFen.extra.PLAYER_TYPE", 0);

                                    if (playlist1 != null)
                                    {
                                        playIntent.putExtra("com.VelviFen.extra.PLAYLIST_ID", playlist1.id);
                                    }

                                    playIntent.putExtra("com.VelviFen.extra.PLAYLIST_MANAGER_PREFIX",
                                            Audio273114_PlaylistManager.getNamePrefix());

                                    if (name != null && !name.isEmpty())
                                    {
                                        playIntent.putExtra("com.VelviFen.extra.TITLE", name);
                                    }

                                    // The play intent carries a PendingIntent that reloads this
                                    // activity's playlist file through the manager.
                                    Intent loadPlaylistIntent = Audio273114_PlaylistManager.createLoadIntent(this,
                                            "Audio273114_playlist.json");

                                    PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(this,
                                            RequestCodes.next(), loadPlaylistIntent, 0);

                                    playIntent.putExtra("com.VelviFen.extra.PLAYLIST_LOAD_INTENT",
                                            loadPlaylistPendingIntent);

                                    PendingIntent playPendingIntent = PendingIntent.getService(this,
                                            requestCode, playIntent, 0);

                                    // A null PendingIntent shows the start error instead of
                                    // downloading.
                                    if (playPendingIntent == null)
                                    {
                                        Toast.makeText(Audio273114.this,
                                                R.string.error_unable_to_start_audio_service,
                                                Toast.LENGTH_LONG).show();
                                    }
                                    else
                                    {
                                        // A connected cache service downloads directly; otherwise
                                        // an intent carries the uri, the autoplay flag and the
                                        // play PendingIntent.
                                        if (audioCacheService != null)
                                        {
                                            audioCacheService.download(fileUrl, false, true, playPendingIntent);
                                        }
                                        else
                                        {
                                            Intent intent = new Intent("com.VelviFen.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);

                                            intent.putExtra("com.VelviFen.extra.FROM_URI", fileUrl);

                                            intent.putExtra("com.VelviFen.extra.AUTOPLAY", true);
                                            intent.putExtra("com.VelviFen.extra.AUTOPLAY_INTENT",
                                                    playPendingIntent);

                                            startService(intent);
                                        }

                                        getAnalyticsEventName();
                                        getActivityTitleForAnalytics();
                                    }
                                }
                            }
                        }
                    }

                    break;
                }

                // Group 12 downloads without playing.
                case 12:
                {
                    if (playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(pos);
                        if (trackItem != null)
                        {
                            if (trackItem.isDownloadable())
                            {
                                if (!trackItem.type.isLiveStream())
                                {
                                    if (audioCacheService != null)
                                    {
                                        audioCacheService.downloadFile(trackItem.uri);
                                    }
                                    else
                                    {
                                        Intent intent = new Intent(
                                                "com.VelviFen.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);

                                        intent.putExtra("com.VelviFen.extra.FROM_URI", trackItem.uri);
                                        intent.putExtra("com.VelviFen.extra.AUTOPLAY", false);

                                        startService(intent);
                                    }
                                }
                            }
                        }
                    }

                    break;
                }

                // Group 13 cancels a download; it needs a connected cache service and does nothing
                // without one.
                case 13:
                {
                    if (playlist != null)
                    {
                        if (audioCacheService != null)
                        {
                            AudioItem cancelItem = playlist.getItem(pos);
                            if (cancelItem != null)
                            {
                                audioCacheService.cancelDownload(cancelItem.uri);
                            }
                        }
                    }

                    break;
                }

                // Groups 14 and 15 both play the track.
                case 14:
                case 15:
                {
                    playTrack(pos);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                // Groups 16 and 17 pause or stop, but only when the track is the current one of
                // the playlist the service holds.
                case 16:
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isSamePlaylist && playlist.isCurrentIndex(pos))
                        {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }

                    break;
                }

                case 17:
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isSamePlaylist && playlist.isCurrentIndex(pos))
                        {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }

                    break;
                }

                // Group 18 rewinds the current track to 0 and resets the cache item's size to 0;
                // for other tracks only the size is reset, and only with a connected cache
                // service.
                case 18:
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isSamePlaylist && playlist.isCurrentIndex(pos))
                        {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);

                            audioService.seekTo(0);

                            if (audioCacheService != null)
                            {
                                audioCacheService.setItemSize(playlist.getItemKey(pos), 0);
                            }

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.setItemSize(playlist.getItemKey(pos), 0);

                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null)
                                {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }

                    break;
                }

                // Group 19 deletes the cached file, directly or through a DELETE intent.
                case 19:
                {
                    if (playlist != null)
                    {
                        AudioItem deleteItem = playlist.getItem(pos);
                        if (deleteItem != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteFile(deleteItem.uri);
                            }
                            else
                            {
                                Intent intent = new Intent("com.VelviFen.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.VelviFen.extra.FROM_URI", deleteItem.uri);

                                startService(intent);
                            }
                        }
                    }

                    break;
                }

                default:
                {
                    return super.onContextItemSelected(item);
                }
            }
        }
        else
        {
            return super.onContextItemSelected(item);
        }

        // Every group handled above, including ones whose checks failed, reports the item as
        // consumed.
        return true;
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
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Routes the control buttons. Prev and next drive the service only when it holds this
     * playlist; otherwise they just move this playlist's current index and redraw the rows without
     * starting playback.
     */
    @Override
    public void onClick(View v)
    {
        if (v == null)
        {
            return;
        }

        int id = v.getId();

        if (id == R.id.play)
        {
            if (audioService != null)
            {
                // Play hands the playlist to the service and starts the current index, or 0
                // without a playlist.
                audioService.setPlaylist(playlist);

                audioService.retryCount = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.VelviFen.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.VelviFen.extra.PLAYER_TYPE", 0);

                startService(intent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev)
        {
            if (isServicePlayingPlaylist())
            {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else
            {
                if (playlist != null)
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
                    return;
                }
            }
        }
        else if (id == R.id.next)
        {
            if (isServicePlayingPlaylist())
            {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else
            {
                if (playlist != null)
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
                    return;
                }
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
            // step.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode)
            {
                case OFF:
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(
                            R.string.repeating_current_song));
                    break;
                }

                case ONE_TRACK:
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }

                case ALL_TRACKS:
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }

                default:
                {
                    break;
                }
            }
        }
    }

    /**
     * Inflates the controls, wires the buttons and list, restores dialog and title state, then
     * picks the playlist source: the manager when it is idle and the arrays are expandable, a
     * playlist built in place when they are not, or the manager's current work when it is busy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio273114_activity_title);

        ViewStub musicController = (ViewStub)this.findViewById(R.id.music_controls);
        if (musicController != null)
        {
            musicController.setLayoutResource(R.layout.music_controls);
            // View.NO_ID lets the inflated layout keep the id its own root declares.
            musicController.setInflatedId(View.NO_ID);

            if (musicController.inflate() == null)
            {
                musicController.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton btnPrevious = (ImageButton)this.findViewById(R.id.prev);
        if (btnPrevious != null)
        {
            btnPrevious.setOnClickListener(this);
        }

        ImageButton btnNext = (ImageButton)this.findViewById(R.id.next);
        if (btnNext != null)
        {
            btnNext.setOnClickListener(this);
        }

        ImageButton btnShuffle = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (btnShuffle != null)
        {
            btnShuffle.setOnClickListener(this);
        }

        ImageButton btnRepeat = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (btnRepeat != null)
        {
            btnRepeat.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        // The layout must contain the recycler view; it is used without a null check.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1)
        {
            appNameResId = AppUtils.getAppNameResId(this);
        }

        boolean restoringTrackInfo = false;

        if (savedInstanceState != null)
        {
            // A showing dialog, or a saved pending item, marks this start as restoring track info.
            restoringTrackInfo = savedInstanceState.getBoolean(PREF_SHOWING_TRACK_INFO);

            showingTrackInfo = restoringTrackInfo;

            lastBadHtml = savedInstanceState.getString(PREF_LAST_BAD_HTML);

            trackInfoItem = (AudioItem)savedInstanceState.getParcelable(PREF_GETTING_TRACK_INFO);

            if (trackInfoItem != null)
            {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(PREF_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(PREF_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(PREF_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(PREF_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(PREF_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(PREF_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(PREF_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(PREF_TITLE);
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            startProgressWhenActionReady = savedInstanceState.getBoolean(PREF_IS_ACTIVITY_READY);
            needRefreshAction = savedInstanceState.getBoolean(PREF_SHOW_REFRESH);

            playlistIsExpandable = savedInstanceState.getBoolean(PREF_PLAYLIST_EXPANDABLE);
        }

        Intent intent = this.getIntent();
        if (intent != null)
        {
            // The auto-play extra is read only on a fresh start, so recreation does not play it
            // again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra(INTENT_EXTRA_AUTO_PLAY_TRACK, -1) : -1;
            intent.getBooleanExtra(PREF_FROM_NOTIFICATION, false);
        }

        autoPlayFirstTrack = false;

        // When the manager is already loading or expanding, no new load starts here; only the
        // refresh flag and animation are set up.
        if (!Audio273114_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistIsExpandable = Playlist.isExpandable(this,
                    R.array.Audio273114_track_types, R.array.Audio273114_track_files);

            if (playlistIsExpandable)
            {
                needRefreshAction = true;

                long maxAgeMillis;
                // A day-old file is accepted normally; with track info showing or being restored
                // the age limit is 0.
                if (!showingTrackInfo && !restoringTrackInfo)
                {
                    maxAgeMillis = SECONDS_IN_DAY * 1000L;
                }
                else
                {
                    maxAgeMillis = 0;
                }

                startPlaylistLoad(maxAgeMillis);
            }
            else
            {
                // Non-expandable arrays become a playlist right here, with the same name, modes
                // and owner that expandPlaylist gives its expander.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio273114/playlist_3";
                Playlist.PlaylistExpander loaded = expander.addTracks(this,
                        R.array.Audio273114_track_files, R.array.Audio273114_track_titles,
                        R.array.Audio273114_track_descriptions, R.array.Audio273114_track_types);
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = getClass().getName();

                playlist = loaded.build();

                refreshAdapter();
            }
        }
        else
        {
            // Only a fresh start recomputes expandability; recreation keeps the saved flags.
            if (savedInstanceState == null)
            {
                playlistIsExpandable = Playlist.isExpandable(this,
                        R.array.Audio273114_track_types, R.array.Audio273114_track_files);

                needRefreshAction = playlistIsExpandable;
            }

            if (Audio273114_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        WindowManager wm = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take colors from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs: each is built once here and reused, while onPrepareDialog runs before every
     * show to fill it in.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            case SHOWING_TRACK_INFO:
            {
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its fields and scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override public final void onClick(DialogInterface dialog, int button)
                            {
                                // Closing the dialog either way clears the flag, so recreation
                                // does not reopen it.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            case GETTING_TRACK_INFO:
            {
                ProgressDialog loadingDialog = new ProgressDialog(this);
                loadingDialog.setMessage(getString(R.string.getting_track_info));
                loadingDialog.setIndeterminate(true);

                loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override public final void onCancel(DialogInterface dialog)
                    {
                        // Cancelling cancels the running task and discards the managed dialog so
                        // the next request builds a new one; with no task the dialog just closes.
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(GETTING_TRACK_INFO);
                        }
                    }
                });

                dialog = loadingDialog;
                break;
            }

            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * The share item stays on the action bar when enabled; the refresh item stays only when
     * needRefreshAction is set and is remembered for the animation.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A refresh started before the menu existed begins now.
            if (startProgressWhenActionReady)
            {
                startRefreshAnimation();
            }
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

        LinearLayout adLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    /**
     * Cancels any info fetch and drops the service reference; unbinding already happened in
     * onStop.
     */
    @Override
    public void onDestroy()
    {
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }

        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Refresh saves the list position first, then re-expands the playlist from the resource
     * arrays.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.refresh:
            {
                saveListPosition();

                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }

            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            default:
            {
                break;
            }

            // Repeat choices need a playlist and then count as handled; shuffle choices always
            // apply but are not marked handled, so the superclass is asked as well.
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;
            }

            // With a prepared service the text comes from its now-playing text plus a shareable
            // uri; otherwise from this playlist's current item; if nothing was built, the app name
            // fills listening_to.
            case R.id.share:
            {
                AudioItem shareItem = null;

                String text = "";
                if (audioService != null && audioService.isPrepared())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, title);
                    }

                    shareItem = audioService.getCurrentItem();

                    if (shareItem != null && shareItem.hasShareableUri())
                    {
                        if (text.length() > 0) { text += " "; }
                        text += shareItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    shareItem = playlist.getCurrentItem();
                    text = buildNowPlayingText(shareItem);
                }

                if (text.length() == 0)
                {
                    String name = AppUtils.getAppName(this, appNameResId);
                    text = getString(R.string.listening_to, name);
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);

                startActivity(sendIntent);

                handled = true;
                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // The scroll position is saved on every pause so the next refreshAdapter can restore it.
        saveListPosition();

        retainingInstance = false;
    }

    /**
     * SHOWING_TRACK_INFO fills the dialog from the track-info fields; GETTING_TRACK_INFO starts
     * fetching info for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case SHOWING_TRACK_INFO:
            {
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView txtViewTitle = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (txtViewTitle != null)
                    {
                        // An empty title shows track_has_no_title.
                        txtViewTitle.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                                getString(R.string.track_has_no_title));
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView txtView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // Each section's heading, divider and text show only when its field is
                    // non-empty and are hidden otherwise; the same pattern repeats for album,
                    // year, stream data and description.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (heading != null) { heading.setVisibility(View.VISIBLE); }
                        if (line != null) { line.setVisibility(View.VISIBLE); }
                        if (txtView != null)
                        {
                            txtView.setText(trackInfoArtist);
                            txtView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null) { heading.setVisibility(View.GONE); }
                        if (line != null) { line.setVisibility(View.GONE); }
                        if (txtView != null) { txtView.setVisibility(View.GONE); }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    txtView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (heading != null) { heading.setVisibility(View.VISIBLE); }
                        if (line != null) { line.setVisibility(View.VISIBLE); }
                        if (txtView != null)
                        {
                            txtView.setText(trackInfoAlbum);
                            txtView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null) { heading.setVisibility(View.GONE); }
                        if (line != null) { line.setVisibility(View.GONE); }
                        if (txtView != null) { txtView.setVisibility(View.GONE); }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    txtView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (heading != null) { heading.setVisibility(View.VISIBLE); }
                        if (line != null) { line.setVisibility(View.VISIBLE); }
                        if (txtView != null)
                        {
                            txtView.setText(trackInfoYear);
                            txtView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null) { heading.setVisibility(View.GONE); }
                        if (line != null) { line.setVisibility(View.GONE); }
                        if (txtView != null) { txtView.setVisibility(View.GONE); }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    txtView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (heading != null) { heading.setVisibility(View.VISIBLE); }
                        if (line != null) { line.setVisibility(View.VISIBLE); }
                        if (txtView != null)
                        {
                            txtView.setText(trackInfoShoutcast);
                            txtView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null) { heading.setVisibility(View.GONE); }
                        if (line != null) { line.setVisibility(View.GONE); }
                        if (txtView != null) { txtView.setVisibility(View.GONE); }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    txtView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (heading != null) { heading.setVisibility(View.VISIBLE); }
                        if (line != null) { line.setVisibility(View.VISIBLE); }
                        if (txtView != null)
                        {
                            txtView.setText(trackInfoDescription);
                            txtView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView =
                                    (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null)
                            {
                                // The saved offset is applied after the layout pass, once the
                                // scroll view knows its content height.
                                scrollView.post(new Runnable()
                                {
                                    @Override public final void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (heading != null) { heading.setVisibility(View.GONE); }
                        if (line != null) { line.setVisibility(View.GONE); }
                        if (txtView != null) { txtView.setVisibility(View.GONE); }
                    }
                }

                break;
            }

            case GETTING_TRACK_INFO:
            {
                if (trackInfoItem != null)
                {
                    final AudioItem item = trackInfoItem;

                    // Live streams download stream info unless this uri failed last time; other
                    // items go through Audio273114_TrackInfoListener with an asset or a file task.
                    if (item.type.isLiveStream())
                    {
                        if (isNewHtml(item.uri))
                        {
                            final AudioItem pendingItem = item;

                            trackInfoItem = pendingItem;

                            Downloader.Listener callback = new Downloader.Listener()
                            {
                                @Override public final void onStreamInfo(StreamInfo info)
                                {
                                    // A null result becomes the empty instance, which
                                    // showTrackInfo treats as no stream data.
                                    if (info == null)
                                    {
                                        info = StreamInfo.empty();
                                    }

                                    showTrackInfo(pendingItem, info);
                                }

                                @Override public final void onError(String url, int code)
                                {
                                    // Only codes -1 and -3 record the uri as failed; other codes
                                    // leave lastBadHtml unchanged.
                                    if (code == -3 || code == -1)
                                    {
                                        lastBadHtml = url;
                                    }
                                }
                            };

                            Downloader downloader = new Downloader(callback);
                            infoTask = downloader;

                            downloader.execute(pendingItem.uri);
                        }
                        else
                        {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    }
                    else
                    {
                        trackInfoItem = item;

                        // Audio273114_TrackInfoListener shows artist, album and year; showTrackInfo blanks them.
                        TrackInfoListener callback = new Audio273114_TrackInfoListener(this, item);

                        if (item.isAsset())
                        {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                            infoTask = assetInfoTask;

                            try
                            {
                                String address = item.uri;
                                // Asset uris are relative to playlist.folder when it is set.
                                // Example: folder "audio" and uri "a.mp3" open "audio/a.mp3".
                                String assetDirName = playlist != null ? playlist.folder : null;
                                if (assetDirName != null && !("".equals(assetDirName)))
                                {
                                    address = assetDirName + "/" + address;
                                }

                                // openFd throws IOException for a missing asset or one stored
                                // compressed; the fallback shows the item's own title and
                                // description.
                                assetInfoTask.execute(getAssets().openFd(address));
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();

                                infoTask = null;
                                trackInfoItem = null;

                                final AudioItem pendingItem = item;
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override public final void run()
                                        {
                                            removeDialog(GETTING_TRACK_INFO);

                                            trackInfoTitle = pendingItem.title;
                                            trackInfoShoutcast = "";
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoDescription = pendingItem.description;
                                            trackInfoScrollY = 0;

                                            showingTrackInfo = true;
                                            showDialog(SHOWING_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            FileInfoTask fileInfoTask = new FileInfoTask(callback);
                            infoTask = fileInfoTask;
                            fileInfoTask.execute(item.uri);
                        }
                    }
                }
                else
                {
                    // Without a pending item there is nothing to fetch, so the progress dialog is
                    // removed on the handler after this call returns.
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override public final void run()
                            {
                                removeDialog(GETTING_TRACK_INFO);
                            }
                        });
                    }
                }

                break;
            }

            default:
            {
                break;
            }
        }
    }

    /**
     * Before each display, checks the submenu entries matching the current shuffle and repeat
     * modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
        if (modeItem != null)
        {
            SubMenu modeSubMenu = modeItem.getSubMenu();
            if (modeSubMenu != null)
            {
                Playlist.ShuffleMode mode = getShuffleMode();
                int itemId = mode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;

                MenuItem subItem = modeSubMenu.findItem(itemId);
                if (subItem != null)
                {
                    subItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null)
        {
            SubMenu modeSubMenu = repeatModeItem.getSubMenu();
            if (modeSubMenu != null)
            {
                int itemId;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                    case OFF:
                    default:
                    {
                        itemId = R.id.repeat_mode_off;
                        break;
                    }

                    case ALL_TRACKS:
                    {
                        itemId = R.id.repeat_mode_all;
                        break;
                    }

                    case ONE_TRACK:
                    {
                        itemId = R.id.repeat_mode_single;
                        break;
                    }
                }

                MenuItem subItem = modeSubMenu.findItem(itemId);
                if (subItem != null)
                {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Each request code maps back to its sound type, and a grant assigns the sound at the stored
     * list position. Refusals assign nothing, and the pending values are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults)
    {
        switch (requestCode)
        {
            case REQ_ASK_PERMISSION_FILE_FOR_RINGTONE:
            {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingListIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case REQ_ASK_PERMISSION_FILE_FOR_NOTIFICATION:
            {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingListIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case REQ_ASK_PERMISSION_FILE_FOR_ALARM:
            {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingListIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRequestType = -1;
        pendingListIndex = -1;
    }

    /**
     * Runs only for expandable playlists: status EXPANDED triggers a new expansion, SAVED a load
     * accepting a day-old file, and other statuses nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistIsExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Audio273114_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                startPlaylistLoad(SECONDS_IN_DAY * 1000L);
            }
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
        // Marks that a retained instance is being handed over; onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info state, the live scroll offset of a visible info dialog, the refresh
     * flags, expandability and the title.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        if (trackInfoItem != null)
        {
            // Saved only when a fetch is pending; onCreate treats its presence as restoring track
            // info.
            savedInstanceState.putParcelable(PREF_GETTING_TRACK_INFO, trackInfoItem);
        }

        savedInstanceState.putString(PREF_LAST_BAD_HTML, lastBadHtml);

        savedInstanceState.putBoolean(PREF_SHOWING_TRACK_INFO, showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(PREF_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        savedInstanceState.putString(PREF_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(PREF_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(PREF_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(PREF_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(PREF_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(PREF_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        savedInstanceState.putBoolean(PREF_IS_ACTIVITY_READY, startProgressWhenActionReady);

        savedInstanceState.putBoolean(PREF_SHOW_REFRESH, needRefreshAction);

        savedInstanceState.putBoolean(PREF_PLAYLIST_EXPANDABLE, playlistIsExpandable);
        savedInstanceState.putString(PREF_TITLE, statusText);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // The player type is read again on every start.
        playlistType = PodcastPreferences.getPlayerType(this);

        // Binds with the START action unless already bound or binding; the result arrives in
        // onServiceConnected.
        if (!audioServiceBound && !bindingAudioService)
        {
            bindingAudioService = true;
            Intent intent = new Intent("com.VelviFen.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.VelviFen.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when not already registered, on the local manager with
        // the default category.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.VelviFen.broadcast.STATE_CHANGED");
            filter.addAction("com.VelviFen.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.VelviFen.broadcast.POSITION_CHANGED");
            filter.addAction("com.VelviFen.broadcast.TRACK_CHANGED");
            filter.addAction("com.VelviFen.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.VelviFen.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.VelviFen.SetRingtoneService.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    "com.VelviFen.Audio273114.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.VelviFen.Audio273114.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.VelviFen.Audio273114.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.VelviFen.Audio273114.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.VelviFen.Audio273114.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // May draw before the bind completes; onServiceConnected redraws once the service is
        // known.
        updatePlaybackUi();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Expandable playlists are saved on stop unless the manager is already saving or
        // expanding.
        if (playlistIsExpandable)
        {
            if (!Audio273114_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylistFile();
            }
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds whenever a bind was requested, connected or not. Both binding flags are reset
        // here.
        if (audioServiceBound || bindingAudioService)
        {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            bindingAudioService = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so they are looked up again on the next start.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
        resetTimeBlink();
    }

    /**
     * -1 as background means no swatch color; the control tints are recomputed in both cases.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int overrideColor)
    {
        if (backgroundColor != -1)
        {
            toolbarSwatchColor = backgroundColor;

            LinearLayout controlsContainer = (LinearLayout)this.findViewById(R.id.music_controls);
            if (controlsContainer != null)
            {
                controlsContainer.setBackgroundColor(toolbarSwatchColor);
            }
        }

        applyThemeColors(overrideColor);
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

    // Brings the cached download states in line with the files on disk and the current playback.
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before execute; doInBackground reads the activity's playlist and both
         * services through it.
         */
        Audio273114 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null)
            {
                // Two global switches: whether caching to storage is enabled and whether downloads
                // may run now.
                boolean storageAvailable = NetworkSettings.isCachingEnabled();
                boolean networkAvailable = NetworkSettings.isDownloadAllowed();
                if (activity.audioService != null)
                {
                    boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another playlist, the current item is the empty item,
                    // and every current-item check below also requires isSamePlaylist.
                    AudioItem currentItem = isSamePlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isCurrent = item.matches(currentItem);
                            if (activity.audioCacheService.containsItem(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A completed entry whose file is gone, or with caching disabled,
                                // is marked incomplete.
                                if (cacheItem.completed)
                                {
                                    if (!(storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)))
                                    {
                                        activity.audioCacheService.setItemCompleted(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A DOWNLOADED entry not yet marked complete becomes complete
                                    // if its file exists, or goes back to NONE.
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setItemCompleted(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;
                                // Queued entries start downloading when downloads are allowed and
                                // the track is downloadable and not live.
                                if (networkAvailable && status == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                }
                                else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!isSamePlaylist || !isCurrent))
                                {
                                    // PLAYING or STREAMING entries that are not the service's
                                    // current track on this playlist are set to STOPPED.
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The service's current track gets STREAMING, PLAYING or PAUSED from
                            // the service's state; a stopped service skips it with continue, so
                            // changed is not set for it.
                            if (isSamePlaylist && isCurrent)
                            {
                                AudioCacheService service;
                                CacheItem.CacheState newStatus;
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        service = activity.audioCacheService;
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        service = activity.audioCacheService;
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else
                                {
                                    if (!activity.audioService.isPaused())
                                    {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the completed and downloaded reconciliation runs;
                    // entries that are already consistent are skipped with continue before changed
                    // is set.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            if (activity.audioCacheService.containsItem(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.completed)
                                {
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName))
                                    {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemCompleted(uri, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setItemCompleted(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // The boxed Boolean tells onPostExecute whether any entry was updated.
            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;
            // Rows are redrawn on the main thread only when something changed and the task was not
            // cancelled.
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
