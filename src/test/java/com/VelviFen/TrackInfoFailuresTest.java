package com.VelviFen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Track info when the lookup fails, on the screens whose lookups go through their own helpers
 * (stream listener, tag listener, asset fallback): a stream without statistics is remembered and
 * not asked again, and an asset that cannot be opened closes the progress dialog.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TrackInfoFailuresTest {
    private static final int INFO = 6;

    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][]{
            {"Audio273944", false}, {"Audio273947", true}, {"Audio273956", false}, {"Audio273958", true}});
    }

    private final String screen;
    private final boolean titleWithoutAsset;
    private Services services;
    private ActivityController<? extends Activity> controller;
    private HttpServer server;
    private volatile int requests;

    public TrackInfoFailuresTest(String screen, boolean titleWithoutAsset) {
        this.screen = screen;
        this.titleWithoutAsset = titleWithoutAsset;
    }

    @Before
    public void setUp() throws Exception {
        services = new Services();
        services.bindable(AudioService.class);
        controller = Robolectric.buildActivity(
                Class.forName("com.VelviFen." + screen).asSubclass(Activity.class)).setup();
        settle();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        services.run();
        services.destroyAll();
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void aStreamWithoutStatisticsIsShownByTitleAndNotAskedAgain() throws Exception {
        AudioItem item = item(0);
        item.uri = serveNotFound();
        for (AudioItem.ItemType type : AudioItem.ItemType.values()) {
            if (type.isLiveStream()) {
                item.type = type;
            }
        }
        lookUp(0);
        View info = infoDialog();
        assertEquals(item.title, text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        lookUp(0);
        assertEquals(item.title, text(infoDialog(), R.id.title_text));
        assertEquals(1, requests);
    }

    @Test
    public void anAssetThatCannotBeOpenedClosesTheProgressDialog() throws Exception {
        AudioItem item = item(0);
        item.uri = "tones/missing.mp3";
        lookUp(0);
        if (titleWithoutAsset) {
            View info = infoDialog();
            assertEquals(item.title, text(info, R.id.title_text));
            assertEquals(item.description, text(info, R.id.description_text));
            assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        } else {
            assertFalse(infoShowing());
        }
        // Robolectric's removeDialog forgets the managed dialog without dismissing it.
        assertNull(shadowOf(controller.get()).getDialogById(3));
    }

    private void settle() {
        services.run();
        services.runFor(Duration.ofMillis(50));
    }

    private RecyclerView list() {
        return (RecyclerView) controller.get().findViewById(R.id.recycler);
    }

    private AudioItem item(int position) {
        return ((PlaylistAdapter) list().getAdapter()).getItem(position);
    }

    /** Long-presses the row and picks its track-info entry. */
    private void lookUp(int position) {
        list().findViewHolderForAdapterPosition(position).itemView.performLongClick();
        android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter entries = menu.getListView().getAdapter();
        for (int i = 0; i < entries.getCount(); i++) {
            if (((MenuItem) entries.getItem(i)).getGroupId() == INFO) {
                ((ShadowAlertDialog) shadowOf(menu)).clickOnItem(i);
                settle();
                return;
            }
        }
        throw new AssertionError("no track-info entry");
    }

    /** Waits for the track-info dialog and gives its view. */
    private View infoDialog() {
        for (int i = 0; i < 200 && !infoShowing(); i++) {
            services.runFor(Duration.ofMillis(50));
        }
        assertTrue(infoShowing());
        return ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
    }

    private static boolean infoShowing() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof android.support.v7.app.AlertDialog && dialog.isShowing()
                && dialog.findViewById(R.id.title_text) != null;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** A stream server on this machine that has no statistics page. */
    private String serveNotFound() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests++;
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }
}
