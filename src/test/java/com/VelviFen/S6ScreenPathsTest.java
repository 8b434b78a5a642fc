package com.VelviFen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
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
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Paths of Audio273186, Audio273188 and Audio273202 that the screen-job tests do not take: the
 * time blink when the screen binds to a paused service, and each screen's own handling of a
 * stream whose statistics page fails.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class S6ScreenPathsTest {
    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][]{{Audio273186.class}, {Audio273188.class}, {Audio273202.class}});
    }

    private final Class<? extends Activity> screen;
    private final Application app = RuntimeEnvironment.getApplication();
    private final Services services = new Services();
    private ActivityController<? extends Activity> controller;

    public S6ScreenPathsTest(Class<? extends Activity> screen) {
        this.screen = screen;
    }

    /** Ends the screen and its services, whose receivers would otherwise hear the next test. */
    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        services.destroyAll();
    }

    @Test
    public void blinksAfterRotationWhilePausedAndIsSteadyWhenStopped() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        AudioService audio = services.bindable(AudioService.class);
        open();
        row(0).performClick();
        settle();
        activity().findViewById(R.id.pause).performClick();
        settle();
        controller.recreate();
        settle();
        assertTrue(audio.isPaused());
        assertNotEquals(timeVisibility(), timeVisibility());

        shadowOf(activity()).clickMenuItem(R.id.stop);
        settle();
        assertEquals(View.VISIBLE, timeVisibility());
        assertEquals(View.VISIBLE, timeVisibility());
    }

    @Test
    public void aFailedStreamLookupShowsTheItemAndIsNotAskedAgain() throws Exception {
        AtomicInteger asked = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            asked.incrementAndGet();
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        try {
            services.bindable(AudioService.class);
            open();
            AudioItem item = ((PlaylistAdapter) list().getAdapter()).getItem(0);
            item.uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
            item.type = AudioItem.ItemType.STREAM;
            for (int lookup = 0; lookup < 2; lookup++) {
                View info = trackInfoOf(0);
                assertEquals(item.title, ((TextView) info.findViewById(R.id.title_text)).getText().toString());
                assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
                assertEquals(item.description, ((TextView) info.findViewById(R.id.description_text)).getText().toString());
                ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                        .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                settle();
            }
            assertEquals(1, asked.get());
        } finally {
            server.stop(0);
        }
    }

    private void open() {
        controller = Robolectric.buildActivity(screen, new Intent(app, screen)).setup();
        settle();
    }

    private void settle() {
        services.run();
        services.runFor(Duration.ofMillis(50));
    }

    private Activity activity() {
        return controller.get();
    }

    private RecyclerView list() {
        return (RecyclerView) activity().findViewById(R.id.recycler);
    }

    private View row(int position) {
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    /** The current time's visibility after another half second (one blink period). */
    private int timeVisibility() {
        services.runFor(Duration.ofMillis(500));
        return activity().findViewById(R.id.time_current).getVisibility();
    }

    /** Picks "track info" in the row's context menu and waits for the info dialog. */
    private View trackInfoOf(int position) {
        row(position).performLongClick();
        android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter entries = menu.getListView().getAdapter();
        for (int i = 0; i < entries.getCount(); i++) {
            if (((MenuItem) entries.getItem(i)).getGroupId() == 6) {
                ((ShadowAlertDialog) shadowOf(menu)).clickOnItem(i);
            }
        }
        for (int i = 0; i < 200 && !(ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()); i++) {
            services.runFor(Duration.ofMillis(50));
        }
        return ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
    }
}
