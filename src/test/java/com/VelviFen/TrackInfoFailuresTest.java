package com.VelviFen;

import static com.VelviFen.ScreenJobsTest.INFO;
import static com.VelviFen.ScreenJobsTest.textIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Track info when the lookup fails, on every screen (each does it in its own code): a stream whose
 * statistics page fails is shown by its title and not asked again, and when an asset cannot be
 * opened or nothing is pending the progress dialog closes, with what each screen shows then.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TrackInfoFailuresTest {
    private static final int PROGRESS = 3;
    /** The screen shows the item's own title and description. */
    private static final int ITEM = -1;

    /**
     * Screen; what it shows when the asset cannot be opened (the item, a toast, or 0: nothing); its
     * toast when nothing is pending (0: none).
     */
    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][]{
            {"Audio273114", ITEM, 0}, {"Audio273138", ITEM, 0}, {"Audio273180", ITEM, 0},
            {"Audio273186", ITEM, 0}, {"Audio273188", ITEM, 0}, {"Audio273202", 0, 0},
            {"Audio273938", R.string.unable_to_get_track_info, R.string.unable_to_get_current_track},
            {"Audio273939", ITEM, 0}, {"Audio273940", R.string.error_could_not_get_selected_item, 0},
            {"Audio273942", ITEM, R.string.unable_to_get_track_info},
            {"Audio273944", 0, 0}, {"Audio273947", ITEM, 0}, {"Audio273956", 0, 0},
            {"Audio273958", ITEM, R.string.unable_to_get_track_info}});
    }

    /** Opens the screen and works it as the user does, with ScreenJobsTest's setup and helpers. */
    private final ScreenJobsTest screen;
    private final int assetFailure;
    private final int nothingPending;
    private HttpServer server;

    public TrackInfoFailuresTest(String screen, int assetFailure, int nothingPending) {
        this.screen = new ScreenJobsTest(screen);
        this.assetFailure = assetFailure;
        this.nothingPending = nothingPending;
    }

    @Before
    public void setUp() {
        screen.setUp();
        screen.open(null);
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
        screen.tearDown();
    }

    @Test
    public void aStreamWhoseStatisticsFailIsShownByTitleAndNotAskedAgain() throws Exception {
        AtomicInteger asked = new AtomicInteger();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            asked.incrementAndGet();
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        AudioItem item = screen.adapter().getItem(0);
        item.uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
        item.type = AudioItem.ItemType.STREAM;
        for (int lookup = 0; lookup < 2; lookup++) {
            screen.contextAction(0, INFO);
            View info = screen.trackInfoDialog();
            assertEquals(item.title, textIn(info, R.id.title_text));
            assertEquals(item.description, textIn(info, R.id.description_text));
            assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
            ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                    .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            screen.settle();
        }
        assertEquals(1, asked.get());
    }

    @Test
    public void anAssetThatCannotBeOpenedClosesTheProgress() throws Exception {
        AudioItem item = screen.adapter().getItem(0);
        item.uri = "tones/missing.mp3";
        screen.contextAction(0, INFO);
        if (assetFailure == ITEM) {
            View info = screen.trackInfoDialog();
            assertEquals(item.title, textIn(info, R.id.title_text));
            assertEquals(item.description, textIn(info, R.id.description_text));
            assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        } else {
            Dialog latest = ShadowDialog.getLatestDialog();
            assertFalse(latest.isShowing() && latest.findViewById(R.id.title_text) != null);
            assertToast(assetFailure);
        }
        assertProgressClosed();
    }

    @Test
    public void aLookupWithNothingPendingClosesTheProgress() {
        screen.activity().showDialog(PROGRESS);
        screen.settle();
        assertToast(nothingPending);
        assertProgressClosed();
    }

    private void assertToast(int text) {
        if (text == 0) {
            assertNull(ShadowToast.getLatestToast());
        } else {
            assertEquals(RuntimeEnvironment.getApplication().getString(text),
                    ShadowToast.getTextOfLatestToast());
        }
    }

    /** Robolectric's removeDialog only forgets the managed dialog (it does not dismiss it). */
    private void assertProgressClosed() {
        assertNull(shadowOf(screen.activity()).getDialogById(PROGRESS));
    }
}
