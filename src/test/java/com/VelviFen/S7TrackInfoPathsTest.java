package com.VelviFen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;
import java.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * Track-info paths the shared screen tests do not take: Audio273938's two failure paths, and
 * Audio273942's own fallback and error helpers (ShowTrackInfoTask, TrackInfoErrorTask).
 */
@RunWith(RobolectricTestRunner.class)
public class S7TrackInfoPathsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Services services;
    private ActivityController<? extends Activity> controller;
    private Activity activity;

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        services = new Services();
        services.bindable(AudioService.class);
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        services.run();
        services.destroyAll();
    }

    @Test
    public void audio273938ToastsAndClosesTheProgressOnBothFailures() {
        open(Audio273938.class);
        infoOnMissingAsset();
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertFalse(progressShowing());

        activity.showDialog(3); // the progress dialog with no item pending (restored after the lookup ended)
        settle();
        assertEquals(app.getString(R.string.unable_to_get_current_track), ShadowToast.getTextOfLatestToast());
        assertFalse(progressShowing());
    }

    @Test
    public void audio273942ShowsTheItemWhenTheAssetIsMissingAndReportsANoItemLookup() {
        open(Audio273942.class);
        AudioItem item = infoOnMissingAsset();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info instanceof android.support.v7.app.AlertDialog && info.isShowing());
        assertEquals(item.title, ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals(item.description, ((TextView) info.findViewById(R.id.description_text)).getText().toString());
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        assertFalse(progressShowing());

        activity.showDialog(3);
        settle();
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertFalse(progressShowing());
    }

    private void open(Class<? extends Activity> screen) {
        controller = Robolectric.buildActivity(screen).setup();
        activity = controller.get();
        settle();
    }

    private void settle() {
        services.run();
        services.runFor(Duration.ofMillis(50));
    }

    /** Points the first row at an asset that is not there and asks for its track info. */
    private AudioItem infoOnMissingAsset() {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        AudioItem item = ((PlaylistAdapter) list.getAdapter()).getItem(0);
        item.uri = "tones/missing.mp3";
        list.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter entries = menu.getListView().getAdapter();
        for (int i = 0; i < entries.getCount(); i++) {
            if (((MenuItem) entries.getItem(i)).getGroupId() == 6) {
                ((ShadowAlertDialog) shadowOf(menu)).clickOnItem(i);
            }
        }
        settle();
        return item;
    }

    /** Robolectric's removeDialog only forgets the managed dialog (it does not dismiss it). */
    private boolean progressShowing() {
        return shadowOf(activity).getDialogById(3) != null;
    }
}
