/*
 * Checks the Track info dialog that the activity shows from a row's context menu, for a live
 * stream, an asset, a remote file and missing.wav. The static launch and choose helpers, also used
 * by RingtoneTest, save a playlist file and start the activity, then long-press a row and pick a
 * menu entry by group. A local HTTP server answers /7.html with whatever page holds, after waiting
 * on the hold latch, so tests choose the reply and can keep the loader waiting. shown and
 * assertDialog wait through ServiceHost for showingTrackInfo and read the dialog's fields.
 * ManagedDialogs routes dialogs through Android's own managed-dialog code so they survive
 * recreation.
 */
package com.mivorio.chikhchoadev786971.app893464;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.ForType;

import java.io.DataOutputStream;
import java.io.FileDescriptor;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

// Track info from the row's context menu, for each kind of track
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrackInfoTest.ManagedDialogs.class)
public class TrackInfoTest {
    /**
     * Asset folder of the playlist, set as the builder's namespace and used by RingtoneTest to
     * read the asset's bytes.
     */
    static final String FOLDER = "Audio465810/playlist_893464_786971_465810";
    /**
     * The dialog joins its lines with the platform separator, so expected strings are built with
     * it too.
     */
    private static final String NL = System.getProperty("line.separator");
    /**
     * Eighty lines, long enough for the description to scroll; the recreation test scrolls it by
     * 120 pixels.
     */
    private static final String LONG = String.join(NL, Collections.nCopies(80, "More about it."));
    private ServiceHost host;
    private HttpServer server;
    private String base;
    /**
     * volatile because the server's handler thread reads page and hold while the test thread
     * replaces them.
     */
    private volatile String page = "";
    /**
     * A count of zero lets requests through at once; a test swaps in a latch of one to stall the
     * server until it counts down.
     */
    private volatile CountDownLatch hold = new CountDownLatch(0);
    private ActivityController<Audio465810> controller;

    // Saves the playlist the manager loads at start, launches A and waits for its rows
    static ActivityController<Audio465810> launch(ServiceHost host, String[] files, String[] titles,
            String[] descriptions, String[] types) throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.namespace = FOLDER;
        builder.activityClassName = Audio465810.class.getName();
        builder.addTracks(files, titles, descriptions, types);
        // Mode 0 is MODE_PRIVATE, which replaces any earlier file; writing before the activity is
        // built means its first load finds these tracks.
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput("Audio465810_playlist.json", 0))) {
            new Playlist.PlaylistLoader(builder.build()).writeTo(out);
        }
        ActivityController<Audio465810> controller = Robolectric.buildActivity(Audio465810.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        RecyclerView list = controller.get().findViewById(R.id.recycler);
        // Waits until the adapter holds every saved track: four rows in setUp, three in
        // RingtoneTest.
        assertTrue(host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == files.length, 10000));
        return controller;
    }

    // Long-presses the row and picks the entry of the group from its context menu; false if none
    static boolean choose(Activity activity, int row, int group) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Scrolling first gives the row a bound view holder; findViewHolderForAdapterPosition
        // returns null for a row that is not laid out.
        list.scrollToPosition(row);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(list.findViewHolderForAdapterPosition(row).itemView.performLongClick());
        // The context menu shows as an AlertDialog list whose entries are the MenuItems
        // themselves.
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < menu.getCount(); i++)
            if (((MenuItem) menu.getItemAtPosition(i)).getGroupId() == group)
                return menu.performItemClick(null, i, i) || true;
        return false;
    }

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            try {
                // Waits up to ten seconds for hold, then answers anyway, so a latch left closed
                // slows a test but never hangs it.
                hold.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        host = new ServiceHost(RuntimeEnvironment.getApplication());
        // Rows: 0 is the live stream at base, 1 the asset, 2 a remote file on the same server and
        // 3 missing.wav with the long description.
        controller = launch(host, new String[]{base + "/;stream.mp3", "tone_a.wav", base + "/song.mp3", "missing.wav"},
                new String[]{"Radio", "Tone A", "Song", "Missing"}, new String[]{"Live radio", "440 Hz", "", LONG},
                new String[]{"LIVE_STREAM", "ASSET", "REMOTE", "ASSET"});
    }

    @After
    public void tearDown() {
        // Opening hold first releases any request still waiting, so the server's handler thread
        // isn't left blocked.
        hold.countDown();
        server.stop(0);
        host.shutdown();
    }

    private Dialog shown() {
        // The activity sets showingTrackInfo once the info dialog is up; stepping the host lets
        // the loader's work finish meanwhile.
        assertTrue(host.runUntil(() -> controller.get().showingTrackInfo, 10000));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // Returns null for a hidden field, so tests assert null where a section isn't shown.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    // Waits for the Track info dialog, checks what it shows and closes it
    private void assertDialog(String title, String stream, String description) {
        Dialog dialog = shown();
        assertEquals(title, text(dialog, R.id.title_text));
        assertEquals(stream, text(dialog, R.id.shoutcast_text));
        assertEquals(description, text(dialog, R.id.description_text));
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Both the dialog and the activity's flag must be gone, so a later choose starts afresh.
        assertFalse(dialog.isShowing() || controller.get().showingTrackInfo);
    }

    @Test
    public void liveStreamShowsTheServersStatistics() {
        // The comma fields map, in order, to listeners 12, status 1 shown as online, peak 40, max
        // 100, unique 9 and bitrate 128; the remaining text, comma included, becomes the song
        // line.
        page = "<html><body>12,1,40,100,9,128,Artist - Song, live</body></html>";
        assertTrue(choose(controller.get(), 0, 6));
        assertDialog("Radio" + NL + NL + "Artist - Song, live", "Stream online" + NL + "Listeners: 12 (9 unique)" + NL
                + "Peak listeners: 40" + NL + "Max listeners: 100" + NL + "Bitrate: 128 kbps", "Live radio");
    }

    @Test
    public void anotherPageOrNoAnswerShowsTitleAndDescription() {
        // A body without the comma fields shows only the title and description, and so does no
        // answer at all once the server is stopped.
        page = "<html><body>Server is busy, try later</body></html>";
        choose(controller.get(), 0, 6);
        assertDialog("Radio", null, "Live radio");
        server.stop(0);
        choose(controller.get(), 0, 6);
        assertDialog("Radio", null, "Live radio");
    }

    @Test
    public void assetAndRemoteTracksShowTheirMetadata() {
        // Every file descriptor source reads as the asset's
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(new FileDescriptor(), 0, 0),
                MediaMetadataRetriever.METADATA_KEY_TITLE, "Concert A");
        DataSource remote = DataSource.toDataSource(base + "/song.mp3", new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_TITLE, "Far Song");
        // A bitrate of 191999 shows as 192 kbps, so the dialog rounds rather than truncates, which
        // would give 191.
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_BITRATE, "191999");

        choose(controller.get(), 1, 6);
        // A shows a file's bitrate in its stream lines, with status 0 and no listeners
        String stream = "Stream offline" + NL + "Listeners: 0 (0 unique)" + NL + "Peak listeners: 0" + NL
                + "Max listeners: 0" + NL + "Bitrate: ";
        // The asset has no bitrate entry, so its stream lines end in 0 kbps.
        assertDialog("Tone A" + NL + NL + "Concert A", stream + "0 kbps", "440 Hz");
        choose(controller.get(), 2, 6);
        // The song's empty description is hidden, hence null.
        assertDialog("Song" + NL + NL + "Far Song", stream + "192 kbps", null);
        choose(controller.get(), 3, 6);
        // missing.wav yields neither a metadata title nor stream lines, only the title and
        // description.
        assertDialog("Missing", null, LONG);
    }

    @Test
    public void cancelStopsTheLoaderAndTheDialogSurvivesRecreation() {
        // Holding the server keeps the loader waiting, so the dialog is still in its waiting state
        // when it is cancelled.
        hold = new CountDownLatch(1);
        page = "12,1,40,100,9,128,Song";
        choose(controller.get(), 0, 6);
        shadowOf(Looper.getMainLooper()).idle();
        TrackInfoLoader loader = controller.get().trackInfoLoader;
        Dialog waiting = ShadowDialog.getLatestDialog();
        waiting.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(loader.isCancelled() && !waiting.isShowing());
        // Releasing the server lets the cancelled loader finish; the extra 500 ms of looper time
        // shows that no info dialog follows it.
        hold.countDown();
        assertTrue(host.runUntil(() -> loader.getStatus() == AsyncTask.Status.FINISHED, 10000));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(ShadowDialog.getLatestDialog() == waiting && !controller.get().showingTrackInfo);

        choose(controller.get(), 3, 6);
        ((ScrollView) shown().findViewById(R.id.scrollview)).scrollTo(0, 120);
        // Recreation runs the activity's save and restore, and the managed dialog must come back
        // scrolled to the 120 px set just above.
        controller.recreate();
        assertEquals(120, ((ScrollView) shown().findViewById(R.id.scrollview)).getScrollY());
        assertDialog("Missing", null, LONG);
    }

    // Robolectric's ShadowActivity prepares a dialog on its first show only and saves none with the
    // activity; this runs Android's own managed dialogs, as A needs them
    @Implements(Audio465810.class)
    public static class ManagedDialogs extends ShadowActivity {
        /**
         * direct = true sends calls to Activity's own code rather than back into this shadow,
         * which would call itself again.
         */
        @ForType(value = Activity.class, direct = true)
        interface Real {
            boolean showDialog(int id, Bundle args);

            void removeDialog(int id);
        }

        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            // Going through Activity's code prepares the dialog on every show and keeps it among
            // the managed dialogs saved with the activity's state.
            return reflector(Real.class, realActivity).showDialog(id, args);
        }

        @Implementation
        protected void removeDialog(int id) {
            // Removing through Activity's code takes the dialog out of the managed set, so
            // recreation doesn't restore it.
            reflector(Real.class, realActivity).removeDialog(id);
        }
    }
}
