package com.VelviFen;

import android.content.Intent;
import android.os.IBinder;

public class AudioService extends android.app.Service {
    /** Case-exact names: callers do valueOf(extra STATE) and store name() in prefs. */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    public int retryCount;                                   // reset to 0 by callers; counts consecutive errors (playback.md §3.6)

    public static void onPlaylistLoaded(Playlist playlist) {}
    public static void onPlaylistExpanded(Playlist playlist) {}

    public Playlist getPlaylist() { return null; }
    public void setPlaylist(Playlist playlist) {}
    public AudioItem getCurrentItem() { return null; }
    public boolean isPlaying() { return false; }
    public boolean isPaused() { return false; }
    public boolean isStopped() { return false; }
    public boolean isPrepared() { return false; }
    public boolean isStreaming() { return false; }
    public PlaybackState getPlaybackState() { return null; }
    public int getDuration() { return 0; }
    public int getPosition() { return 0; }
    public void seekTo(int positionMs) {}
    public String getNowPlayingText() { return null; }
    public String getPlayAction() { return null; }
    public String getPauseAction() { return null; }
    public String getStopAction() { return null; }
    public String getPreviousAction() { return null; }
    public String getNextAction() { return null; }
    public Playlist.RepeatMode getRepeatMode() { return null; }
    public void setRepeatMode(Playlist.RepeatMode mode) {}
    public Playlist.ShuffleMode getShuffleMode() { return null; }
    public void setAutoPlay(boolean autoPlay) {}

    // supertype obligations
    public IBinder onBind(Intent intent) { return null; }
}
