/*
 * Runs the app end to end under Robolectric, with native graphics on a 360 by 640 dp mdpi screen.
 * A ServiceHost serves the activity's services while the launcher activity starts, and the run
 * waits until the list has rows. It then prints the toolbar title, each laid-out row, the
 * now-playing title and times, and saves the drawn window as a PNG under target/. Nothing is
 * asserted and runUntil's result is ignored, so the output shows whatever the screen holds after
 * at most ten seconds.
 */
package com.mivorio.chikhchoadev786971.app893464;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import android.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app with Robolectric as its host: launches the launcher activity, runs the services
 * it starts and binds, prints what the screen shows and writes a screenshot under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class Start {
    @Test
    public void start() throws Exception {
        // The media decoder: every source reads as a two-second track
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        Application app = RuntimeEnvironment.getApplication();
        ServiceHost host = new ServiceHost(app);
        // The launch intent comes from the manifest's launcher entry, as a home screen would send
        // it.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() takes the activity through create, start, resume and becoming visible.
        Activity activity = Robolectric.buildActivity(Audio465810.class, launch).setup().get();
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Stepping the host lets the started services run while waiting for the list's first row.
        host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0, 10000);
        // A further 100 ms of main-looper time lets layout and posted updates settle before the
        // views are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        System.out.println("Title: " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        // Only rows laid out as children are printed, not every item in the adapter.
        for (int ndx = 0; ndx < list.getChildCount(); ++ndx) {
            View row = list.getChildAt(ndx);
            System.out.println("Row " + ndx + ": " + text(row, R.id.row_title) + " | " + text(row, R.id.row_description));
        }
        // Searches from the decor view, since these views sit outside the list.
        System.out.println("Now playing: " + text(activity.getWindow().getDecorView(), R.id.track_title));
        System.out.println("Time: " + text(activity.getWindow().getDecorView(), R.id.time_current)
                + " / " + text(activity.getWindow().getDecorView(), R.id.time_total));

        View decor = activity.getWindow().getDecorView();
        // The bitmap matches the decor's laid-out size: 360 by 640 dp at mdpi is 360 by 640
        // pixels.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The relative path resolves against the test's working directory.
        File file = new File("target/start-screenshot.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    private static String text(View parent, int id) {
        TextView view = (TextView) parent.findViewById(id);
        // An empty string for a missing view keeps the printout going on layouts that lack it.
        return view == null ? "" : view.getText().toString();
    }
}
