/*
 * Runs one set of user-level checks against fourteen screen activities, each named "Audio273" plus
 * a number and passed in as the test parameter. Each test opens its screen through Robolectric's
 * activity controller, with an optional launch intent. It drives the screen by tapping rows,
 * clicking views and picking menu and context-menu entries, and it calls settle after each action
 * so the queued work runs before the assertions. A test's shared state is the AudioService bound
 * in setUp, the activity controller and an optional local HTTP server. tearDown stops the server,
 * then takes the activity down, then destroys the services.
 */
package com.VelviFen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** What the user does on a screen, each done through the screen as the app joins it, on every screen. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenJobsTest {
    /**
     * Every media source reports this length through the provider set in setUp, so the seek bar's
     * max and the total-time label both come from these 3000 ms, and 3500 ms of run time carries a
     * track past its end.
     */
    private static final int DURATION = 3000;
    /**
     * Group id of the track-info entry in a row's context menu; it is package-visible, so other
     * tests in the package can pick the same entry.
     */
    static final int INFO = 6;
    /**
     * Group id of the share entry; pick finds entries by group, so their order in the menu does
     * not matter.
     */
    private static final int SHARE = 4;

    /**
     * The name pattern gives each run the name of its screen, so a failure shows which activity
     * broke.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        List<Object[]> screens = new ArrayList<>();
        // The string splits on single spaces into fourteen suffixes; "114", for example, gives
        // "Audio273114", which open loads as the class com.VelviFen.Audio273114 and which string
        // and titles use as a resource prefix.
        for (String n : "114 138 180 186 188 202 938 939 940 942 944 947 956 958".split(" ")) {
            screens.add(new Object[]{"Audio273" + n});
        }
        return screens;
    }

    private final String screen;
    private final Application app = RuntimeEnvironment.getApplication();
    private Services services;
    private AudioService audio;
    private ActivityController<? extends Activity> controller;
    private HttpServer server;

    public ScreenJobsTest(String screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() {
        // The second MediaInfo argument is Robolectric's preparation delay; zero lets prepared
        // playback start without moving the clock.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        services = new Services();
        // Kept so that tests can check playback state on the service itself as well as on the
        // views.
        audio = services.bindable(AudioService.class);
    }

    @After
    public void tearDown() {
        // Only serve7Html sets the server, so most tests skip this step.
        if (server != null) {
            server.stop(0);
        }
        if (controller != null) {
            // The activity goes through pause, stop and destroy before the services it is bound to
            // are destroyed.
            controller.pause().stop().destroy();
        }
        services.destroyAll();
    }

    @Test
    public void opensWithItsPlaylist() {
        open(null);
        // The expected title is the string resource named after the screen, e.g.
        // "Audio273114_activity_title".
        assertEquals(string(screen + "_activity_title"), activity().getTitle().toString());
        assertEquals(Arrays.asList(titles()), rows());
        assertEquals(app.getString(R.string.no_track), text(R.id.track_title));
        // expanded from the arrays and saved; the next start loads the saved list
        assertTrue(app.getFileStreamPath(screen + "_playlist.json").exists());
        // Tearing down and opening a fresh controller is a cold start, so the second row check
        // reads the saved list.
        controller.pause().stop().destroy();
        open(null);
        assertEquals(Arrays.asList(titles()), rows());
    }

    @Test
    public void refreshRebuildsThePlaylist() {
        open(null);
        // Kept to check that refresh replaces the item objects, since the titles before and after
        // are the same.
        AudioItem before = adapter().getItem(0);
        menu(R.id.refresh);
        assertNotSame(before, adapter().getItem(0));
        assertEquals(Arrays.asList(titles()), rows());
    }

    @Test
    public void playsTheLaunchTrackThenATappedRow() {
        // The "AutoPlayTrack" extra gives the index of the row to play at launch; here that is row
        // 2.
        open(new Intent().putExtra("AutoPlayTrack", 2));
        assertPlaying(2);
        tap(1);
        assertPlaying(1);
        // Only the playing row is activated, so moving from row 2 to row 1 clears the old row's
        // flag.
        assertTrue(row(1).isActivated());
        assertFalse(row(2).isActivated());
    }

    @Test
    public void pausesAndResumes() {
        open(null);
        tap(0);
        click(R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        assertEquals(View.GONE, view(R.id.pause).getVisibility());
        click(R.id.play);
        assertPlaying(0);
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
    }

    @Test
    public void stopsFromTheMenu() {
        open(null);
        tap(0);
        menu(R.id.stop);
        assertTrue(audio.isStopped());
        assertEquals(app.getString(R.string.no_track), text(R.id.track_title));
    }

    @Test
    public void goesToNextAndPrevious() {
        open(null);
        tap(0);
        click(R.id.next);
        assertPlaying(1);
        click(R.id.prev);
        assertPlaying(0);
    }

    @Test
    public void seeksAndBlinksWhilePaused() {
        open(null);
        tap(0);
        SeekBar bar = (SeekBar) view(R.id.seekbar);
        assertEquals(DURATION, bar.getMax());
        assertEquals(TimeFormatter.format(DURATION), text(R.id.time_total));
        click(R.id.pause);
        // Simulates a user drag (fromUser true) to 1500 ms of the 3000 ms track; services.run lets
        // the seek reach AudioService before the position is read.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1500, true);
        services.run();
        assertEquals(1500, audio.getPosition());
        assertEquals("0:01", text(R.id.time_current));
        // Each timeVisibility call moves the clock by half a second, so two readings that differ
        // show the label toggling while paused.
        assertNotEquals(timeVisibility(), timeVisibility());
        click(R.id.play);
        assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());
    }

    @Test
    public void blinksAfterRotationWhilePausedAndIsSteadyWhenStopped() {
        open(null);
        tap(0);
        click(R.id.pause);
        // The new activity reads the paused state from the service and starts blinking again
        // without a tap.
        recreate();
        assertTrue(audio.isPaused());
        assertNotEquals(timeVisibility(), timeVisibility());
        menu(R.id.stop);
        // Two equal VISIBLE readings half a second apart show that stopping ends the blink and
        // leaves the label shown.
        assertEquals(View.VISIBLE, timeVisibility());
        assertEquals(View.VISIBLE, timeVisibility());
    }

    @Test
    public void stopsBlinkingWhileStoppedAndBlinksAgainOnReturn() {
        open(null);
        tap(0);
        click(R.id.pause);
        // While the activity is stopped, the label stays visible even though playback is still
        // paused.
        controller.pause().stop();
        assertEquals(View.VISIBLE, timeVisibility());
        assertEquals(View.VISIBLE, timeVisibility());
        controller.restart().resume();
        // After the restart, settle lets the screen catch up with the paused service before the
        // blink is checked again.
        settle();
        assertNotEquals(timeVisibility(), timeVisibility());
    }

    @Test
    public void shuffleFromIndicatorAndMenuIsKept() {
        open(null);
        tap(0);
        click(R.id.indicator_shuffle);
        // The indicator switches shuffle on in one click and announces it with a toast.
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getPlaylist().shuffleMode);
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getPlaylist().shuffleMode);
        menu(R.id.shuffle_mode_on);
        // After the recreate, the options menu is rebuilt from the kept mode, so the check mark
        // and the service's mode must agree.
        recreate();
        assertTrue(optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
    }

    @Test
    public void repeatFromIndicatorAndMenuIsKeptAndApplied() {
        open(null);
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        tap(0);
        // 3500 ms runs the 3000 ms track past its end; with repeat-current on, track 0 is the one
        // playing again.
        services.runFor(Duration.ofMillis(DURATION + 500));
        assertPlaying(0);
        menu(R.id.repeat_mode_all);
        recreate();
        assertTrue(optionsMenu().findItem(R.id.repeat_mode_all).isChecked());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
    }

    @Test
    public void showsWhatIsPlaying() {
        open(null);
        tap(1);
        assertEquals(titles()[1], text(R.id.track_title));
        click(R.id.next);
        assertEquals(titles()[2], text(R.id.track_title));
    }

    @Test
    public void showsTheTagsOfAnAssetTrack() throws Exception {
        open(null);
        // The tagged asset's row depends on the screen's playlist, so it is looked up rather than
        // fixed.
        int row = tagTones();
        contextAction(row, INFO);
        View info = trackInfoDialog();
        assertEquals("Sine Band", textIn(info, R.id.artist_text));
        assertEquals("Test Tones", textIn(info, R.id.album_text));
        assertEquals("2020", textIn(info, R.id.year_text));
    }

    @Test
    public void showsTheTagsOfAnAssetTrackAfterRotatingWhileTheyAreRead() throws Exception {
        open(null);
        int row = tagTones();
        pick(row, INFO);
        controller.recreate();
        activity().showDialog(3); // what Android does for a managed dialog, and Robolectric leaves out
        assertEquals("Sine Band", textIn(trackInfoDialog(), R.id.artist_text));
    }

    @Test
    public void showsTheStatisticsOfAStream() throws Exception {
        open(null);
        // StreamInfo.parse splits this body at the first six commas: 12 current, 1 status, 40
        // peak, 100 max, 30 unique and 128 bitrate listeners, leaving "Live, Song" whole as the
        // song title.
        String url = serve7Html("<html><body>12,1,40,100,30,128,Live, Song</body></html>");
        AudioItem item = adapter().getItem(0);
        // The stream URL points at the local server; the statistics request goes to /7.html on the
        // same host and port.
        item.uri = url;
        // The loop leaves the item with the last live-stream type in enum order, whichever that
        // is.
        for (AudioItem.ItemType type : AudioItem.ItemType.values()) {
            if (type.isLiveStream()) {
                item.type = type;
            }
        }
        contextAction(0, INFO);
        View info = trackInfoDialog();
        assertTrue(textIn(info, R.id.title_text).endsWith("Live, Song"));
        // The listener line is formatted from the current (12) and unique (30) counts of the page.
        assertTrue(textIn(info, R.id.shoutcast_text).contains(
                app.getString(R.string.metadata_current_listeners, 12, 30)));
    }

    @Test
    public void setsRingtoneNotificationAndAlarmAfterThePermissionSteps() {
        // Storage must be mounted writable for the ringtone work, and the fake media provider is
        // registered under the plain authority and under the "0@" form, so both reach the same
        // provider.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        SetRingtoneServiceTest.MediaProvider media = new SetRingtoneServiceTest.MediaProvider();
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, media);
        ShadowContentResolver.registerProviderInternal("0@" + MediaStore.AUTHORITY, media);
        // Write-settings starts denied, so the first context action has to pass the confirm dialog
        // and the system settings screen.
        writeSettings(AppOpsManager.MODE_ERRORED);
        open(null);
        contextAction(0, 1);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // The positive button opened the system's write-settings screen for a result, which is
        // replayed below.
        Intent settings = shadowOf(activity()).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED); // the user allows it on the system screen
        shadowOf(activity()).receiveResult(settings, Activity.RESULT_OK, null);
        // The result is followed by a storage permission request, whose code is echoed back as
        // granted.
        int code = shadowOf(activity()).getLastRequestedPermission().requestCode;
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity().onRequestPermissionsResult(code, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // Lets the work started by the granted request finish before the other two rows are set.
        services.run();
        contextAction(1, 2);
        contextAction(2, 3);
        // Rows 0, 1 and 2 received context groups 1, 2 and 3 above, and each of the three default
        // sound types must now be set.
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void sharesWhatIsPlayingAndATrack() {
        open(null);
        tap(1);
        menu(R.id.share);
        // shared consumes the next started activity, so the two shares are read in order.
        assertTrue(shared().contains(titles()[1]));
        contextAction(2, SHARE);
        assertTrue(shared().contains(titles()[2]));
    }

    @Test
    public void goesToTheCurrentTrack() {
        open(null);
        menu(R.id.goto_current_track);
        // No row has been tapped yet, so the menu entry can only announce that nothing is playing.
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void keepsItsStateAcrossRotationAndRestart() throws Exception {
        open(null);
        tap(1);
        contextAction(0, INFO);
        // The dialog's title text is kept, so the same dialog must appear after the rotation.
        String info = textIn(trackInfoDialog(), R.id.title_text);
        recreate();
        assertEquals(info, textIn(trackInfoDialog(), R.id.title_text));
        assertEquals(Arrays.asList(titles()), rows());
        assertEquals(titles()[1], text(R.id.track_title));
        controller.pause().stop();
        // Run between stop and restart, so the queued service work finishes while the screen is in
        // the background.
        services.run();
        controller.restart().resume();
        services.run();
        assertEquals(Arrays.asList(titles()), rows());
        assertEquals(titles()[1], text(R.id.track_title));
        assertPlaying(1);
    }

    // --- the screen as the user sees it (TrackInfoFailuresTest uses these too)

    void open(Intent extras) {
        try {
            // The parameter must name an activity class in the package; anything else fails the
            // test with an AssertionError.
            Class<? extends Activity> type = Class.forName("com.VelviFen." + screen).asSubclass(Activity.class);
            Intent intent = new Intent(app, type);
            if (extras != null) {
                intent.putExtras(extras);
            }
            // setup() takes the activity through create, start, resume and becoming visible before
            // settle runs.
            controller = Robolectric.buildActivity(type, intent).setup();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        settle();
    }

    private void recreate() {
        controller.recreate();
        settle();
    }

    /** Lets the services work and a frame pass, so the list lays out its rows. */
    void settle() {
        services.run();
        services.runFor(Duration.ofMillis(50));
    }

    Activity activity() {
        return controller.get();
    }

    private View view(int id) {
        return activity().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    static String textIn(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    PlaylistAdapter adapter() {
        return (PlaylistAdapter) ((RecyclerView) view(R.id.recycler)).getAdapter();
    }

    /** The current time's visibility after another half second (one blink period). */
    private int timeVisibility() {
        // The half second matches one blink step, so consecutive calls sample both phases.
        services.runFor(Duration.ofMillis(500));
        return view(R.id.time_current).getVisibility();
    }

    private View row(int position) {
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, so callers
        // settle before reading rows.
        return ((RecyclerView) view(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter().getItemCount(); i++) {
            // Each row's item view is itself a TextView that shows the title.
            rows.add(((TextView) row(i)).getText().toString());
        }
        return rows;
    }

    private String[] titles() {
        // getIdentifier returns 0 for a screen without "<screen>_track_titles", and getStringArray
        // then throws.
        return app.getResources().getStringArray(
                app.getResources().getIdentifier(screen + "_track_titles", "array", app.getPackageName()));
    }

    private String string(String name) {
        return app.getString(app.getResources().getIdentifier(name, "string", app.getPackageName()));
    }

    private void tap(int position) {
        row(position).performClick();
        settle();
    }

    private void click(int id) {
        view(id).performClick();
        settle();
    }

    private void menu(int id) {
        shadowOf(activity()).clickMenuItem(id);
        settle();
    }

    private Menu optionsMenu() {
        // The PopupMenu only supplies an empty Menu; create and prepare both run so the check
        // marks reflect current state.
        Menu menu = new PopupMenu(activity(), null).getMenu();
        activity().onCreateOptionsMenu(menu);
        activity().onPrepareOptionsMenu(menu);
        return menu;
    }

    /** Long-presses a row and picks the context-menu entry of the given group. */
    void contextAction(int position, int group) {
        pick(position, group);
        settle();
    }

    /** contextAction, with the work that the entry starts still waiting. */
    private void pick(int position, int group) {
        row(position).performLongClick();
        // The latest dialog is taken as the context menu that the long click opened.
        android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter entries = menu.getListView().getAdapter();
        for (int i = 0; i < entries.getCount(); i++) {
            if (((MenuItem) entries.getItem(i)).getGroupId() == group) {
                ((ShadowAlertDialog) shadowOf(menu)).clickOnItem(i);
                return;
            }
        }
        // Reached when no entry has the group, e.g. a screen whose context menu omits the action.
        throw new AssertionError("no context-menu entry of group " + group);
    }

    private void assertPlaying(int position) {
        assertTrue(audio.isPlaying());
        assertEquals(titles()[position], audio.getCurrentItem().title);
    }

    private String shared() {
        Intent send = shadowOf(activity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** The system's "modify system settings" switch of this app (what Settings.System.canWrite reads). */
    private void writeSettings(int mode) {
        // Sets the app op for this app's uid and package, which is the check that
        // Settings.System.canWrite makes.
        shadowOf(app.getSystemService(AppOpsManager.class))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    /** Waits for the track-info dialog (a background lookup fills it) and gives its view. */
    View trackInfoDialog() throws Exception {
        // The title view appears only once the lookup has filled the dialog, so a dialog that is
        // shown but still empty does not count.
        until(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
    }

    private void until(Callable<Boolean> condition) throws Exception {
        // At most 200 steps of 50 ms, which is ten seconds of run time; the final assert fails if
        // the condition still does not hold.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            services.runFor(Duration.ofMillis(50));
        }
        assertTrue(condition.call());
    }

    /**
     * Gives tone_440.mp3 its tags (the shadow retriever reads none) and returns its row. Assets
     * are told apart by their offset in the resource APK.
     */
    private int tagTones() throws Exception {
        // Maps every file descriptor to "asset@" plus its offset, so the metadata added below
        // matches the source the app's retriever sets from the same asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        DataSource source;
        try (AssetFileDescriptor tone = app.getAssets().openFd("tones/tone_440.mp3")) {
            // Only the start offset is needed, and try-with-resources closes the descriptor right
            // after reading it.
            source = DataSource.toDataSource("asset@" + tone.getStartOffset());
        }
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone A");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sine Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Test Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        for (int i = 0; i < adapter().getItemCount(); i++) {
            // Rows are found by their URI ending, since titles differ between screens.
            if (adapter().getItem(i).uri.endsWith("tone_440.mp3")) {
                return i;
            }
        }
        throw new AssertionError("no tone_440.mp3 in " + screen);
    }

    /** Starts a statistics server on this machine and gives the URL of a stream on it. */
    private String serve7Html(String page) throws Exception {
        // Port 0 lets the system choose a free port, which the returned URL reads back from the
        // server's address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            // The declared length is the byte count of the UTF-8 body, so a multi-byte title still
            // has the right Content-Length.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }
}
