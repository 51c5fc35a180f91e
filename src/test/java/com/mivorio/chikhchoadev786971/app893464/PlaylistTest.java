/*
 * Checks how Audio465810_PlaylistManager loads, expands, saves and reports the playlist, and how
 * Audio465810 shows and changes it. A receiver records each manager broadcast in order as its
 * name, or as name and status, and tests wait for one event or an event count before comparing the
 * whole list. start() builds a fresh ServiceHost and registers the receiver, so shutting the host
 * and calling start() again behaves like a restarted process. The last test exercises
 * Playlist.next and previous directly, with no screen.
 */
package com.mivorio.chikhchoadev786971.app893464;

import static com.mivorio.chikhchoadev786971.app893464.Audio465810_PlaylistManager.setCurrentPlaylist;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mivorio.chikhchoadev786971.app893464.Playlist.RepeatMode;
import com.mivorio.chikhchoadev786971.app893464.Playlist.ShuffleMode;
import com.mivorio.chikhchoadev786971.app893464.Playlist.Trigger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The playlist as Audio465810 shows it and keeps it through Audio465810_PlaylistManager. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private static final String PM = ServiceHost.PREFIX + "Audio465810.PlaylistManager.";
    private static final String EXTRA = ServiceHost.PREFIX + "PlaylistManager.extra.";
    private static final String FILE = "Audio465810_playlist.json";
    private Application app;
    private ServiceHost host;
    // The manager's broadcasts in order, as NAME or NAME:STATUS
    private final List<String> events = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String status = intent.getStringExtra(EXTRA + "STATUS");
            // "broadcast." is 10 characters, so the action PM + "broadcast.PLAYLIST_NOT_LOADED"
            // with status NOT_FOUND is recorded as "PLAYLIST_NOT_LOADED:NOT_FOUND".
            events.add(intent.getAction().substring(PM.length() + 10) + (status != null ? ":" + status : ""));
        }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Clears the static current playlist before the host starts.
        setCurrentPlaylist(null);
        start();
    }

    // The app's process starts: its services and this test's receiver
    private void start() {
        host = new ServiceHost(app);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(PM + "broadcast." + name);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        host.shutdown();
    }

    private ActivityController<Audio465810> launch() {
        // Starts the screen with the package's launch intent, as the launcher would.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(Audio465810.class, intent).setup();
    }

    private Audio465810 launchAndWait(String event) {
        var activity = launch().get();
        waitFor(event);
        return activity;
    }

    private void waitFor(String event) {
        assertTrue(host.runUntil(() -> events.contains(event), 10000));
    }

    private void waitCount(int count) {
        assertTrue(host.runUntil(() -> events.size() == count, 10000));
    }

    private static Playlist playlist(Audio465810 activity) {
        // Reads the playlist object the list's adapter holds, so changes made to it are seen by
        // the screen.
        return ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).playlist;
    }

    // A row as shown: "title | description" and " *" when marked current (bold)
    private static String row(Audio465810 activity, int index) {
        // Idles the main looper so the rows are laid out and styled before they are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        var row = ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(index);
        var title = (TextView) row.findViewById(R.id.row_title);
        // Requires the style to equal BOLD exactly, so a bold italic title is not marked current.
        boolean current = title.getTypeface() != null && title.getTypeface().getStyle() == Typeface.BOLD;
        var text = (TextView) row.findViewById(R.id.row_description);
        // A hidden description gives an empty part, for example "Tone A |  *".
        return title.getText() + " | " + (text.isShown() ? text.getText() : "") + (current ? " *" : "");
    }

    private static void click(Audio465810 activity, int id) {
        activity.findViewById(id).performClick();
    }

    private JSONObject readFile() throws Exception {
        try (InputStream in = app.openFileInput(FILE)) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private void writeFile(String name, String text) throws Exception {
        try (OutputStream out = app.openFileOutput(name, 0)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private Intent pm(String action, String fileName) {
        Intent intent = new Intent(PM + "action." + action, null, app, Audio465810_PlaylistManager.class);
        // An empty name is still a non-null extra, so LOAD with "" sends a FILENAME extra that
        // names no file.
        return fileName != null ? intent.putExtra(EXTRA + "FILENAME", fileName) : intent;
    }

    @Test
    public void openExpandsSavesAndShowsTracks() throws Exception {
        var activity = launchAndWait("PLAYLIST_SAVED");
        // The first launch finds no file, so the manager expands the playlist from the arrays and
        // saves it; the first row is current.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
        assertEquals("Tone A | 440 Hz, 1 second *", row(activity, 0));
        assertEquals("Tone B | 660 Hz, 1 second", row(activity, 1));
        // The saved file stores the third track's file name as its uri.
        assertEquals("tone_c.wav", readFile().getJSONArray("items").getJSONObject(2).getString("uri"));
    }

    @Test
    public void notExpandableShowsStaticPlaylistFromArrays() {
        // With expansion turned off, the screen shows the arrays without the manager: no
        // broadcasts and no refresh item.
        app.getSharedPreferences("Playlist", 0).edit().putBoolean("expandable", false).commit();
        var activity = launch().get();
        // The condition never holds, so the host runs for the full 200 and the result is ignored.
        host.runUntil(() -> false, 200);
        assertEquals("Tone C | 880 Hz, 1 second", row(activity, 2));
        assertTrue(events.isEmpty());
        assertNull(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh));
    }

    @Test
    public void refreshExpandsAndSavesAgainWithSpinner() {
        var activity = launchAndWait("PLAYLIST_SAVED");
        // The file is deleted first, so its presence at the end shows that the refresh saved it
        // again.
        assertTrue(app.deleteFile(FILE));
        events.clear();
        var refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        activity.onOptionsItemSelected(refresh);
        // While the refresh runs, the item shows a progress bar; the bar is removed after the
        // save.
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        waitFor("PLAYLIST_SAVED");
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
        assertNull(refresh.getActionView());
        assertTrue(app.getFileStreamPath(FILE).exists());
    }

    @Test
    public void stopSavesReopenLoadsFreshExpandsStale() throws Exception {
        var controller = launch();
        waitFor("PLAYLIST_SAVED");
        // Two repeat clicks step the mode from OFF to ONE_TRACK and then ALL_TRACKS; one shuffle
        // click turns shuffle on.
        click(controller.get(), R.id.indicator_repeat);
        click(controller.get(), R.id.indicator_repeat);
        click(controller.get(), R.id.indicator_shuffle);
        var before = playlist(controller.get());
        before.setCurrentIndex(2);  // the listener has moved on to the third track
        events.clear();
        // Stopping the screen saves the playlist with its modes.
        controller.pause().stop();
        waitFor("PLAYLIST_SAVED");
        assertEquals("ALL_TRACKS", readFile().getString("repeatMode"));
        controller.destroy();

        // The app's process ends and starts again within the day
        host.shutdown();
        setCurrentPlaylist(null);
        events.clear();
        start();
        controller = launch();
        waitFor("PLAYLIST_SAVED");
        // A fresh file is loaded rather than expanded, and its modes, shuffle order and current
        // track come back.
        assertEquals("PLAYLIST_LOADED", events.get(0));
        var loaded = playlist(controller.get());
        assertEquals(RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(ShuffleMode.SHUFFLE, loaded.playlistMode);
        assertEquals(before.shuffleOrder, loaded.shuffleOrder);
        assertEquals("Tone C | 880 Hz, 1 second *", row(controller.get(), 2));
        events.clear();
        controller.pause().stop().destroy();
        waitFor("PLAYLIST_SAVED");

        // Saved two days ago: stale, so the playlist is expanded again from the arrays
        var json = readFile().put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
        writeFile(FILE, json.toString());
        events.clear();
        var reopened = launchAndWait("PLAYLIST_EXPANDED");
        assertEquals("PLAYLIST_NOT_LOADED:STALE", events.get(0));
        assertEquals(0, playlist(reopened).currentTrack);
    }

    @Test
    public void modesAndPrevNextWithoutPlayer() {
        // No player: the audio service cannot be bound
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioService.class));
        var activity = launchAndWait("PLAYLIST_EXPANDED");
        var playlist = playlist(activity);
        // With the service unbindable, the service never receives a playlist, while the screen
        // still changes its own.
        assertNull(host.service(AudioService.class).getPlaylist());
        var prefs = app.getSharedPreferences("com.mivorio.sampleuser100001.app893464.AudioActivity", 0);
        String[] toasts = {"Repeating the current track", "Repeating all tracks", "Repeat is off"};
        RepeatMode[] modes = {RepeatMode.ONE_TRACK, RepeatMode.ALL_TRACKS, RepeatMode.OFF};
        // Each repeat click moves one step through ONE_TRACK, ALL_TRACKS and OFF, shows a toast,
        // and stores the mode's name in the preferences.
        for (int i = 0; i < 3; i++) {
            click(activity, R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], playlist.repeatMode);
            assertEquals(modes[i].name(), prefs.getString("REPEAT_MODE", null));
        }
        click(activity, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(ShuffleMode.SHUFFLE, playlist.playlistMode);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        click(activity, R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));

        // Without a player, next and previous move the screen's current row: from 0, two nexts
        // reach 2 and one previous goes back to 1.
        click(activity, R.id.next);
        click(activity, R.id.next);
        assertEquals("Tone C | 880 Hz, 1 second *", row(activity, 2));
        click(activity, R.id.prev);
        assertEquals("Tone B | 660 Hz, 1 second *", row(activity, 1));

        // The menu entries set the same modes and preferences as the indicators.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on));
        assertEquals(ShuffleMode.SHUFFLE, playlist.playlistMode);
    }

    @Test
    public void shareFromMenuAndRowAndGotoCurrentTrack() {
        var activity = launchAndWait("PLAYLIST_EXPANDED");
        activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(R.id.share));
        var sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The share text names the current track.
        assertEquals("Listening to Tone A", sent.getStringExtra(Intent.EXTRA_TEXT));

        // A long press on the second row opens the context menu for that row
        row(activity, 1);
        assertTrue(((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(1).performLongClick());
        var menu = ShadowAlertDialog.getLatestAlertDialog();
        var items = menu.getListView().getAdapter();
        // Finds the Share entry by its title instead of relying on its position in the menu.
        int share = 0;
        while (!"Share".equals(((MenuItem) items.getItem(share)).getTitle().toString()))
            share++;
        shadowOf(menu).clickOnItem(share);
        assertEquals("Listening to Tone B", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        // Nothing has been played here, so going to the current track only shows a toast.
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void managerOutcomesWithStatusAndCancel() throws Exception {
        // A screen opened while the manager expands starts no load and spins until ERROR_EXPANDING
        app.getSharedPreferences("com.mivorio.sampleuser.app893464.Audio465810.PlaylistManager", 0)
                .edit().putString("STATUS", "EXPANDING").commit();
        var controller = launch();
        var refresh = shadowOf(controller.get()).getOptionsMenu().findItem(R.id.refresh);
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        setCurrentPlaylist(new Playlist.Builder(app).build());
        // Titles where track types belong: no type of that name
        app.startService(pm("EXPAND", null).putExtra(EXTRA + "FILES_RES_ID", R.array.Audio465810_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio465810_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio465810_track_titles)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio465810_track_titles));
        // The first event is ERROR_EXPANDING, which also removes the spinner and leaves the
        // manager neither loading nor saving.
        waitCount(1);
        assertNull(refresh.getActionView());
        assertFalse(Audio465810_PlaylistManager.isLoading(app) || Audio465810_PlaylistManager.isSaving(app));
        // Leaving saves the screen's playlist, which never came: ERROR_SAVING
        controller.pause().stop().destroy();

        // Truncated JSON, so this file cannot be parsed.
        writeFile("bad.json", "{\"timestamp\":");
        app.startService(pm("LOAD", FILE));
        app.startService(pm("LOAD", ""));
        app.startService(pm("LOAD", "bad.json"));
        app.startService(pm("EXPAND", null));
        // Events three to six, in queue order: the saved file is not found; the empty name gives
        // ERROR_LOADING; the bad file gives NOT_LOADED with ERROR_LOADING; and EXPAND without
        // array ids gives ERROR_EXPANDING.
        waitCount(6);

        // CANCEL, on the main thread, reaches the work queued behind it
        setCurrentPlaylist(new Playlist.Builder(app).build());
        app.startService(pm("CANCEL", null));
        app.startService(pm("LOAD", FILE));
        app.startService(pm("EXPAND", null));
        app.startService(pm("LOAD", ""));  // last in the queue: all before it has arrived
        // Events seven to nine: the cancel turns the LOAD and EXPAND queued behind it into
        // CANCELLED_LOADING and CANCELLED_EXPANDING, and the last LOAD still fails with
        // ERROR_LOADING.
        waitCount(9);
        assertEquals(Arrays.asList("ERROR:ERROR_EXPANDING", "ERROR:ERROR_SAVING", "PLAYLIST_NOT_LOADED:NOT_FOUND",
                "ERROR:ERROR_LOADING", "PLAYLIST_NOT_LOADED:ERROR_LOADING", "ERROR:ERROR_EXPANDING",
                "ERROR:CANCELLED_LOADING", "ERROR:CANCELLED_EXPANDING", "ERROR:ERROR_LOADING"), events);
    }

    @Test
    public void nextAndPreviousFollowRepeatAndShuffle() {
        // Three tracks, starting at track 0, in sequential mode with repeat off.
        var builder = new Playlist.Builder(app);
        builder.addTracks(new String[]{"a", "b", "c"}, null, null, null);
        Playlist p = builder.build();
        // Sequential, repeat off: stops at the end keeping the track
        assertEquals(1, p.next(Trigger.MANUAL));
        assertEquals(2, p.next(Trigger.END_OF_TRACK));
        assertEquals(-1, p.next(Trigger.MANUAL));
        assertEquals(2, p.currentTrack);
        // Repeat all wraps both ways; repeat one keeps the track only at its end
        p.repeatMode = RepeatMode.ALL_TRACKS;
        // Under ALL_TRACKS, the end of track 2 wraps to 0, previous from 0 wraps to 2, and a
        // manual next from 2 wraps to 0.
        assertEquals(0, p.next(Trigger.END_OF_TRACK));
        assertEquals(2, p.previous());
        assertEquals(0, p.next(Trigger.MANUAL));
        p.repeatMode = RepeatMode.ONE_TRACK;
        // Under ONE_TRACK, the end of a track keeps track 0, but a manual next still moves on to
        // 1.
        assertEquals(0, p.next(Trigger.END_OF_TRACK));
        assertEquals(1, p.next(Trigger.MANUAL));
        // Shuffle walks the shuffled order and stays at its start
        p.repeatMode = RepeatMode.OFF;
        p.playlistMode = ShuffleMode.SHUFFLE;
        // The order is 2, 1, 0, and the current track is 1, so next gives 0 and then -1 at the
        // order's end; previous walks back to 1 and then 2, and stays at 2, the order's start.
        p.shuffleOrder = new ArrayList<>(Arrays.asList(2, 1, 0));
        assertEquals(0, p.next(Trigger.MANUAL));
        assertEquals(-1, p.next(Trigger.MANUAL));
        assertEquals(1, p.previous());
        assertEquals(2, p.previous());
        assertEquals(2, p.previous());
    }
}
