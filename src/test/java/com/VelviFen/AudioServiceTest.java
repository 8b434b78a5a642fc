/*
 * Drives AudioService the way the screens do: setup binds it with a START intent, takes the
 * instance from the ServiceBinder's reference and builds the Audio273939 list from its four
 * resource arrays. Each test then commands the service with startService intents through play and
 * send, and checks two things: the log of its broadcasts that the receiver keeps in events, and
 * the service's getters. Every media source reports a 1000 ms duration and a 10 ms preparation
 * delay, so the waits below are sized against those two numbers. The assertions show the track
 * order: index 0 is Tone B, 1 is Tone C and 2 is Tone A.
 */
package com.VelviFen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * AudioService as the screens drive it: bound with START, commanded by startService intents,
 * heard through the screens' five LocalBroadcastManager actions. Every track lasts one second.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix shared by the request extras and the broadcast extras that the service reads and
     * writes.
     */
    private static final String EXTRA = "com.VelviFen.extra.";
    /**
     * File that autoPlayIntent's load intent names; the manager tests use the same name.
     */
    private static final String FILE = "Audio273939_playlist.json";

    private final Application app = RuntimeEnvironment.getApplication();
    private final Services services = new Services();
    /**
     * Broadcasts in arrival order, one short string each; tests clear it just before the part they
     * check.
     */
    private final List<String> events = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Dropping the prefix lets the switch match bare action names.
            String action = intent.getAction().replace("com.VelviFen.broadcast.", "");
            switch (action) {
                case "STATE_CHANGED":
                    // Going through valueOf and name makes an extra that is missing or is no
                    // PlaybackState name throw here, instead of being logged as text.
                    events.add(AudioService.PlaybackState.valueOf(intent.getStringExtra(EXTRA + "STATE")).name());
                    break;
                case "NOW_PLAYING_TEXT_CHANGED":
                    events.add("text:" + intent.getStringExtra(EXTRA + "NOW_PLAYING_TEXT"));
                    break;
                case "POSITION_CHANGED":
                    // -1 marks a POSITION_CHANGED broadcast that came without a position.
                    events.add("position:" + intent.getIntExtra(EXTRA + "SEEK_POSITION", -1));
                    break;
                case "ERROR":
                    events.add("error:" + intent.getStringExtra(EXTRA + "ERROR_MESSAGE"));
                    break;
                default:
                    // With the filter below, only TRACK_CHANGED reaches this branch; its extras
                    // are not logged.
                    events.add("track");
            }
        }
    };
    private AudioService service;
    private Playlist playlist;

    @Before
    public void bindAsTheScreenDoes() {
        // MediaInfo takes a duration and a preparation delay: one second per track, ready after 10
        // ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 10));
        IntentFilter filter = new IntentFilter("com.VelviFen.broadcast.STATE_CHANGED");
        filter.addAction("com.VelviFen.broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction("com.VelviFen.broadcast.POSITION_CHANGED");
        filter.addAction("com.VelviFen.broadcast.TRACK_CHANGED");
        filter.addAction("com.VelviFen.broadcast.ERROR");
        // An intent's categories must all appear in the filter, so a broadcast that carries
        // CATEGORY_DEFAULT only matches when the filter lists it too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);

        services.bindable(AudioService.class);
        Intent start = new Intent("com.VelviFen.audio.action.START", null, app, AudioService.class);
        app.bindService(start.putExtra(EXTRA + "PLAYER_TYPE", 0), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The connection is delivered only when services.run below processes it, so
                // service stays null until then.
                service = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        services.run();

        // Audio273939's list, built as its onCreate builds it
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(app);
        // The name, the four arrays and the owner class match what Audio273939's onCreate passes.
        builder.name = "Audio273939/playlist_9";
        Playlist.PlaylistExpander tracks = builder.addTracks(app, R.array.Audio273939_track_files,
                R.array.Audio273939_track_titles, R.array.Audio273939_track_descriptions,
                R.array.Audio273939_track_types);
        // The owner class is what the notification's content intent opens, as the first test
        // checks.
        tracks.ownerClassName = Audio273939.class.getName();
        playlist = tracks.build();
    }

    @After
    public void endTheService() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Destroying the services keeps a playing service from leaking into the next test.
        services.destroyAll();
    }

    @Test
    public void playsTheChosenTrackPausesAndResumesWhereItWas() {
        service.setPlaylist(playlist);
        play(1);
        // A fresh track gives Preparing, then the track change, then its title, then Playing once
        // the 10 ms preparation is over.
        assertEquals(Arrays.asList("Preparing", "track", "text:Tone C", "Playing"), events);
        assertEquals("Tone C", service.getCurrentItem().title);
        assertEquals(1000, service.getDuration());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Audio273939.class.getName(), open.getComponent().getClassName());
        // The notification's tap intent opens the owning screen and marks that it came from the
        // notification.
        assertTrue(open.getBooleanExtra("fromNotification", false));

        // Pausing at 400 ms and waiting 300 ms more shows that the position stays frozen while
        // paused, and that pausing does not leave the foreground.
        services.runFor(Duration.ofMillis(400));
        send(service.getPauseAction());
        int position = service.getPosition();
        services.runFor(Duration.ofMillis(300));
        assertEquals(position, service.getPosition());
        assertTrue(service.isPaused());
        assertFalse(shadowOf(service).isForegroundStopped());

        events.clear();
        // PLAY for the track already loaded only resumes it: a single Playing, with no Preparing
        // and no change of position.
        send(service.getPlayAction(), 1);
        assertEquals(Arrays.asList("Playing"), events);
        assertEquals(position, service.getPosition());
    }

    @Test
    public void seeksAndStops() {
        service.setPlaylist(playlist);
        play(0);
        events.clear();
        service.seekTo(600);
        services.run();
        // A seek is reported as one POSITION_CHANGED that carries the new position.
        assertEquals(Arrays.asList("position:600"), events);

        send(service.getStopAction());
        // STOP gives Stopped and then an empty now-playing text. Afterwards the position reads -1,
        // the foreground ends and the list stays loaded.
        assertEquals(Arrays.asList("position:600", "Stopped", "text:"), events);
        assertEquals(-1, service.getPosition());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertSame(playlist, service.getPlaylist());
    }

    @Test
    public void previousAndNextMoveThroughTheList() {
        service.setPlaylist(playlist);
        play(0);
        events.clear();
        send(service.getNextAction());
        services.runFor(Duration.ofMillis(100));
        // Next from index 0 prepares index 1 afresh; the 100 ms cover its preparation.
        assertEquals(Arrays.asList("Preparing", "track", "text:Tone C", "Playing"), events);
        send(service.getPreviousAction());
        services.runFor(Duration.ofMillis(100));
        assertEquals("Tone B", service.getCurrentItem().title);
        assertTrue(service.isPlaying());

        // stopped, next only moves the index
        send(service.getStopAction());
        send(service.getNextAction());
        // While stopped, next only moves the index from 0 to 1 and starts nothing.
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isStopped());
    }

    @Test
    public void repeatModeIsAppliedWhenATrackEnds() {
        service.setPlaylist(playlist);
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        play(2);
        // Index 2 ends after one second, and ALL_TRACKS wraps to index 0 (Tone B).
        services.runFor(Duration.ofMillis(1000));
        assertEquals("Tone B", service.getCurrentItem().title);

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        events.clear();
        services.runFor(Duration.ofMillis(1000));
        assertEquals("Tone B", service.getCurrentItem().title);
        // ONE_TRACK replays the same item, so there is no track-change event, only the new
        // preparation.
        assertEquals(Arrays.asList("Preparing", "text:Tone B", "Playing"), events);

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        services.runFor(Duration.ofMillis(1000));
        // With OFF, Tone B at index 0 ends and index 1 follows; in the next two seconds Tone C and
        // then Tone A end, and the end of the list stops the service with an empty text.
        assertEquals("Tone C", service.getCurrentItem().title);
        services.runFor(Duration.ofMillis(2000));
        assertTrue(service.isStopped());
        assertEquals("text:", events.get(events.size() - 1));
    }

    @Test
    public void aShuffledListPlaysEveryTrackOnceFromTheChosenOne() {
        // The index is set before shuffling, so the shuffled order starts from track 1.
        playlist.setCurrentIndex(1);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        service.setPlaylist(playlist);
        play(1);
        List<String> played = new ArrayList<>();
        // One title per second is sampled until the service stops at the end of the shuffled
        // order.
        while (service.isPlaying()) {
            played.add(service.getCurrentItem().title);
            services.runFor(Duration.ofMillis(1000));
        }
        assertEquals("Tone C", played.get(0));
        assertEquals(new HashSet<>(Arrays.asList("Tone A", "Tone B", "Tone C")), new HashSet<>(played));
        assertEquals(3, played.size());
    }

    @Test
    public void aFailingSourceIsReportedAndSkippedWhileRetriesLast() {
        // The empty descriptions only fill the third array; the first source names an asset that
        // is not there.
        String[] titles = {"Missing", "Tone A"};
        String[] none = {"", ""};
        String[] types = {"file", "file"};
        service.setPlaylist(new Playlist.PlaylistExpander("errors", "errors")
                .expand(new String[] {"tones/missing.mp3", "tones/tone_440.mp3"}, titles, none, types).build());
        play(0);
        String error = "error:" + app.getString(R.string.unable_to_get_current_track);
        // The failed source reports Stopped and the error, then the service moves on to the next
        // track, which plays.
        assertEquals(Arrays.asList("Preparing", "track", "text:Missing", "Stopped", error,
                "Preparing", "track", "text:Tone A", "Playing"), events);
        // A track that plays brings the retry count back to zero.
        assertEquals(0, service.retryCount);

        // repeating all of a list that never plays ends after one round
        Playlist broken = new Playlist.PlaylistExpander("broken", "broken")
                .expand(new String[] {"tones/missing.mp3", "none.mp3"}, titles, none, types).build();
        broken.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        service.setPlaylist(broken);
        events.clear();
        play(0);
        assertTrue(service.isStopped());
        // With every source failing, ALL_TRACKS still stops after one pass, with one error per
        // track.
        assertEquals(2, events.stream().filter(error::equals).count());
    }

    @Test
    public void playForAListNotHeldLoadsItThroughItsManager() throws Exception {
        // Only the file holds the list here; the service never got it through setPlaylist.
        new Playlist.PlaylistLoader(playlist).save(app, FILE);
        // the "download then play" intent AudioCacheService sends once the file is cached
        PendingIntent.getService(app, 2, autoPlayIntent(2), 0).send();
        services.runFor(Duration.ofMillis(100));
        assertEquals(playlist.id, service.getPlaylist().id);
        // Index 2 of the list saved above is Tone A.
        assertEquals("Tone A", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
    }

    @Test
    public void aPendingPlayTakesOnlyTheListItWaitsFor() {
        // With the file gone, the manager answers the play's load request with
        // PLAYLIST_NOT_LOADED.
        app.deleteFile(FILE);
        app.startService(autoPlayIntent(2));
        services.run();
        AudioService.onPlaylistLoaded(playlist); // too late: the manager reported PLAYLIST_NOT_LOADED
        services.run();
        // Once the manager has reported failure, the waiting play has been dropped, so a list that
        // arrives later is ignored.
        assertNull(service.getPlaylist());

        Intent request = autoPlayIntent(1);
        // Without a load intent the play just waits for the manager to hand over a list.
        request.removeExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
        app.startService(request);
        services.run();
        Playlist.PlaylistExpander shell = new Playlist.PlaylistExpander(app);
        shell.ownerClassName = Audio273939.class.getName();
        // The shell has no track at index 1, so the waiting play keeps waiting.
        AudioService.onPlaylistExpanded(shell.build()); // a list without the track it waits for
        services.run();
        assertNull(service.getPlaylist());
        AudioService.onPlaylistLoaded(playlist);
        services.runFor(Duration.ofMillis(100));
        // The loaded list has the requested id and index, so the waiting play takes it and starts
        // index 1.
        assertSame(playlist, service.getPlaylist());
        assertEquals("Tone C", service.getCurrentItem().title);
    }

    /**
     * Builds the PLAY intent that carries the list's id, the manager's action prefix and a
     * PendingIntent for the manager's LOAD of FILE. Request codes 1 here and 2 in the test keep
     * the two PendingIntents distinct.
     */
    private Intent autoPlayIntent(int index) {
        Intent load = Audio273939_PlaylistManager.createLoadIntent(app, FILE);
        return new Intent("com.VelviFen.audio.action.PLAY", null, app, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", index)
                .putExtra(EXTRA + "PLAYER_TYPE", 0)
                .putExtra(EXTRA + "PLAYLIST_ID", playlist.id)
                .putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", Audio273939_PlaylistManager.getActionPrefix())
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0));
    }

    /** PLAY with TRACK_INDEX, then time for the track to get prepared. */
    private void play(int index) {
        send(service.getPlayAction(), index);
        // 100 ms is more than the 10 ms preparation, so a track that is going to play is playing
        // by the time this returns.
        services.runFor(Duration.ofMillis(100));
    }

    private void send(String action, int index) {
        app.startService(new Intent(action, null, app, AudioService.class).putExtra(EXTRA + "TRACK_INDEX", index));
        // Running the queue makes the command handled before the caller asserts.
        services.run();
    }

    private void send(String action) {
        app.startService(new Intent(action, null, app, AudioService.class));
        services.run();
    }
}
