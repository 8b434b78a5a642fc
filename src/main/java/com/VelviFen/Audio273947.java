/*
 * Shows one playlist of audio tracks and controls playback through a bound AudioService, sending
 * it start intents for play, pause, stop, previous and next. The playlist is either built straight
 * from resource arrays or, when expandable, loaded, expanded and saved through
 * Audio273947_PlaylistManager, whose broadcasts replace the playlist field and sync it with the
 * service's own playlist. Playback state comes back as local broadcasts that AudioServiceReceiver
 * turns into seek bar, time, title and play/pause updates, but only while the service holds a
 * playlist that isSamePlaylist with this one. Shuffle and repeat modes are stored in shared
 * preferences and pushed to both the local and the service playlist. The service binding and the
 * three receivers are set up in onStart and released in onStop, and context-menu actions cover
 * ringtones, sharing, cache downloads and a track info dialog.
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

import com.VelviFen.Playlist.RepeatMode;
import com.VelviFen.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Playlist screen with transport controls. Playback lives in AudioService, reached through a
 * binding plus start intents. This activity mirrors the service state only while the service holds
 * a playlist that isSamePlaylist with this one.
 */
public class Audio273947 extends AndromoActivity
  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{

  /**
   * Toolbar color from onToolbarSwatchReady, kept only when it is not -1 and then used as the
   * background of the music controls bar.
   */
  private int toolbarColor;
  /**
   * Set true and false by the cacheConnection callbacks.
   */
  private boolean cacheBound;

  /**
   * Filled in onServiceConnected and cleared in onDestroy; it is null until the binding connects,
   * so every use below checks it first.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * Filled by cacheConnection. Several context-menu actions fall back to sending an intent to
   * AudioCacheService when this is still null, so downloads and deletes work with or without the
   * binding.
   */
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager broadcastManager;

  private static boolean firstLaunch = true;
  /**
   * Shared by all instances and queried in isParentReachable with the "material" key.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

  /**
   * Cancelled and dropped in onStop so a background sync cannot outlive the visible screen.
   */
  private CacheSyncTask cacheTask;

  /**
   * -1 means not resolved yet; onCreate resolves it once through AppUtils, and the share actions
   * use it to build the fallback "listening to" text with the app name.
   */
  int appNameResId = -1;

  /**
   * Type and track index of a ringtone request that is waiting on a permission dialog or the
   * system settings screen. Type 1 is ringtone, 2 notification sound and 3 alarm sound, and the
   * type doubles as the permission request code. Both fields go back to -1 once the request ends
   * in any way.
   */
  private int pendingPermissionType = -1;
  private int pendingPermissionTrack = -1;

  /**
   * Refreshed from PodcastPreferences on every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;

  /**
   * Builds "audio_event" from the literal and the suffix.
   */
  private static String eventName() { return "Audio".toLowerCase() + "_event"; }

  /**
   * One Toast reused by showToast, so a new message replaces the text of the one on screen instead
   * of queueing another.
   */
  private Toast toast = null;
  /**
   * Starting tint only; applyThemeColors replaces both colors from the theme or the toolbar swatch
   * before the controls are drawn.
   */
  private int accentColor = -536870913;
  private int iconColor = -536870913;

  /**
   * bindRequested is set as soon as bindService is called and serviceBound only once the
   * connection arrives. onStart binds only when both are false, and onStop unbinds when either is
   * true, so a bind that has not connected yet is still released.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;

  /**
   * Feature switches that decide which context-menu entries are added and whether their handlers
   * act; all start enabled.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareMenuEnabled = true;

  /**
   * Looked up again in updatePlayerUi and cleared in onStop; progressUpdater checks it, so a tick
   * that is still queued after onStop ends without posting another.
   */
  private SeekBar seekBar;
  private boolean textBlinkVisible = false;
  /**
   * Created with the activity on the main thread; background info tasks post their dialog work
   * through it.
   */
  private final Handler handler = new Handler();

  // Toggles the current time text on and off while playback is paused
  private Blinker blinker = new Blinker(new Runnable() {
    @Override public void run() {
      if (currentTimeView != null) {
        // The flag is read before it is flipped, so with the initial false the first tick hides
        // the time text, the second shows it, and so on; stopBlinking forces it visible again.
        if (textBlinkVisible) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        textBlinkVisible = ! textBlinkVisible;
      }
    }
  });

  // Updates the seek bar and current time once a second while playing
  private Runnable progressUpdater = new Runnable() {
    // Posts itself every 1000 ms only while the service reports isPlaying, so the loop ends by
    // itself after a pause or stop and must be restarted, which updatePlayerUi does. A position of
    // -1 means the service has none, and the time text then reads 0:00.
    @Override public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int pos = audioService.getPosition();
          if (pos != -1) {
            seekBar.setProgress(pos);
            setCurrentTime(TimeFormatter.format(pos));
          } else {
            seekBar.setProgress(pos);
            setCurrentTime("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(Audio273947.this.progressUpdater, 1000L);
          }
        }
      }
    }
  };

  /**
   * Gives the localized name of a RingtoneManager sound type for error toasts; any type other than
   * ringtone, notification or alarm throws, so callers pass only those three constants.
   */
  private String getSoundTypeName(int type) {
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE: return getString(R.string.ringtone);
      case RingtoneManager.TYPE_NOTIFICATION: return getString(R.string.notification_sound);
      case RingtoneManager.TYPE_ALARM: return getString(R.string.alarm_sound);
      default: throw new IllegalArgumentException("Invalid type: "+type);
    }
  }

  // Handles the player control buttons.

  @Override
  public void onClick(final View v) {
    // A null view or an id that matches none of the buttons falls through and does nothing.
    if (v != null) {
      final int id = v.getId();
      // The playlist is handed to the service before the play intent, so TRACK_INDEX (the current
      // index, or 0 with no playlist) refers to this list. With no bound service the click is
      // ignored.
      if (id == R.id.play) {
        // start playing
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.retryCount = 0;
          Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          i.putExtra("com.VelviFen.extra.TRACK_INDEX", (playlist != null?playlist.getCurrentIndex():0));
          i.putExtra("com.VelviFen.extra.PLAYER_TYPE", 0);
          startService(i);
          eventName();
          getActivityTitleForAnalytics();
          return;
        }
      } else if (id == R.id.pause) {
        // pause (or resume) playback
        if (audioService != null) {
          Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(i);
          return;
        }
      } else if (id == R.id.stop) {
        // Stop playing
        if (audioService != null) {
          Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(i);
          return;
        }
      } else if (id == R.id.prev) {
        // Go to previous track
        if (isCurrentPlaylistPlaying()) {
          Intent i = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
          this.startService(i);
        } else {
          if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter a = recyclerView.getAdapter();
            if (a != null) a.notifyDataSetChanged();
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
        return;
      } else if (id == R.id.next) {
        // go to next track
        if (isCurrentPlaylistPlaying()) {
          Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          this.startService(i);
        } else {
          if (playlist != null) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter a = recyclerView.getAdapter();
            if (a != null) a.notifyDataSetChanged();
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
        return;
      } else if (id == R.id.indicator_shuffle) {
        // Turn shuffle on or off
        if (this.getShuffleMode() == ShuffleMode.SEQUENTIAL) {
          this.setShuffleMode(
                  ShuffleMode.SHUFFLE,
                  getString(R.string.audio_shuffle_is_on));
        } else {
          this.setShuffleMode(
                  ShuffleMode.SEQUENTIAL,
                  getString(R.string.audio_shuffle_is_off));
        }
        return;
      } else if (id == R.id.indicator_repeat) {
        // Cycle through the repeat modes
        final RepeatMode repeatMode = this.getRepeatMode();
        // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast for the new mode.
        switch (repeatMode) {
          case OFF: this.setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song)); break;
          case ALL_TRACKS: this.setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off)); break;
          case ONE_TRACK: this.setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs)); break;
          default: break;
        }
        return;
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio273947_activity_title);
  }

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

  /**
   * Builds an empty named playlist with the current shuffle and repeat modes and hands it to the
   * playlist manager through its static setCurrentPlaylist before starting the EXPAND action. The
   * manager receives the four resource array ids and the save file name, and
   * PlaylistManagerReceiver adopts the result when PLAYLIST_EXPANDED arrives.
   */
  private void expandPlaylist() {
    Intent i = new Intent(
            "com.VelviFen.Audio273947.PlaylistManager.action.EXPAND",
            null,
            this.getApplicationContext(),
            Audio273947_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.name = "Audio273947/playlist_13";
    expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.ownerClassName = this.getClass().getName();
    Audio273947_PlaylistManager.setCurrentPlaylist(expander.build());
    i.putExtra("com.VelviFen.PlaylistManager.extra.FILES_RES_ID", R.array.Audio273947_track_files);
    i.putExtra("com.VelviFen.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio273947_track_titles);
    i.putExtra("com.VelviFen.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio273947_track_descriptions);
    i.putExtra("com.VelviFen.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio273947_track_types);
    // Same file name used by savePlaylist and startPlaylistLoad, so an expanded list is what the
    // next load reads back.
    i.putExtra("com.VelviFen.PlaylistManager.extra.FILENAME", "Audio273947_playlist.json");
    i.putExtra("com.VelviFen.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    this.startService(i);
    // Starts the refresh progress indicator, or defers it until the options menu exists.
    showRefreshItem();
  }

  /**
   * Creates the adapter on first use and afterwards only swaps the playlist into it, then restores
   * the saved scroll position. Does nothing without a RecyclerView.
   */
  private void refreshPlaylistAdapter() {
    if (recyclerView == null) return;
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio273947));
    } else {
      PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
      if (a != null) a.setPlaylist(this.playlist);
    }

    restoreListScroll();

    // Without a playlist or service, a pending auto-play request stays set and onServiceConnected
    // honours it once the binding arrives.
    if (this.playlist == null || audioService == null) return;

    // The AutoPlayTrack request is consumed once, whether or not it plays. It plays only if the
    // service reports stopped, or is paused on a different playlist, so a track already playing from
    // this list is not restarted.
    if (autoPlayTrack >= 0) {
      Playlist p = audioService.getPlaylist();
      boolean same = this.playlist.isSamePlaylist(p);
      if (audioService.isStopped() || (audioService.isPaused() && !same)) {
        playTrackAt(autoPlayTrack);
      }
      autoPlayTrack = -1;
    } else if (pendingAutoExpand) {
      Playlist p = audioService.getPlaylist();
      boolean same = this.playlist.isSamePlaylist(p);
      if (audioService.isStopped() || (audioService.isPaused() && !same)) {
        playTrackAt(0);
      }
    } else {
      return;
    }

    // Reached only from the two branches above; the plain else returns before it.
    pendingAutoExpand = false;
  }

  /**
   * Private preferences file shared by the shuffle and repeat mode methods, holding the
   * PLAYLIST_MODE and REPEAT_MODE keys.
   */
  private SharedPreferences getPrefs() {
    SharedPreferences prefs = this.getSharedPreferences(
            "com.VelviFen.AudioActivity", Context.MODE_PRIVATE);
    return prefs;
  }

  /**
   * Because loadSavedRepeatMode falls back to OFF whenever preferences exist, the playlist,
   * service and final OFF fallbacks are used only when getPrefs returns null.
   */
  private RepeatMode getRepeatMode() {
    RepeatMode m = loadSavedRepeatMode();
    if (m == null) {
      if (playlist != null) {
        m = playlist.repeatMode;
      } else if (audioService != null) {
        m = audioService.getRepeatMode();
      } else {
        m = RepeatMode.OFF;
      }
    }

    return m;
  }

  /**
   * Same order as getRepeatMode: saved preference first, then the local playlist, then the
   * service, then SEQUENTIAL.
   */
  private ShuffleMode getShuffleMode() {
    ShuffleMode m = loadSavedShuffleMode();
    if (m == null) {
      if (playlist != null) {
        m = playlist.shuffleMode;
      } else if (audioService != null) {
        m = audioService.getShuffleMode();
      } else {
        m = ShuffleMode.SEQUENTIAL;
      }
    }
    return m;
  }

  private RepeatMode loadSavedRepeatMode() {
    RepeatMode m;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      // The stored string must be a RepeatMode constant name; valueOf throws on any other text.
      m = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
    } else {
      m = null;
    }

    return m;
  }

  private ShuffleMode loadSavedShuffleMode() {
    ShuffleMode m;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      // Stored under PLAYLIST_MODE; the value must be a ShuffleMode constant name or valueOf
      // throws.
      m = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
    } else {
      m = null;
    }

    return m;
  }

  /**
   * Applies the mode to the local playlist, shuffling it when turned on, then to the service
   * playlist, then updates the button and persists the choice. The toast appears only for a
   * non-empty message, so the menu path, which passes null, stays silent.
   */
  private void setShuffleMode(final ShuffleMode mode, final String message) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (mode == ShuffleMode.SHUFFLE) playlist.shuffle();
    }
    Playlist servicePlaylist;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    } else {
      servicePlaylist = null;
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
      // When both fields refer to one object, as after onServiceConnected adopts the service list,
      // the local shuffle already reordered it, hasSameOrder is true and it is not shuffled a
      // second time. A separate service list with a different order is shuffled itself.
      if (mode == ShuffleMode.SHUFFLE &&
              (playlist != null ? ! servicePlaylist.hasSameOrder(playlist) : true)) {
        servicePlaylist.shuffle();
      }
    }
    updateShuffleIndicator(mode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        // commit writes synchronously, so the next getShuffleMode already reads the new value.
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) showToast(message);
  }

  /**
   * Pushes the mode to the service first, then the local playlist, the indicator and the
   * preferences, with the same silent behaviour for a null or empty message.
   */
  private void setRepeatMode(final RepeatMode mode, final String message) {
    if (audioService != null) audioService.setRepeatMode(mode);
    if (playlist != null) playlist.repeatMode = mode;
    updateRepeatIndicator(mode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) showToast(message);
  }

  /**
   * Redraws both mode buttons from the resolved modes; called after the service connects and after
   * a playlist is adopted.
   */
  private void updateModeIndicators() {
    updateShuffleIndicator(getShuffleMode());
    updateRepeatIndicator(getRepeatMode());
  }

  /**
   * Uses the activity-private preferences from getPreferences, not the shared file from getPrefs;
   * with nothing saved it scrolls to position 0.
   */
  private void restoreListScroll() {
    SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
    if (prefs == null) return;
    final int i = prefs.getInt("listIndex", 0);
    if (layoutManager != null) layoutManager.scrollToPosition(i);
  }

  /**
   * Saves the first fully visible row, with -1 (no row fully visible, as in an empty list) stored
   * as 0. The playlist's playback state and current index go into the same commit when a playlist
   * exists.
   */
  private void saveListScroll() {
    int firstPositionVisible;
    if (layoutManager == null) return;
    firstPositionVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
    if (firstPositionVisible == -1) firstPositionVisible = 0;
    SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
    if (prefs == null) return;
    SharedPreferences.Editor editor = prefs.edit();
    if (editor != null) {
      editor.putInt("listIndex", firstPositionVisible);
      if (playlist != null) {
        editor.putString("playerState", playlist.playbackState.name());
        editor.putInt("currentTrack", playlist.getCurrentIndex());
      }
      editor.commit();
    }
  }

  /**
   * True when the service holds a playlist that isSamePlaylist with this one, whether it is playing, paused or
   * stopped. Every UI update in this class keys off this.
   */
  private boolean isCurrentPlaylistPlaying() {
    // False without a service or playlist; otherwise the answer comes from isSamePlaylist against
    // the service's current playlist.
    if (audioService == null || playlist == null) return false;
    Playlist p = audioService.getPlaylist();
    return playlist.isSamePlaylist(p);
  }

  /**
   * False without a cache binding or with a null or empty file name; otherwise asks the cache
   * service for the full path and checks that the file exists.
   */
  private boolean cacheFileExists(final String filename) {
    return audioCacheService != null && filename != null && filename.length() > 0 &&
            new File(audioCacheService.getItemPath(filename)).exists();
  }

  /**
   * Background pass that reconciles the cache records of every playlist item with the files on
   * disk and with the service's playback state. doInBackground returns whether any record changed,
   * and onPostExecute redraws the list only in that case.
   */
  final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
    /**
     * Must be assigned before execute; doInBackground reads the playlist and both services through
     * it.
     */
    Audio273947 activity;

    @Override
    protected Boolean doInBackground(Object... params) {
      final Playlist playlist = this.activity.playlist;
      boolean changed = false;
      if (playlist != null && this.activity.audioCacheService != null) {
        final boolean wifi = NetworkSettings.isCachingEnabled();
        // wifi gates the file checks below: off wifi, completed and downloaded entries are handled as
        // if their file were missing. mobile gates resuming queued downloads.
        final boolean mobile = NetworkSettings.isDownloadAllowed();

        // With a bound service the pass also corrects play states; without one only file-based
        // records are checked.
        if (this.activity.audioService != null) {
          final boolean playing = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
          final AudioItem playingItem;
          // When the service is on another list, an empty item is compared instead, which leaves
          // no row treated as the current one.
          if (playing) {
            playingItem = this.activity.audioService.getCurrentItem();
          } else {
            playingItem = AudioItem.empty();
          }

          final int count = this.activity.playlist.size();
          // The loop checks isCancelled each item, so the cancel from onStop ends it part way.
          for (int i = 0; i < count && ! this.isCancelled(); i++) {
            final AudioItem item = this.activity.playlist.getItem(i);
            if (item != null) {
              final String url = item.uri;
              final boolean current = item.matches(playingItem);
              if (this.activity.audioCacheService.containsItem(url)) {
                CacheItem cacheItem = this.activity.audioCacheService.getItem(url);
                // A completed record is reset to not completed when caching is off or its file no
                // longer exists.
                if (cacheItem.completed) {
                  // Completed items must still have their file
                  if (! (wifi && this.activity.cacheFileExists(cacheItem.fileName))) {
                    this.activity.audioCacheService.setItemCompleted(url, false);
                    changed = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  // Downloaded items whose file was deleted lose their state
                  if (wifi && this.activity.cacheFileExists(cacheItem.fileName)) {
                    this.activity.audioCacheService.setItemCompleted(url, true);
                  } else {
                    this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }

                final CacheItem.CacheState state = cacheItem.state;

                // A queued download resumes only when downloads are allowed and the item is
                // downloadable and not a live stream.
                if (mobile && state == CacheItem.CacheState.QUEUED) {
                  // Resume the queued download
                  if (item.isDownloadable() && ! item.type.isLiveStream()) {
                    this.activity.audioCacheService.downloadFile(item.uri);
                  }
                } else if ((state == CacheItem.CacheState.PLAYING ||
                        state == CacheItem.CacheState.STREAMING) && (! playing || ! current)) {
                  // Not currently playing this track -- reset its state
                  this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The service's current track is marked STREAMING or PLAYING while playing and
              // PAUSED while paused; a stopped service leaves its record alone.
              if (playing && current) {
                if (this.activity.audioService.isPlaying()) {
                  final CacheItem.CacheState state;
                  if (this.activity.audioService.isStreaming()) {
                    state = CacheItem.CacheState.STREAMING;
                  } else {
                    state = CacheItem.CacheState.PLAYING;
                  }
                  this.activity.audioCacheService.setItemStatus(url, state);
                  changed = true;
                } else if (this.activity.audioService.isPaused()) {
                  this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        } else {
          // Without a service only the completed and downloaded records are checked against the
          // files, with the same rules as the pass above.
          final int count = this.activity.playlist.size();
          for (int i = 0; i < count && ! this.isCancelled(); i++) {
            final AudioItem item = this.activity.playlist.getItem(i);
            if (item != null) {
              final String url = item.uri;
              if (this.activity.audioCacheService.containsItem(url)) {
                CacheItem cacheItem = this.activity.audioCacheService.getItem(url);
                if (cacheItem.completed) {
                  if (wifi && this.activity.cacheFileExists(cacheItem.fileName)) {
                    // continue skips changed = true, so a completed entry whose file exists does not
                    // cause a redraw.
                    continue;
                  }
                  this.activity.audioCacheService.setItemCompleted(url, false);
                } else {
                  // Records that are neither completed nor downloaded are left as they are.
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (wifi && this.activity.cacheFileExists(cacheItem.fileName)) {
                    this.activity.audioCacheService.setItemCompleted(url, true);
                  } else {
                    this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                  }
                }
                // Reached by every entry that was rewritten above.
                changed = true;
              }
            }
          }
        }
      }

      return changed;
    }

    @Override
    protected void onCancelled() {
    }

    /**
     * A cancelled task or a missing RecyclerView skips the redraw; so does a pass that changed
     * nothing.
     */
    @Override
    protected void onPostExecute(Boolean result) {
      if (! this.isCancelled() && result && this.activity.recyclerView != null) {
        RecyclerView.Adapter a = this.activity.recyclerView.getAdapter();
        if (a != null) a.notifyDataSetChanged();
      }
    }
  }

  /**
   * Running track-info task, cancelled when the progress dialog is cancelled and in onDestroy;
   * showTrackInfo clears it when results arrive.
   */
  InfoTask infoTask;
  /**
   * Uri for which isNewHtml answers false, so a live-stream info request for it shows empty stream
   * info instead of downloading. It is saved and restored with the instance state.
   */
  volatile String lastBadHtml;

  /**
   * A null path never counts as new.
   */
  private boolean isNewHtml(String path) {
    return path != null && ! path.equals(lastBadHtml);
  }

  /**
   * Whether the options menu keeps the refresh item; restored from instance state and set in
   * onCreate for expandable lists.
   */
  private boolean needRefreshAction;
  private boolean playlistExpandable;
  /**
   * Request to play from the first track once playlist and service are both ready; consumed in
   * refreshPlaylistAdapter or onServiceConnected.
   */
  private boolean pendingAutoExpand;

  /**
   * Set while a configuration-change retain is in progress and cleared again in onPause.
   */
  private boolean retaining;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  /**
   * Null until the menu is built with a refresh item. progressRunning records a progress request
   * made while it was null so onCreateOptionsMenu can expand the action view later.
   */
  private MenuItem refreshMenuItem;
  private boolean progressRunning;
  boolean showingTrackInfo;
  /**
   * Can be replaced by the service's own instance in onServiceConnected, after which both sides
   * share one object and one current index.
   */
  private Playlist playlist;
  private AdController adController;

  /**
   * Created with dialog 2 in onCreateDialog and read by onPrepareDialog and onSaveInstanceState.
   */
  private View trackInfoView;
  int trackInfoScrollY;

  /**
   * Filled by fillTrackInfo and saved with the instance state, so dialog 2 can be rebuilt after
   * recreation with the same text.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;

  /**
   * Item whose info is being fetched for dialog 3. Set before showDialog(3), read by
   * onPrepareDialog to start the task, and cleared by showTrackInfo, cancellation and onDestroy.
   */
  AudioItem pendingItem;

  /**
   * Records the request, then either runs it at once when WRITE_EXTERNAL_STORAGE is already
   * granted or asks for the permission with the type as request code, which
   * onRequestPermissionsResult maps back to a sound type. When the system wants a rationale, a
   * confirm dialog comes first and the request is only made on OK.
   */
  private void requestPermissionAndSet(final int type, final int itemIdx) {
    pendingPermissionType = type;
    pendingPermissionTrack = itemIdx;

    if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {

      // Permission is not granted
      // Should we show an explanation?
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
              Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // Show an explanation first; the permission is requested if the user agrees.
        showConfirmDialog(
                getString(R.string.file_save_permission_request),
                new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                      case DialogInterface.BUTTON_POSITIVE:
                        // pendingPermissionType still holds the type here, so the request code
                        // matches the one used in the direct branch.
                        ActivityCompat.requestPermissions(Audio273947.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                pendingPermissionType);
                        break;
                      // Cancel, and any button other than OK, drop the pending request.
                      case DialogInterface.BUTTON_NEGATIVE: // fall-through
                      default:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                    }
                  }
                },
                new DialogInterface.OnCancelListener() {
                  @Override public void onCancel(DialogInterface dialog) {
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                  }
                });
      } else {
        // No explanation needed, we can request the permission.
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                type);
      }
    } else {
      // Types 1 to 3 map to ringtone, notification and alarm; any other value does nothing, and
      // the pending request is cleared either way.
      switch (type) {
        case 1: setRingtoneFromTrack(itemIdx, RingtoneManager.TYPE_RINGTONE); break;
        case 2: setRingtoneFromTrack(itemIdx, RingtoneManager.TYPE_NOTIFICATION); break;
        case 3: setRingtoneFromTrack(itemIdx, RingtoneManager.TYPE_ALARM); break;
        default: break;
      }
      pendingPermissionType = -1;
      pendingPermissionTrack = -1;
    }
  }

  /**
   * Only MEDIA_MOUNTED counts; any other storage state, including a read-only mount, is treated as
   * not mounted.
   */
  private static boolean isExternalStorageMounted() {
    final String state = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(state)) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Below API 23 there is no runtime check and writing settings is assumed allowed.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
    return Settings.System.canWrite(this);
  }

  /**
   * Records the request and asks for confirmation; OK opens the system screen for managing
   * write-settings access for this package, with request code 50 so onActivityResult can resume
   * the request.
   */
  private void requestWriteSettings(final int type, final int itemIdx) {
    pendingPermissionType = type;
    pendingPermissionTrack = itemIdx;

    showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.VelviFen"));
                    startActivityForResult(intent, 50);
                    break;
                  case DialogInterface.BUTTON_NEGATIVE: // fall-through
                  default:
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                    break;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
              }
            });
  }

  /**
   * One listener serves both buttons and tells them apart by the which argument; back or outside
   * touch goes to the cancel listener.
   */
  private void showConfirmDialog(final String message,
                                 final DialogInterface.OnClickListener listener,
                                 final DialogInterface.OnCancelListener cancelListener) {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Example: onCreate finds the manager expanding before the menu exists, so this only sets
   * progressRunning; onCreateOptionsMenu then calls it again, the item now exists, the action view
   * expands and the flag is cleared.
   */
  private void showRefreshItem() {
    MenuItem item = this.refreshMenuItem;
    if (item != null) {
      MenuItemCompat.expandActionView(item);
      progressRunning = false;
    } else {
      progressRunning = true;
    }
  }

  /**
   * Collapses the progress view if the menu exists and always clears the deferred flag so a later
   * menu build does not restart it.
   */
  private void hideRefreshItem() {
    if (this.refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(this.refreshMenuItem);
    }
    this.progressRunning = false;
  }

  /**
   * Request 50 returns from the write-settings screen. If access is now granted and both pending
   * values are set, the request continues into the storage permission step; otherwise it is
   * dropped.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    switch (requestCode) {
      case 50:
        if (canWriteSettings()) {
          if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
            requestPermissionAndSet(pendingPermissionType, pendingPermissionTrack);
          }
        } else {
          pendingPermissionType = -1;
          pendingPermissionTrack = -1;
        }
        break;
      default: break;
    }

    super.onActivityResult(requestCode, resultCode, intent);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  // The ServiceConnection lets us "talk" to the service

  private ServiceConnection serviceConnection = new ServiceConnection() {
    // Stores the service, then refreshes the UI, resumes the pause blink, reconciles playlists and
    // honours pending auto-play. The checks below allow serviceReference.get() to yield null.
    @Override
    public void onServiceConnected(ComponentName className, IBinder iBinder) {
      ServiceBinder binder = (ServiceBinder) iBinder;
      audioService = (AudioService) binder.serviceReference.get();
      serviceBound = true;
      // Runs before the playlists are reconciled, so it reflects whether the service already held
      // this list.
      updatePlayerUi();
      if (audioService != null && Audio273947.this.isCurrentPlaylistPlaying() &&
              audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
        startBlinking();
      }
      if (playlist != null && audioService != null) {
        Playlist current = audioService.getPlaylist();
        // A service with no playlist, or an empty one, is given this list without auto-play.
        if (current == null || current.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.retryCount = 0;
          audioService.setAutoPlay(false);
        } else {
          // A matching service list replaces the local one so both share its current index and
          // state; the adapter is pointed at it too.
          if (playlist.isSamePlaylist(current)) {
            // Use the playlist from the service, it may have a current index
            playlist = current;
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(current);
          }
        }
        // Unlike refreshPlaylistAdapter, this path plays the requested track without checking the
        // service's state, then clears both auto-play requests.
        if (autoPlayTrack >= 0) {
          playTrackAt(autoPlayTrack);
          autoPlayTrack = -1;
          pendingAutoExpand = false;
        } else if (pendingAutoExpand) {
          playTrackAt(0);
          pendingAutoExpand = false;
        }
      }
      updateModeIndicators();
    }

    // Only clears the flag; audioService keeps its reference until onDestroy.
    @Override
    public void onServiceDisconnected(ComponentName componentName) {
      serviceBound = false;
    }
  };

  /**
   * Track index from the AutoPlayTrack extra, read only on a fresh create; -1 means none.
   */
  private int autoPlayTrack = -1;

  /**
   * Display rotation read once in onCreate.
   */
  private int displayRotation = -1;

  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder iBinder) {
      // Once connected, the cache service is given audio_cache.dat first and then
      // Audio273947_cache.dat is queued, in that order.
      ServiceBinder binder = (ServiceBinder) iBinder;
      audioCacheService = (AudioCacheService) binder.serviceReference.get();
      cacheBound = true;
      audioCacheService.switchCacheFile("audio_cache.dat");
      audioCacheService.queueMergeAndDelete("Audio273947_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
      // Also drops the ad controller reference.
      cacheBound = false;
      adController = null;
    }
  };

  /**
   * Views found lazily by the setters below. trackTitleView is cleared in playTrackAt and onStop
   * so the next setTrackTitle looks it up again.
   */
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Last title passed to setTrackTitle, whether or not the view existed; saved with the instance
   * state and compared against the no_track string to decide when a title may be replaced.
   */
  private String statusText;
  private TextView currentTimeView;
  private TextView totalTimeView;

  /**
   * Looks the seek bar up each time. When the service is missing or holds another list, every
   * control is reset to its idle look and the list redraws. Otherwise the bar is enabled and, once
   * the service is prepared, gets the duration as its maximum, the position, both time texts and,
   * while playing, the progress loop.
   */
  private void updatePlayerUi() {
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService == null || ! isCurrentPlaylistPlaying()) {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopBlinking();
        RecyclerView.Adapter a = recyclerView.getAdapter();
        if (a != null) a.notifyDataSetChanged();
        return;
      }
      seekBar.setEnabled(true);
      if (audioService.isPrepared()) {
        seekBar.setMax(audioService.getDuration());
        // The service title is taken only when no title is shown yet or the shown one is the
        // no_track text, so a title set by a broadcast is kept.
        if (trackTitleView == null || statusText == null ||
                statusText.equals(getString(R.string.no_track))) {
          setTrackTitle(audioService.getNowPlayingText());
        }

        int pos = audioService.getPosition();
        if (pos != -1) {
          seekBar.setProgress(pos);
          setCurrentTime(TimeFormatter.format(pos));
        } else {
          seekBar.setProgress(0);
          setCurrentTime("0:00");
        }

        final int dur = audioService.getDuration();
        String ts;
        // A duration of -1 is shown as 0:00.
        if (dur != -1) {
          ts=TimeFormatter.format(dur);
        } else {
          ts="0:00";
        }
        setTotalTime(ts);

        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000);
        }
      } else {
        seekBar.setProgress(0);
      }

      // Installed on each call, replacing the previous listener on the same bar.
      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
          // Only user drags seek, and only when the service holds this list; otherwise just the
          // time text follows the thumb.
          if (fromUser && audioService != null) {
            if (isCurrentPlaylistPlaying()) audioService.seekTo(progress);
            setCurrentTime(TimeFormatter.format(progress));
          }
        }
      });

      // Play/pause visibility follows the service's playing state once the bar is set up.
      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  /**
   * Each setter caches its view lookup and ignores layouts that lack the view.
   */
  private void setCurrentTime(final String time) {
    if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
    if (currentTimeView != null) currentTimeView.setText(time);
  }

  private void setTotalTime(final String time) {
    if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
    if (totalTimeView != null) totalTimeView.setText(time);
  }

  /**
   * statusText is recorded before the view lookup so it stays current even when the title view is
   * missing.
   */
  private void setTrackTitle(final String title) {
    statusText = title;
    if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
    if (trackTitleView != null) trackTitleView.setText(title);
  }

  /**
   * Pause is shown only while the service plays this list; in every case exactly one of the two
   * buttons is visible when both exist.
   */
  private void updatePlayPauseButtons(final boolean playing) {
    final boolean showPause = playing && isCurrentPlaylistPlaying();
    if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null) {
      if (showPause) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null) {
      if (showPause) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * SHUFFLE keeps the current drawable and tints it with the accent color; SEQUENTIAL restores the
   * plain shuffle icon in the icon color.
   */
  private void updateShuffleIndicator(final ShuffleMode mode) {
    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      int color;
      switch (mode) {
        case SEQUENTIAL:
          shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = iconColor;
          break;
        case SHUFFLE:
          color = accentColor;
          break;
        default:
          shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * ONE_TRACK switches to the repeat-one icon; OFF and ALL_TRACKS use the plain repeat icon, OFF
   * in the icon color and the other two in the accent color.
   */
  private void updateRepeatIndicator(final RepeatMode mode) {
    ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      int color;
      switch (mode) {
        case OFF:
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          color = iconColor;
          break;
        case ONE_TRACK:
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          color = accentColor;
          break;
        case ALL_TRACKS:
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          // The setColorFilter at the end of the method replaces this one, so ALL_TRACKS ends up
          // with the accent tint in SRC_IN mode.
          repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          color = accentColor;
          break;
        default:
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Hands the current playlist to the manager through its static setter, then starts SAVE with the
   * same file name used for load and expand.
   */
  private void savePlaylist() {
    Intent i = new Intent(
            "com.VelviFen.Audio273947.PlaylistManager.action.SAVE",
            null,
            Audio273947.this,
            Audio273947_PlaylistManager.class);
    i.putExtra("com.VelviFen.PlaylistManager.extra.FILENAME", "Audio273947_playlist.json");
    Audio273947_PlaylistManager.setCurrentPlaylist(playlist);
    this.startService(i);
  }

  /**
   * The blinker toggles the current time text; stopping requires the text view so it can be forced
   * visible again.
   */
  private void startBlinking() {
    if (blinker != null) blinker.start();
  }

  private void stopBlinking() {
    if (blinker != null && currentTimeView != null) {
      blinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Looks the seek bar up when needed, since onStop clears the cached one.
   */
  private void resetProgress() {
    if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) seekBar.setProgress(0);
    setCurrentTime("0:00");
  }

  /**
   * Sets the local current index first, then plays only when the adapter has an item at that index
   * and a service exists. When the binding has not connected yet, the play intent also binds the
   * service and the UI refresh waits for onServiceConnected.
   */
  private void playTrackAt(final int index) {
    if (playlist != null) playlist.setCurrentIndex(index);
    PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
    if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.retryCount = 0;
      audioService.setAutoPlay(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.VelviFen.extra.TRACK_INDEX", index);
      startService(intent);
      trackTitleView = null;
      if (! serviceBound) {
        bindRequested = true;
        bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        return;
      }
      updatePlayerUi();
    }
  }

  // Copies the service's playback position into a newly loaded playlist
  private void syncWithServicePlaylist(final Playlist newPlaylist) {
    // Prepares a freshly loaded playlist before it replaces the local one: copies the service's
    // current track and playback state into it and then makes it the service's playlist. A service
    // with no playlist just receives the new one.
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepare();
        // The position is carried over only when the service list does not match the current one
        // but isSamePlaylist with the new one. A service on an unrelated playlist returns early and keeps its
        // own list.
        if (! servicePlaylist.matches(playlist)) {
          if (! servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          int i = servicePlaylist.getCurrentIndex();
          if (i == -1 || ! AudioItem.areSame(servicePlaylist.getItem(i), audioService.getCurrentItem())) {
            final AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              i = newPlaylist.indexOf(currentItem);
              if (i == -1) {
                i = newPlaylist.indexOf(currentItem.uri);
              }
            } else {
              i = -1;
            }
          }
          // A miss leaves the new list's index unchanged.
          if (newPlaylist.isValidIndex(i)) {
            newPlaylist.setCurrentIndex(i);
          }
        }
        // Reached when the service list matched the old one or the position was carried over; the
        // service's playback state is copied in both cases.
        newPlaylist.playbackState = audioService.getPlaybackState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.retryCount = 0;
    }
  }

  @Override
  public final void onItemClick(final int position) {
    // Negative positions, such as a row no longer bound to an item, are ignored.
    if (position < 0) return;
    playTrackAt(position);
    eventName();
    getActivityTitleForAnalytics();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Local broadcasts from the services and the playlist manager go through this manager;
    // receivers are registered in onStart.
    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio273947_activity_title);

    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      // -1 leaves the inflated root with its own id from the layout; onToolbarSwatchReady later
      // looks up R.id.music_controls as a LinearLayout.
      stub.setInflatedId(-1);
      View v = stub.inflate();
      if (v == null) stub.setVisibility(View.GONE);
    }

    // Each control gets this activity as click listener only when the layout has it.
    if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
    if (playButton != null) playButton.setOnClickListener(this);

    if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
    if (pauseButton != null) pauseButton.setOnClickListener(this);

    ImageButton prev = (ImageButton) findViewById(R.id.prev);
    if (prev != null) prev.setOnClickListener(this);

    ImageButton next = (ImageButton) findViewById(R.id.next);
    if (next != null) next.setOnClickListener(this);

    ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffle != null) shuffle.setOnClickListener(this);

    ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeat != null) repeat.setOnClickListener(this);

    // Used without a null check here and in later methods, so the layout must contain it.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (appNameResId == -1) {
      appNameResId = AppUtils.getAppNameResId(this);
    }

    // Restores the track info texts, dialog state, title and refresh-menu flags after recreation.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) this.setTrackTitle(statusText);
      progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    final Intent intent = getIntent();
    if (intent != null) {
      // Read only on a fresh create, so a recreated activity does not start the track again.
      autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
      intent.getBooleanExtra("fromNotification", false);
    }

    pendingAutoExpand = false;
    // When the manager is already loading or expanding, no new load starts; on a fresh create the
    // expandable flag is still computed, and an expand in progress shows the refresh indicator.
    if (Audio273947_PlaylistManager.isLoadingOrExpanding(this)) {
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio273947_track_types, R.array.Audio273947_track_files);
        needRefreshAction = playlistExpandable;
      }
      if (Audio273947_PlaylistManager.isExpanding(this)) this.showRefreshItem();
    } else {
      playlistExpandable = Playlist.isExpandable(this,
              R.array.Audio273947_track_types, R.array.Audio273947_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // The load accepts a saved file up to 86400000 ms (24 hours) old; when the track info
        // dialog is showing or its fetch is pending, max age 0 is passed instead.
        this.startPlaylistLoad((! this.showingTrackInfo && pendingItem == null) ?
                86400000L : 0L);
      } else {
        // A non-expandable list is built straight from the four resource arrays with the saved
        // modes and shown at once.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio273947/playlist_13";
        Playlist.PlaylistExpander resources = expander.addTracks(
                this,
                R.array.Audio273947_track_files,
                R.array.Audio273947_track_titles,
                R.array.Audio273947_track_descriptions,
                R.array.Audio273947_track_types);
        resources.expandMode = Playlist.ExpandMode.AUTOMATIC;
        resources.shuffleMode = getShuffleMode();
        resources.repeatMode = getRepeatMode();
        resources.ownerClassName = getClass().getName();
        Audio273947.this.playlist = resources.build();

        this.refreshPlaylistAdapter();
      }
    }

    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

    final Display d = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (d != null) displayRotation = d.getRotation();

    // -1 resolves the colors from the theme; onToolbarSwatchReady applies them again with the
    // swatch accent.
    applyThemeColors(-1);
  }

  /**
   * A color other than -1 becomes the accent; -1 takes the primary color of the toolbar theme when
   * one is set. The icon color starts as the accent and becomes the theme's secondary color when a
   * toolbar theme exists. Transport buttons and time texts get the accent; the shuffle and repeat
   * buttons get the icon color.
   */
  private void applyThemeColors(int color) {
    if (color != -1) {
      accentColor = color;
    } else {
      int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (theme != 0) {
        accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
      }
    }
    iconColor = accentColor;
    int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (theme != 0) {
      iconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), accentColor);
    }
    ImageView img = (ImageView) findViewById(R.id.play);
    if (img != null) img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    img = (ImageView) findViewById(R.id.pause);
    if (img != null) img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    TextView tv = (TextView) findViewById(R.id.track_title);
    if (tv != null) tv.setTextColor(accentColor);
    tv = (TextView) findViewById(R.id.time_current);
    if (tv != null) tv.setTextColor(accentColor);
    img = (ImageView) findViewById(R.id.prev);
    if (img != null) img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    img = (ImageView) findViewById(R.id.next);
    if (img != null) img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    img = (ImageView) findViewById(R.id.indicator_shuffle);
    if (img != null) img.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    img = (ImageView) findViewById(R.id.indicator_repeat);
    if (img != null) img.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    tv = (TextView) findViewById(R.id.time_total);
    if (tv != null) tv.setTextColor(accentColor);
  }

  /**
   * Dialog 2 shows track info and clears showingTrackInfo when closed. Dialog 3 is an
   * indeterminate progress dialog whose cancel stops the info task and removes the dialog, so the
   * next showDialog(3) builds it again and onPrepareDialog starts a new fetch.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch(id) {
      case 2:
        LayoutInflater inflater = LayoutInflater.from(this);
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(this).
          setCancelable(true).
          setView(trackInfoView).
          setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialogInterface, int i) {
              showingTrackInfo = false;
            }
          }).
          setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override public void onCancel(DialogInterface dialog) {
              showingTrackInfo = false;
            }
          }).
          create();
        break;
      case 3:
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override public void onCancel(DialogInterface dialog) {
            if (infoTask != null) {
              infoTask.cancel(true);
              infoTask = null;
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
    MenuInflater inflater = this.getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    // With sharing in the menu the share item is always shown as an action; otherwise it is
    // removed.
    if (shareMenuEnabled) {
      MenuItem m = menu.findItem(R.id.share);
      if (m != null) {
        m.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        m.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        m.setIcon(R.drawable.ic_share_black_24dp);
      }
    } else {
      menu.removeItem(R.id.share);
    }
    // The refresh item is kept only for expandable lists, and a progress request deferred by
    // showRefreshItem is applied now.
    if (needRefreshAction) {
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      if (this.progressRunning) showRefreshItem();
    } else {
      this.refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
  }

  /**
   * Cancels a running info fetch so its result is not delivered to a destroyed screen.
   */
  @Override
  public void onDestroy() {
    if (this.infoTask != null) {
      infoTask.cancel(true);
      this.infoTask = null;
    }
    this.pendingItem = null;
    audioService = null;
    super.onDestroy();
  }

  /**
   * Items that were handled return true; the shuffle items, and the repeat items when there is no
   * playlist, fall through to super after any change.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean b;
    int itemId = item.getItemId();
    if (itemId == R.id.goto_current_track) {
      b = true;
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
    } else if (itemId == R.id.refresh) {
      b = true;
      saveListScroll();
      this.expandPlaylist();
      eventName();
      getActivityTitleForAnalytics();
    } else if (itemId == R.id.shuffle_mode_off) {
      b = false;
      setShuffleMode(ShuffleMode.SEQUENTIAL, null);
    } else if (itemId == R.id.shuffle_mode_on) {
      b = false;
      setShuffleMode(ShuffleMode.SHUFFLE, null);
    } else if (itemId == R.id.repeat_mode_off) {
      b = false;
      if (playlist != null) {
        setRepeatMode(RepeatMode.OFF, null);
        b = true;
      }
    } else if (itemId == R.id.repeat_mode_single) {
      b = false;
      if (playlist != null) {
        setRepeatMode(RepeatMode.ONE_TRACK, null);
        b = true;
      }
    } else if (itemId == R.id.repeat_mode_all) {
      b = false;
      if (playlist != null) {
        setRepeatMode(RepeatMode.ALL_TRACKS, null);
        b = true;
      }
    } else if (itemId == R.id.share) {
      b = true;
      String trackInfo = "";
      // Uses the service's track whenever it is prepared, even when it is playing another list.
      if (audioService != null && audioService.isPrepared()) {
        String title = audioService.getNowPlayingText();
        if (title != null && title.length() > 0 && ! title.equals(getString(R.string.no_track))) {
          trackInfo = getString(R.string.listening_to, title);
        }
        AudioItem currentItem = audioService.getCurrentItem();
        if (currentItem != null && currentItem.hasShareableUri()) {
          if (trackInfo.length() > 0) trackInfo += " ";
          trackInfo += currentItem.uri;
        }
      } else if (playlist != null && playlist.getCurrentIndex() != -1) {
        trackInfo = describeTrack(playlist.getCurrentItem());
      }
      if (trackInfo.length() == 0) {
        String appTitle = AppUtils.getAppName(this, appNameResId);
        trackInfo = getString(R.string.listening_to, appTitle);
      }
      Intent shareIntent = new Intent(Intent.ACTION_SEND);
      shareIntent.setType("text/plain");
      shareIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
      startActivity(shareIntent);
    } else if (itemId == R.id.stop) {
      b = true;
      // Stop playing
      if (audioService != null) {
        Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(i);
      }
    } else {
      b = false;
    }
    if (b) {
      return true;
    } else {
      return super.onOptionsItemSelected(item);
    }
  }

  @Override
  public void onPause() {
    super.onPause();

    // Saves scroll position, playback state and current index each time the screen leaves the
    // foreground.
    this.saveListScroll();
    this.retaining = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      // Fills each section of the info dialog and hides its heading, divider and text when the
      // value is null or empty; a missing title shows the no-title string instead.
      case 2:
        if (this.showingTrackInfo && trackInfoView != null) {
          TextView tv;
          View v;
          tv = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (tv != null) {
            String title = (trackInfoTitle != null && trackInfoTitle.length() > 0)?
              trackInfoTitle : getString(R.string.track_has_no_title);
            tv.setText(title);
          }

          v = trackInfoView.findViewById(R.id.artist_heading);
          View v2 = trackInfoView.findViewById(R.id.artist_line);
          tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (v != null) v.setVisibility(View.VISIBLE);
            if (v2 != null) v2.setVisibility(View.VISIBLE);
            if (tv != null) {
              tv.setText(trackInfoArtist);
              tv.setVisibility(View.VISIBLE);
            }
          } else {
            if (v != null) v.setVisibility(View.GONE);
            if (v2 != null) v2.setVisibility(View.GONE);
            if (tv != null) tv.setVisibility(View.GONE);
          }

          v = trackInfoView.findViewById(R.id.album_heading);
          v2 = trackInfoView.findViewById(R.id.album_line);
          tv = (TextView)trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (v != null) v.setVisibility(View.VISIBLE);
            if (v2 != null) v2.setVisibility(View.VISIBLE);
            if (tv != null) {
              tv.setText(trackInfoAlbum);
              tv.setVisibility(View.VISIBLE);
            }
          } else {
            if (v != null) v.setVisibility(View.GONE);
            if (v2 != null) v2.setVisibility(View.GONE);
            if (tv != null) tv.setVisibility(View.GONE);
          }

          v = trackInfoView.findViewById(R.id.year_heading);
          v2 = trackInfoView.findViewById(R.id.year_line);
          tv = (TextView)trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (v != null) v.setVisibility(View.VISIBLE);
            if (v2 != null) v2.setVisibility(View.VISIBLE);
            if (tv != null) {
              tv.setText(trackInfoYear);
              tv.setVisibility(View.VISIBLE);
            }
          } else {
            if (v != null) v.setVisibility(View.GONE);
            if (v2 != null) v2.setVisibility(View.GONE);
            if (tv != null) tv.setVisibility(View.GONE);
          }

          v = trackInfoView.findViewById(R.id.shoutcast_heading);
          v2 = trackInfoView.findViewById(R.id.shoutcast_line);
          tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (v != null) v.setVisibility(View.VISIBLE);
            if (v2 != null) v2.setVisibility(View.VISIBLE);
            if (tv != null) {
              tv.setText(trackInfoShoutcast);
              tv.setVisibility(View.VISIBLE);
            }
          } else {
            if (v != null) v.setVisibility(View.GONE);
            if (v2 != null) v2.setVisibility(View.GONE);
            if (tv != null) tv.setVisibility(View.GONE);
          }

          v = trackInfoView.findViewById(R.id.description_heading);
          v2 = trackInfoView.findViewById(R.id.description_line);
          tv = (TextView)trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (v != null) v.setVisibility(View.VISIBLE);
            if (v2 != null) v2.setVisibility(View.VISIBLE);
            if (tv != null) {
              tv.setText(trackInfoDescription);
              tv.setVisibility(View.VISIBLE);
              final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                // Posted so the saved scroll offset is applied after the dialog has been laid out.
                scrollView.post(new Runnable() {
                  @Override
                  public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          } else {
            if (v != null) v.setVisibility(View.GONE);
            if (v2 != null) v2.setVisibility(View.GONE);
            if (tv != null) tv.setVisibility(View.GONE);
          }
        }
        break;
      // Starts the fetch for pendingItem. Live streams download stream info unless their uri is
      // lastBadHtml, in which case empty info is shown at once; asset items are read from the
      // app's assets; anything else is read by uri with FileInfoTask.
      case 3:
      {
        final AudioItem item = this.pendingItem;
        if (item != null) {
          if (item.type.isLiveStream()) {
            if (this.isNewHtml(item.uri)) {
              this.pendingItem = item;
              Downloader.Listener callback = new Audio273947_StreamInfoListener(this, item);
              Downloader downloader = new Downloader(callback);
              this.infoTask = downloader;
              downloader.execute(new String[]{item.uri});
            } else {
              showTrackInfo(item, StreamInfo.empty());
            }
          } else {
            this.pendingItem = item;
            TrackInfoListener callback = new Audio273947_TrackInfoListener(this, item);
            if (item.isAsset()) {
              AssetInfoTask aTask = new AssetInfoTask(callback);
              this.infoTask = aTask;
              try {
                String path = item.uri;
                String folder = (playlist != null) ? playlist.folder : null;
                if (folder != null && ! "".equals(folder)) {
                  // Example: folder "music" and uri "a.mp3" give the asset path "music/a.mp3"; a
                  // null or empty folder keeps the uri as is.
                  path = folder + "/" + path;
                }
                aTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
              } catch (IOException e) {
                // When the asset cannot be opened the task state is cleared and the dialog is
                // shown with no stream info, posted to run after this method returns.
                e.printStackTrace();
                infoTask = null;
                pendingItem = null;
                if (handler != null) {
                  handler.post(new Runnable() {
                    @Override
                    public void run() {
                      showTrackInfo(item, null);
                    }
                  });
                }
              }
            } else {
              FileInfoTask fTask = new FileInfoTask(callback);
              infoTask = fTask;
              fTask.execute(new String[]{item.uri});
            }
          }
        } else {
          // infoTask may have completed already and cleared itself
          if (handler != null) {
            handler.post(new Runnable() {
              @Override
              public void run() {
                removeDialog(3);
              }
            });
          }
        }
      }
      break;
      default:
        break;
    }
  }

  /**
   * Checks the submenu entry matching the current shuffle mode and the one matching the repeat
   * mode, so the menu reflects changes made with the buttons.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem m = menu.findItem(R.id.shuffle_mode);
    if (m != null) {
      SubMenu sub = m.getSubMenu();
      if (sub != null) {
        m = sub.findItem((getShuffleMode() == ShuffleMode.SEQUENTIAL)?
          R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (m!= null) m.setChecked(true);
      }
    }

    m = menu.findItem(R.id.repeat_mode);
    if (m != null) {
      final SubMenu sub = m.getSubMenu();
      if (sub != null) {
        final RepeatMode mode = getRepeatMode();
        int id = R.id.repeat_mode_off;
        switch (mode) {
          case ONE_TRACK: id = R.id.repeat_mode_single; break;
          case ALL_TRACKS: id = R.id.repeat_mode_all; break;
          default: break;
        }
        m = sub.findItem(id);
        if (m != null) m.setChecked(true);
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onContextItemSelected(final MenuItem item) {
    final int itemId = item.getItemId();
    // -1 goes to super. Every item added in onCreateItemContextMenu has the track position as its id and
    // the action as its group.
    if (itemId == -1) return super.onContextItemSelected(item);
    final int groupId = item.getGroupId();
    if (groupId == 6) {
      // Track info
      if (this.playlist != null) {
        // The fetch itself starts in onPrepareDialog, which reads pendingItem.
        AudioItem mi = this.playlist.getItem(itemId);
        if (mi != null) {
          this.pendingItem = mi;
          showDialog(3);
        }
      }
      return true;
    }
    switch (groupId) {
      case 1:
        // Ringtone
        if (ringtoneEnabled) {
          boolean canWrite = canWriteSettings();
          if (canWrite) {
            requestPermissionAndSet(1, itemId);
          } else {
            requestWriteSettings(1, itemId);
          }
        }
        break;
      case 2:
        // Notification sound
        if (notificationEnabled) {
          boolean canWrite = canWriteSettings();
          if (canWrite) {
            requestPermissionAndSet(2, itemId);
          } else {
            requestWriteSettings(2, itemId);
          }
        }
        break;
      case 3:
        // Alarm sound
        if (alarmEnabled) {
          boolean canWrite = canWriteSettings();
          if (canWrite) {
            requestPermissionAndSet(3, itemId);
          } else {
            requestWriteSettings(3, itemId);
          }
        }
        break;
      case 4:
        // Share
        if (shareEnabled) {
          Intent i = null;
          if (this.playlist != null) {
            AudioItem mi = this.playlist.getItem(itemId);
            if (mi != null) {
              String trackInfo = describeTrack(mi);
              if (trackInfo.length() == 0) {
                String appTitle = AppUtils.getAppName(this, appNameResId);
                trackInfo = getString(R.string.listening_to, appTitle);
              }
              i = new Intent(Intent.ACTION_SEND);
              i.setType("text/plain");
              i.putExtra(Intent.EXTRA_TEXT, trackInfo);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item,
                      Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (i != null) startActivity(i);
        }
        break;
      case 11:
      {
        // Download into the cache, then play it
        if (playlist != null) {
          AudioItem mi = playlist.getItem(itemId);
          if (mi != null && mi.isDownloadable() && ! mi.type.isLiveStream()) {
            final int requestCode = RequestCodes.next();
            final Playlist p = this.playlist;
            final String title = mi.title;
            final Intent playLater = new Intent(
                    "com.VelviFen.audio.action.PLAY",
                    null,
                    this,
                    AudioService.class);
            playLater.putExtra("com.VelviFen.extra.TRACK_INDEX", itemId);
            playLater.putExtra("com.VelviFen.extra.PLAYER_TYPE", 0);
            if (p != null) {
              playLater.putExtra("com.VelviFen.extra.PLAYLIST_ID", p.id);
            }
            playLater.putExtra("com.VelviFen.extra.PLAYLIST_MANAGER_PREFIX",
                    Audio273947_PlaylistManager.getActionPrefix());
            if (title != null && ! title.isEmpty()) {
              playLater.putExtra("com.VelviFen.extra.TITLE", title);
            }
            final Intent playLaterFallback = Audio273947_PlaylistManager.createLoadIntent(
                    this,
                    "Audio273947_playlist.json");
            playLater.putExtra(
                    "com.VelviFen.extra.PLAYLIST_LOAD_INTENT",
                    PendingIntent.getService(
                            this,
                            RequestCodes.next(),
                            playLaterFallback,
                            0));

            PendingIntent pendingPlayLater = PendingIntent.getService(
                    this,
                    requestCode,
                    playLater,
                    0);
            if (pendingPlayLater != null) {
              // With the cache binding the download is requested directly; otherwise a DOWNLOAD
              // intent with auto-play and the pending intent is sent to the cache service.
              if (audioCacheService != null) {
                audioCacheService.download(
                        mi.uri,
                        false,
                        true,
                        pendingPlayLater);
              } else {
                Intent i = new Intent(
                        "com.VelviFen.AudioCache.action.DOWNLOAD",
                        null,
                        getApplicationContext(),
                        AudioCacheService.class);
                i.putExtra("com.VelviFen.extra.FROM_URI", mi.uri);
                i.putExtra("com.VelviFen.extra.AUTOPLAY", true);
                i.putExtra("com.VelviFen.extra.AUTOPLAY_INTENT", pendingPlayLater);
                startService(i);
              }
              eventName();
              getActivityTitleForAnalytics();
            } else {
              Toast.makeText(
                      this, R.string.error_unable_to_start_audio_service,
                      Toast.LENGTH_LONG).show();
            }
          }
        }
        break;
      }
      case 12:
      {
        // Download into the cache
        if (playlist != null) {
          AudioItem mi = playlist.getItem(itemId);
          if (mi != null && mi.isDownloadable() && ! mi.type.isLiveStream()) {
            if (audioCacheService == null) {
              Intent i = new Intent(
                      "com.VelviFen.AudioCache.action.DOWNLOAD",
                      null,
                      getApplicationContext(),
                      AudioCacheService.class);
              i.putExtra("com.VelviFen.extra.FROM_URI", mi.uri);
              i.putExtra("com.VelviFen.extra.AUTOPLAY", false);
              startService(i);
            } else {
              audioCacheService.downloadFile(mi.uri);
            }
          }
        }
        break;
      }
      case 13:
      {
        // Cancel a cache download
        if (playlist != null && audioCacheService != null) {
          AudioItem mi = playlist.getItem(itemId);
          if (mi != null) {
            audioCacheService.cancelDownload(mi.uri);
          }
        }
        break;
      }
      case 14:
      case 15:
        // Start or resume playback
        playTrackAt(itemId);
        eventName();
        getActivityTitleForAnalytics();
        break;
      case 16:
      {
        // Pause playback
        if (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
          audioService.retryCount = 0;
          audioService.setAutoPlay(false);
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        break;
      }
      case 17:
      {
        // Stop playback
        if (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
          audioService.retryCount = 0;
          audioService.setAutoPlay(false);
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        break;
      }
      case 18:
      {
        // Start the track over
        boolean reset = false;
        if (audioService != null && playlist != null) {
          if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                  playlist.isCurrentIndex(itemId)) {
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            audioService.seekTo(0);
            if (audioCacheService != null) {
              audioCacheService.setItemSize(playlist.getItemKey(itemId), 0);
            }
            reset = true;
          } else if (audioCacheService != null) {
            audioCacheService.setItemSize(playlist.getItemKey(itemId), 0);
            reset = true;
          }
          if (reset) {
            RecyclerView.Adapter a = recyclerView.getAdapter();
            if (a != null) a.notifyDataSetChanged();
          }
        }
        break;
      }
      case 19:
      {
        // Remove from the cache
        if (playlist != null) {
          AudioItem mi = playlist.getItem(itemId);
          if (mi != null) {
            if (audioCacheService == null) {
              Intent i = new Intent(
                      "com.VelviFen.AudioCache.action.DELETE",
                      null,
                      getApplicationContext(),
                      AudioCacheService.class);
              i.putExtra("com.VelviFen.extra.FROM_URI", mi.uri);
              startService(i);
            } else {
              audioCacheService.deleteFile(mi.uri);
            }
          }
        }
        break;
      }
      default:
        return super.onContextItemSelected(item);
    }
    return true;
  }

  @Override
  public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int position) {
    // Each entry uses the action as its group and the row position as its id, which
    // onContextItemSelected decodes. An invalid position leaves the menu empty, and the ringtone
    // entry also needs telephony.
    if (playlist != null && playlist.isValidIndex(position)) {
      final AudioItem item = playlist.getItem(position);
      if (item != null) {
        contextMenu.setHeaderTitle(item.title);
        contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else {
        contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneEnabled && hasPhone()) {
        contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled) {
        contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled) {
        contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
        contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
                          String[] permissions, int[] grantResults) {
    // The request code is the sound type set in requestPermissionAndSet; a grant applies it to the
    // saved track index.
    switch (requestCode) {
      case 1: {
        // If request is cancelled, the result arrays are empty. Otherwise, we should have
        // a 1-element array containing PackageManager.PERMISSION_GRANTED
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneFromTrack(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case 2: {
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneFromTrack(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case 3: {
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneFromTrack(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
        }
        break;
      }

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    // The pending request is cleared after every result, granted, denied or handed to super.
    pendingPermissionType = -1;
    pendingPermissionTrack = -1;
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Example: title "Song", artist "A" and album "B" give "Song (A, B)", with the uri appended
   * after a space when it is shareable. Without a title the uri is used alone, and the result is
   * always wrapped in the listening_to string.
   */
  private String describeTrack(AudioItem item) {
    String result = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean haveArtist = (artist != null && artist.length() > 0);
        boolean haveAlbum = (album != null && album.length() > 0);
        boolean haveYear = (year != null && year.length() > 0);
        if (haveArtist || haveAlbum || haveYear) {
          title += " (";
          if (haveArtist) {
            title += artist;
            if (haveAlbum) title += ", " + album;
            if (haveYear) title += ", " + year;
          } else if (haveAlbum) {
            title += album;
            if (haveYear) title += ", " + year;
          } else {
            title += year;
          }
          title += ")";
        }
        if (item.hasShareableUri()) {
          if (title.length() > 0) title += " ";
          title += item.uri;
        }
        result = title;
      } else if (item.uri != null && item.uri.length() > 0) {
        result = item.uri;
      }
    }
    return getString(R.string.listening_to, result);
  }

  /**
   * Marks that the instance is being retained across a configuration change; onPause resets the
   * flag.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    this.retaining = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Saves the track info state, taking the scroll offset from the live dialog when it is showing,
   * plus the refresh flags and the shown title for onCreate to restore.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (this.pendingItem != null) outState.putParcelable("GettingTrackInfo", this.pendingItem);
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View v = this.trackInfoView.findViewById(R.id.scrollview);
      if (v != null) {
        this.trackInfoScrollY = v.getScrollY();
        outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", progressRunning);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    // Returning to an expandable list re-syncs it: an EXPANDED status expands again, a SAVED one
    // reloads files up to 24 hours old, and any other status leaves it alone.
    if (this.playlistExpandable) {
      AdManager.refresh();
      final PlaylistStatus status = Audio273947_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        this.expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        this.startPlaylistLoad(86400000L);
      }
    }
  }

  /**
   * maxAge is in milliseconds; the outcome arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED,
   * which triggers expandPlaylist.
   */
  private void startPlaylistLoad(long maxAge) {
    Intent i = new Intent(
            "com.VelviFen.Audio273947.PlaylistManager.action.LOAD",
            null,
            Audio273947.this,
            Audio273947_PlaylistManager.class);
    i.putExtra("com.VelviFen.PlaylistManager.extra.FILENAME", "Audio273947_playlist.json");
    i.putExtra("com.VelviFen.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    this.startService(i);
  }

  @Override
  public void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    // Binding uses a START intent with BIND_AUTO_CREATE, which creates the service if it is not
    // running.
    if (! serviceBound && ! bindRequested) {
      bindRequested = true;
      Intent intent = new Intent("com.VelviFen.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.VelviFen.extra.PLAYER_TYPE", 0);
      bindService(intent, serviceConnection, BIND_AUTO_CREATE);
    }

    // Each receiver is registered once per start; onStop unregisters it and resets the field so
    // the next onStart registers it again.
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.VelviFen.broadcast.STATE_CHANGED");
      filter.addAction("com.VelviFen.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.VelviFen.broadcast.POSITION_CHANGED");
      filter.addAction("com.VelviFen.broadcast.TRACK_CHANGED");
      filter.addAction("com.VelviFen.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        broadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }

    if (ringtoneReceiver == null) {
      IntentFilter filter =
              new IntentFilter("com.VelviFen.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.VelviFen.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }

    if (playlistReceiver == null) {
      IntentFilter filter =
              new IntentFilter("com.VelviFen.Audio273947.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.VelviFen.Audio273947.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.VelviFen.Audio273947.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.VelviFen.Audio273947.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.VelviFen.Audio273947.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }

    // Draws the controls with whatever service state is known; the connection callback redraws
    // once the binding arrives.
    this.updatePlayerUi();
  }

  @Override
  public void onStop() {
    super.onStop();

    // An expandable list is saved on stop unless the manager is already saving or expanding.
    if (this.playlistExpandable && ! Audio273947_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }

    // Unbinds even a request that has not connected yet, then resets both flags so onStart binds
    // again.
    if (serviceBound || bindRequested) {
      unbindService(serviceConnection);
      serviceBound = false;
      bindRequested = false;
    }

    if (audioServiceReceiver != null) {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (ringtoneReceiver != null) {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    if (playlistReceiver != null) {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // Drops cached views so the next start looks them up again, and ends the refresh indicator and
    // the pause blink.
    trackTitleView = null;
    seekBar = null;
    this.hideRefreshItem();
    stopBlinking();
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * A toolbar color other than -1 is used as the controls background; the accent is always passed
   * on to applyThemeColors.
   */
  @Override
  protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
    if (toolbarColor != -1) {
      this.toolbarColor = toolbarColor;
      LinearLayout controls = (LinearLayout) this.findViewById(R.id.music_controls);
      if (controls != null) controls.setBackgroundColor(this.toolbarColor);
    }
    applyThemeColors(accentColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    public AudioCacheServiceReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    public SetRingtoneReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if ("com.VelviFen.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.VelviFen.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver {

    public PlaylistManagerReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {

      final String action = intent.getAction();
      // Adopts the loaded playlist with the saved modes, syncs it with the service, redraws the
      // list and indicators and saves it. autoStart, decided before the field is replaced, is true
      // when the service holds no playlist or one matching the old list.
      if ("com.VelviFen.Audio273947.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

        // autoStart is decided against the previous playlist, before it is replaced. It is true
        // when the service holds no playlist or holds one that isSamePlaylist with the old one.
        boolean autoStart;
        if (audioService == null || (audioService.getPlaylist() != null &&
                ! audioService.getPlaylist().isSamePlaylist(playlist))) {
          autoStart = false;
        } else {
          autoStart = true;
        }

        final RepeatMode repeatMode = getRepeatMode();
        final ShuffleMode shuffleMode = getShuffleMode();
        Playlist p = Audio273947_PlaylistManager.getCurrentPlaylist();
        if (p != null) {
          playlist = p;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncWithServicePlaylist(playlist);
          refreshPlaylistAdapter();
          updateModeIndicators();
          savePlaylist();

          // Only then is the service switched to the newly loaded list.
          if (autoStart) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
          }
          updatePlayerUi();
          // A service paused on this list resumes the blinking time text.
          if (audioService != null && isCurrentPlaylistPlaying() &&
                  audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            startBlinking();
          }
        }
      } else if ("com.VelviFen.Audio273947.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        expandPlaylist();
      } else if ("com.VelviFen.Audio273947.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean autoStart;
        if (audioService == null || (audioService.getPlaylist() != null &&
                ! audioService.getPlaylist().isSamePlaylist(playlist))) {
          autoStart = false;
        } else {
          autoStart = true;
        }

        final RepeatMode repeatMode = getRepeatMode();
        final ShuffleMode shuffleMode = getShuffleMode();
        Playlist p = Audio273947_PlaylistManager.getCurrentPlaylist();
        if (p != null) {
          playlist = p;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncWithServicePlaylist(playlist);
          refreshPlaylistAdapter();
          updateModeIndicators();

          if (autoStart) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
          }
        }
        hideRefreshItem();
      } else if ("com.VelviFen.Audio273947.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        // Nothing to do
      } else if ("com.VelviFen.Audio273947.PlaylistManager.broadcast.ERROR".equals(action)) {
        // Only ERROR_EXPANDING ends the refresh indicator; other statuses are ignored. The extra
        // must name a PlaylistStatus constant, or valueOf throws.
        final String statusName = intent.getStringExtra("com.VelviFen.PlaylistManager.extra.STATUS");
        if (statusName != null) {
          final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          switch (status) {
            case ERROR_EXPANDING:
              hideRefreshItem();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  public class AudioServiceReceiver extends BroadcastReceiver {

    public AudioServiceReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {

      final String action = intent.getAction();
      // Every broadcast is ignored while the service holds a different list.
      if (! isCurrentPlaylistPlaying()) return;
      if ("com.VelviFen.broadcast.STATE_CHANGED".equals(action)) {
        String name = intent.getStringExtra("com.VelviFen.extra.STATE");
        intent.getIntExtra("com.VelviFen.extra.PLAYER_TYPE", 0);
        // The STATE extra must be present and name a PlaybackState constant; valueOf throws
        // otherwise.
        final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(name);
        switch(state) {
          case Playing:
            // A full refresh also restarts the one-second progress loop.
            updatePlayerUi();
            updatePlayPauseButtons(true);
            stopBlinking();
            break;
          case Paused:
            updatePlayPauseButtons(false);
            startBlinking();
            break;
          // While preparing the new title is shown, the pause button appears and progress and time
          // reset.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            stopBlinking();
            if (seekBar != null) seekBar.setProgress(0);
            setCurrentTime("0:00");
            break;
          // On stop the progress resets and the title is cleared unless it already reads no_track.
          case Stopped:
            resetProgress();
            updatePlayPauseButtons(false);
            stopBlinking();
            if (statusText != null &&
                    ! statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          default: break;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
      } else if ("com.VelviFen.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          final int pos = intent.getIntExtra("com.VelviFen.extra.SEEK_POSITION", 0);
          seekBar.setProgress(pos);
          setCurrentTime(TimeFormatter.format(pos));
        }
      } else if ("com.VelviFen.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text = intent.getStringExtra("com.VelviFen.extra.NOW_PLAYING_TEXT");
        if (text == null || text.length() == 0) {
          text = getString(R.string.no_track);
        } else {
          if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                  statusText != null && ! statusText.equals(getString(R.string.no_track))) {
            text = "";
          }
        }
        setTrackTitle(text);
      } else if ("com.VelviFen.broadcast.TRACK_CHANGED".equals(action)) {
        // Nothing to do
      } else if ("com.VelviFen.broadcast.ERROR".equals(action)) {
        String text = intent.getStringExtra("com.VelviFen.extra.ERROR_MESSAGE");
        if (text != null) setTrackTitle(text);
      }
    }
  }

  /**
   * Can be called from task callbacks; it clears the task state at once and posts the dialog swap,
   * closing the progress dialog and opening the info dialog at the top of its scroll.
   */
  void showTrackInfo(final AudioItem item, final StreamInfo info) {
    Audio273947.this.infoTask = null;
    pendingItem = null;
    if (handler == null) return;
    final Runnable logic = new Runnable() {
      @Override
      public void run() {
        removeDialog(3);
        fillTrackInfo(item, info);
        Audio273947.this.trackInfoScrollY = 0;
        Audio273947.this.showingTrackInfo = true;
        showDialog(2);
        Audio273947.this.isNewHtml(item.uri);
      }
    };
    handler.post(logic);
  }

  /**
   * With real stream info the title gets the song title after a blank line and the stream section
   * lists status, listeners and bitrate; otherwise only the item title is used. Artist, album and
   * year are always set empty, so their dialog sections are hidden.
   */
  private void fillTrackInfo(final AudioItem item, final StreamInfo info) {
    final String shoutcast;
    if (info != null && info != StreamInfo.empty()) {
      final String newline = System.getProperty("line.separator");
      if (info.getSongTitle().length() > 0) {
        this.trackInfoTitle = item.title + newline+newline + info.getSongTitle();
      } else {
        this.trackInfoTitle = item.title;
      }
      String status;
      if (info.status != 0) {
        status = getString(R.string.metadata_status_online);
      } else {
        status = getString(R.string.metadata_status_offline);
      }
      status +=
              newline +
                      getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                      newline +
                      getString(R.string.metadata_peak_listeners, info.peakListeners) +
                      newline +
                      getString(R.string.metadata_max_listeners, info.maxListeners) +
                      newline +
                      getString(R.string.metadata_bitrate, info.bitrate);
      shoutcast = status;
    } else {
      this.trackInfoTitle = item.title;
      shoutcast = "";
    }
    this.trackInfoShoutcast = shoutcast;
    this.trackInfoArtist = "";
    this.trackInfoAlbum = "";
    this.trackInfoYear = "";
    this.trackInfoDescription = item.description;
  }

  /**
   * Null or empty text shows nothing; otherwise the shared toast gets the new text.
   */
  private void showToast(final String s) {
    if (s != null && s.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(s);
        toast.show();
      }
    }
  }

  /**
   * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
   * telephony when setting a ringtone; each failure shows a toast naming the sound type or the
   * problem. Passing all checks sends the item, the playlist folder and the type to
   * SetRingtoneService.
   */
  private void setRingtoneFromTrack(final int itemIdx, final int type) {
    if (! isExternalStorageMounted())  {
      final String name = getSoundTypeName(type);
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, name),
              Toast.LENGTH_LONG).show();
      return;
    }

    final Playlist p = this.playlist;
    if (p != null) {
      AudioItem mi = null;
      if (p.isValidIndex(itemIdx)) {
        mi = p.getItem(itemIdx);
      }
      if (mi != null) {
        if (mi.type.isLiveStream()) {
          // We can't set a streamed item as the ringtone
          final String name = getSoundTypeName(type);
          Toast.makeText(this, getString(R.string.unable_to_set_live_stream, name),
                  Toast.LENGTH_LONG).show();
          return;
        }
        if (! hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
          Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                  Toast.LENGTH_LONG).show();
          return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.VelviFen.SetRingtoneService.AUDIO_ITEM", mi);
        intent.putExtra("com.VelviFen.SetRingtoneService.AUDIO_FOLDER", p.folder);
        intent.putExtra("com.VelviFen.SetRingtoneService.RINGTONE_TYPE", type);
        this.startService(intent);
      } else {
        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }

  }

  /**
   * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE counts as none.
   */
  private boolean hasPhone() {
    TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }
}
