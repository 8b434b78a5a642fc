/*
 * Plays the tracks of a Playlist one at a time through a single MediaPlayer, driven by intents to
 * onStartCommand and by the player's callbacks. start builds a fresh player for an index and
 * prepares it asynchronously; onPrepared starts it, completion moves on by the repeat mode, and
 * errors skip ahead until the retries reach the playlist size. Every state change goes through
 * setState, which mirrors the state into the playlist, moves the service in or out of the
 * foreground and broadcasts STATE_CHANGED. A PLAY naming a playlist the service does not hold is
 * parked in the pending fields, asks the caller to load it, and completes when a manager hands the
 * loaded list to onPlaylistLoaded or onPlaylistExpanded, which the handler posts onto the main
 * looper.
 */
package com.VelviFen;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;

/**
 * Plays the Playlist a screen hands over with one MediaPlayer. The screens start it with intents
 * and bind it for its getters; it keeps playing after they unbind, in the foreground while a track
 * is preparing, playing or paused. Every change is broadcast on LocalBroadcastManager.
 */
public class AudioService extends android.app.Service {
    /** Case-exact names: callers do valueOf(extra STATE) and store name() in prefs. */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /**
     * Callers get these through getPlayAction and its siblings and send them back as the intent
     * action.
     */
    private static final String ACTION_PLAY = "com.VelviFen.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.VelviFen.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.VelviFen.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.VelviFen.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.VelviFen.audio.action.NEXT";

    private static final String EXTRA_TRACK_INDEX = "com.VelviFen.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.VelviFen.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.VelviFen.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.VelviFen.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.VelviFen.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = "com.VelviFen.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "com.VelviFen.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.VelviFen.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.VelviFen.extra.ERROR_MESSAGE";

    private static final String BROADCAST_STATE_CHANGED = "com.VelviFen.broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.VelviFen.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.VelviFen.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.VelviFen.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.VelviFen.broadcast.ERROR";

    /**
     * The channel is created in onCreate on Android O and later; the notification uses it on every
     * setState.
     */
    private static final String CHANNEL_ID = "audio_player";
    /**
     * One notification id, so each setState replaces the notification rather than adding another.
     */
    private static final int NOTIFICATION_ID = 1;
    // AudioCacheService's shared map: a downloaded copy is played instead of the network one
    private static final String CACHE_FILE = "audio_cache.dat";

    // the live instance, for the managers' hooks, which run on their worker threads
    private static volatile AudioService instance;

    /**
     * Counts failures in a row; onPrepared and a started pending playlist reset it. With three
     * items, the failures raise it to 1, 2 and 3, and the third stops playback because 3 is not
     * below the size.
     */
    public int retryCount;

    private Handler handler;
    private LocalBroadcastManager broadcastManager;
    private final PlayerListener playerListener = new PlayerListener();
    private MediaPlayer player;
    /**
     * True only between onPrepared and the next releasePlayer; start, pause, position and duration
     * calls on the player are guarded by it.
     */
    private boolean prepared;
    /**
     * True only when the source is the item's own http or https uri, not an asset or a cached
     * file.
     */
    private boolean streaming;
    private PlaybackState playbackState = PlaybackState.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    /**
     * Echoed in every STATE_CHANGED; a PLAY intent or a bind without the extra keeps the current
     * value.
     */
    private int playerType;
    /**
     * Fallback used only while there is no playlist or the playlist has no repeat mode of its own.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

    // A PLAY for a playlist the service does not hold waits here until its manager reloads it.
    private boolean autoPlay;
    /**
     * Id, index and failure receiver of the one parked PLAY; a newer request replaces them.
     */
    private String pendingPlaylistId;
    private int pendingIndex;
    private BroadcastReceiver pendingReceiver;

    public static void onPlaylistLoaded(Playlist playlist) {
        takePlaylist(playlist);
    }

    public static void onPlaylistExpanded(Playlist playlist) {
        takePlaylist(playlist);
    }

    /**
     * Dropped when no instance is live or the list is null; posting to the main looper keeps the
     * hand-over on the thread that runs every other state change.
     */
    private static void takePlaylist(final Playlist playlist) {
        final AudioService service = instance;
        if (service != null && playlist != null) {
            service.handler.post(() -> service.playPending(playlist));
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * Preparing counts as playing, so a pause during preparation is accepted.
     */
    public boolean isPlaying() {
        return playbackState == PlaybackState.Preparing || playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    public boolean isPrepared() {
        return player != null && prepared;
    }

    public boolean isStreaming() {
        return streaming;
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    /**
     * -1 before the player is prepared and for live streams, otherwise the player's duration in
     * ms.
     */
    public int getDuration() {
        if (!isPrepared() || isLive()) {
            return -1;
        }
        return player.getDuration();
    }

    public int getPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /**
     * Ignored before preparation and for live streams; the reached position is broadcast by
     * onSeekComplete.
     */
    public void seekTo(int positionMs) {
        if (isPrepared() && !isLive()) {
            player.seekTo(positionMs);
        }
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    /**
     * The playlist's own mode wins when set; otherwise the last mode set here applies.
     */
    public Playlist.RepeatMode getRepeatMode() {
        if (playlist != null && playlist.repeatMode != null) {
            return playlist.repeatMode;
        }
        return repeatMode;
    }

    /**
     * Kept in the field too, so it still applies after a playlist without its own mode is set.
     */
    public void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        if (playlist != null && playlist.shuffleMode != null) {
            return playlist.shuffleMode;
        }
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Clearing drops the pending id and unregisters the failure receiver; setting true registers
     * nothing by itself.
     */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
        if (!autoPlay) {
            pendingPlaylistId = null;
            if (pendingReceiver != null) {
                broadcastManager.unregisterReceiver(pendingReceiver);
                pendingReceiver = null;
            }
        }
    }

    /**
     * Each bind may change playerType; the binder hands the caller this instance for the getters.
     */
    @Override
    public IBinder onBind(Intent intent) {
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        instance = this;
    }

    /**
     * Runs on the main thread, as do the player callbacks and the posted playlist hooks, so the
     * fields need no locking among them.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // No id, or the held list's id, plays at once; another id, for example "b" while "a"
            // is held, waits for that list to load.
            if (playlistId == null || (playlist != null && playlistId.equals(playlist.id))) {
                play(index);
            } else {
                requestPlaylist(intent, playlistId, index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.size() > 0) {
                // Aligning first makes previous and next step from the item actually playing.
                alignIndex();
                playlist.previous();
                changeTrack();
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.size() > 0) {
                alignIndex();
                playlist.next(Playlist.AdvanceReason.MANUAL);
                changeTrack();
            }
        }
        // Not restarted by the system after its process is killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Unregisters the pending receiver before the service goes away.
        setAutoPlay(false);
        releasePlayer();
        instance = null;
        super.onDestroy();
    }

    /** Plays item index of the playlist; the item already in hand resumes or keeps playing. */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        // An invalid index, such as the default -1, falls back to the playlist's current index,
        // else to 0.
        if (!playlist.isValidIndex(index)) {
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        AudioItem item = playlist.getItem(index);
        // The same item while not stopped is not restarted: paused and prepared resumes, paused
        // and unprepared goes back to Preparing so onPrepared starts it, and Playing or Preparing
        // stays as it is.
        if (playbackState != PlaybackState.Stopped && AudioItem.areSame(item, currentItem)) {
            playlist.setCurrentIndex(index);
            if (playbackState == PlaybackState.Paused) {
                if (prepared) {
                    player.start();
                    setState(PlaybackState.Playing);
                } else {
                    setState(PlaybackState.Preparing);
                }
            }
            return;
        }
        start(index);
    }

    private void start(int index) {
        // Releasing first makes callbacks from the old player fail the mp == player checks.
        releasePlayer();
        AudioItem item = playlist.getItem(index);
        playlist.setCurrentIndex(index);
        // TRACK_CHANGED goes out only for a different item; replaying the same track under
        // ONE_TRACK sends none.
        boolean changed = !AudioItem.areSame(item, currentItem);
        currentItem = item;
        // The uri stands in when the title is null or empty.
        nowPlayingText = item.title != null && item.title.length() > 0 ? item.title : item.uri;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(playerListener);
        player.setOnCompletionListener(playerListener);
        player.setOnErrorListener(playerListener);
        player.setOnSeekCompleteListener(playerListener);
        // Preparing is set before prepareAsync so onPrepared finds it and the service is already
        // in the foreground.
        setState(PlaybackState.Preparing);
        if (changed) {
            broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        }
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText));
        // A failing data source takes the same failed path as a player error.
        try {
            setDataSource(item);
            player.prepareAsync();
        } catch (Exception e) {
            failed();
        }
    }

    /**
     * Sources are tried in order: an asset, a downloaded copy that still exists, then the uri
     * itself.
     */
    private void setDataSource(AudioItem item) throws Exception {
        streaming = false;
        if (item.isAsset()) {
            // The asset path is prefixed by the playlist folder: folder "intro" and uri "a.mp3"
            // open "intro/a.mp3".
            String folder = playlist.folder;
            AssetFileDescriptor fd = getAssets().openFd(folder != null && folder.length() > 0
                    ? folder + "/" + item.uri : item.uri);
            try {
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            } finally {
                fd.close();
            }
            return;
        }
        AudioCacheMap cache = AudioCacheService.getMap(CACHE_FILE);
        // A cached entry whose file is gone falls through to the uri.
        if (cache != null && cache.isCached(item.uri)) {
            String path = cache.getPath(item.uri);
            if (new File(path).exists()) {
                player.setDataSource(path);
                return;
            }
        }
        // The prefix test here is case-sensitive, unlike the scheme test in AudioItem.
        streaming = item.uri.startsWith("http://") || item.uri.startsWith("https://");
        player.setDataSource(item.uri);
    }

    private void pause() {
        // Pausing while preparing changes only the state; onPrepared then leaves the track
        // unstarted.
        if (isPlaying()) {
            if (prepared) {
                player.pause();
            }
            setState(PlaybackState.Paused);
        }
    }

    /**
     * Playlist and current item stay, so a later PLAY or bind still sees them.
     */
    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        nowPlayingText = "";
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText));
        stopSelf();
    }

    /** After previous/next: the new current item plays unless the service is stopped. */
    private void changeTrack() {
        // While stopped the new item is only selected and announced, not played.
        int index = playlist.getCurrentIndex();
        if (!playlist.isValidIndex(index)) {
            return;
        }
        if (playbackState == PlaybackState.Stopped) {
            currentItem = playlist.getItem(index);
            broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        } else {
            start(index);
        }
    }

    /** Points the playlist's index at the item being played, which may sit elsewhere in a reloaded list. */
    private void alignIndex() {
        // After a reload the playing item may have moved, say from index 2 to 5: index 2 holds
        // another item, so indexOf finds 5; a uri match is the fallback, and with no match the
        // index stays.
        int index = playlist.getCurrentIndex();
        if (currentItem != null && !(playlist.isValidIndex(index) && AudioItem.areSame(playlist.getItem(index), currentItem))) {
            index = playlist.indexOf(currentItem);
            if (index == -1) {
                index = playlist.indexOf(currentItem.uri);
            }
            if (index != -1) {
                playlist.setCurrentIndex(index);
            }
        }
    }

    /** The repeat mode is applied when a track ends; the next track follows the play order. */
    private void completed() {
        // A track that ends without a playlist stops the service.
        if (playlist == null) {
            stop();
            return;
        }
        alignIndex();
        int index = playlist.getCurrentIndex();
        // ONE_TRACK replays the same index; any other mode advances, and -1 from advance stops.
        if (getRepeatMode() != Playlist.RepeatMode.ONE_TRACK) {
            index = advance();
        }
        if (playlist.isValidIndex(index)) {
            start(index);
        } else {
            stop();
        }
    }

    /** A source or player error: Stopped, then ERROR, then the next track while retries are left. */
    private void failed() {
        // Listeners see Stopped, then ERROR, then Preparing if another track is tried.
        releasePlayer();
        setState(PlaybackState.Stopped);
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_get_current_track)));
        retryCount++;
        int index = -1;
        if (playlist != null && retryCount < playlist.size()) {
            alignIndex();
            index = advance();
        }
        if (index != -1) {
            start(index);
        } else {
            // Out of retries or playlist: the state is already Stopped, so the service just stops
            // itself.
            nowPlayingText = "";
            stopSelf();
        }
    }

    /** Moves to the next item in the playlist's play order; -1 past the last one when repeat is off. */
    private int advance() {
        // If next leaves the index where it was and repeat is OFF, that is taken as the end of the
        // list and -1 is returned; under another repeat mode the same index is returned and
        // replayed.
        int index = playlist.getCurrentIndex();
        playlist.next(Playlist.AdvanceReason.MANUAL);
        if (playlist.getCurrentIndex() == index && getRepeatMode() == Playlist.RepeatMode.OFF) {
            return -1;
        }
        return playlist.getCurrentIndex();
    }

    private void requestPlaylist(Intent intent, String playlistId, int index) {
        // Clearing first drops an earlier parked request and its receiver before the new one is
        // armed.
        setAutoPlay(false);
        autoPlay = true;
        pendingPlaylistId = playlistId;
        pendingIndex = index;
        String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        // Only with a prefix is a failure receiver registered; without one the request waits until
        // a matching list arrives or autoplay is cleared.
        if (prefix != null) {
            // the manager could not load the list: the request is dropped
            pendingReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    setAutoPlay(false);
                }
            };
            IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(prefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastManager.registerReceiver(pendingReceiver, filter);
        }
        // Without a load intent the request waits for the manager to load the list on its own.
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        if (loadIntent != null) {
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                setAutoPlay(false);
            }
        }
    }

    private void playPending(Playlist loaded) {
        // Only the parked id with a valid index is taken; other lists loaded meanwhile leave the
        // request parked.
        if (autoPlay && loaded.id != null && loaded.id.equals(pendingPlaylistId) && loaded.isValidIndex(pendingIndex)) {
            int index = pendingIndex;
            // Cleared before play so the request cannot start twice.
            setAutoPlay(false);
            setPlaylist(loaded);
            retryCount = 0;
            play(index);
        }
    }

    /**
     * prepared is reset even when there is no player.
     */
    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    private boolean isLive() {
        return currentItem != null && currentItem.type != null && currentItem.type.isLiveStream();
    }

    /**
     * Stopped leaves the foreground and removes the notification; any other state calls
     * startForeground again, which replaces the notification with the current icon and text.
     */
    private void setState(PlaybackState state) {
        playbackState = state;
        if (playlist != null) {
            playlist.playbackState = state;
        }
        if (state == PlaybackState.Stopped) {
            stopForeground(true);
        } else {
            startForeground(NOTIFICATION_ID, buildNotification());
        }
        // The state travels as its enum name, matching the valueOf that callers use.
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, state.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    private android.app.Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(playbackState == PlaybackState.Paused
                        ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        // Tapping reopens the activity class the playlist names, marked with fromNotification;
        // without that class name the notification has no tap action.
        if (playlist != null && playlist.ownerClassName != null) {
            Intent intent = new Intent().setClassName(this, playlist.ownerClassName)
                    .putExtra("fromNotification", true).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }

    /**
     * Every broadcast carries CATEGORY_DEFAULT, so receivers' filters must include it to match.
     */
    private void broadcast(Intent intent) {
        broadcastManager.sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }

    // Events of a player released before they arrive are dropped.
    private class PlayerListener implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
            MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {
        @Override
        public void onPrepared(MediaPlayer mp) {
            // Events from a released player arrive with mp no longer equal to player and are
            // dropped.
            if (mp != player) {
                return;
            }
            prepared = true;
            // A successful prepare ends any run of failures.
            retryCount = 0;
            // a pause while preparing keeps the track paused
            if (playbackState == PlaybackState.Preparing) {
                mp.start();
                setState(PlaybackState.Playing);
            }
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            if (mp == player) {
                completed();
            }
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            if (mp == player) {
                failed();
            }
            // Returning true marks the error handled, so MediaPlayer does not also call
            // onCompletion.
            return true;
        }

        @Override
        public void onSeekComplete(MediaPlayer mp) {
            if (mp == player) {
                // Reports the position in ms that the seek reached.
                broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, mp.getCurrentPosition()));
            }
        }
    }
}
