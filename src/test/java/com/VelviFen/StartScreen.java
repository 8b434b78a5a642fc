package com.VelviFen;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (README): builds one screen in Robolectric, with Services playing the
 * system's part, lets its playlist load and prints what the screen shows. It asserts nothing.
 * {@code mvn -B -q test -Dtest=StartScreen -Dscreen=Audio273939}
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreen {
    @Test
    public void start() throws Exception {
        String screen = System.getProperty("screen", "Audio273939");
        Services services = new Services();
        services.bindable(AudioService.class);
        Activity activity = Robolectric.buildActivity(
                Class.forName("com.VelviFen." + screen).asSubclass(Activity.class)).setup().get();
        services.run();
        services.runFor(Duration.ofMillis(100)); // a frame, so the list lays out its rows

        StringBuilder out = new StringBuilder();
        out.append(screen).append(": ").append(activity.getTitle()).append('\n');
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView row = (TextView) list.getChildAt(i);
            out.append(row.isActivated() ? "  > " : "    ").append(row.getText()).append('\n');
        }
        out.append("Now playing: ").append(text(activity, R.id.track_title))
                .append("  [").append(text(activity, R.id.time_current)).append(" / ")
                .append(text(activity, R.id.time_total)).append("]\n");
        System.out.print(out);
    }

    private static CharSequence text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText();
    }
}
