/*
 * Plays tracks through AudioService by driving Audio465810's rows, buttons and options menu under
 * Robolectric, with ShadowMediaPlayer standing in for the decoder. The player shadow looks up each
 * data source in the media map, which gives it a duration. An asset is keyed as "fd@" plus its
 * start offset, so asset() and the descriptor transform in setUp must build the same key. Each new
 * player shadow is recorded, so last() is the one the service opened most recently. until() steps
 * ServiceHost until the screen or the service reaches a state, and idle() steps it and then moves
 * the main looper's clock on.
 */
package com.mivorio.chikhchoadev786971.app893464;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.graphics.Typeface;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Playback (issue 4): AudioService driven from Audio465810's controls, rows and menu, with the
 * media-player shadow as the decoder; every check reads what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Action and extra names are built from this prefix shared with ServiceHost, for example
     * PREFIX + "broadcast.STATE_CHANGED".
     */
    private static final String PREFIX = ServiceHost.PREFIX;
    /**
     * Asset folder the tone files are read from, and the playlist id that a play intent for
     * another playlist must carry.
     */
    private static final String FOLDER = "Audio465810/playlist_893464_786971_465810";
    // Addresses of remote tracks: the player shadow reads them, nothing fetches them
    private static final String REMOTE = "http://tracks.invalid/remote.mp3";
    private static final String STREAMED = "http://tracks.invalid/streamed.mp3";

    /**
     * Duration, in milliseconds, that the player shadow reports for each source. Removing an entry
     * makes that track fail to open, which the error test relies on.
     */
    private final Map<DataSource, ShadowMediaPlayer.MediaInfo> media = new HashMap<>();
    /**
     * Holds every player shadow in creation order, so its size counts how many players the service
     * has built.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private Application app;
    private ServiceHost host;
    private AudioService service;
    private ActivityController<Audio465810> controller;
    private Audio465810 activity;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // Clears static state that another test may have left behind.
        Audio465810_PlaylistManager.setCurrentPlaylist(null);
        // Registers no cache map under the cache file's name, replacing the map the remote-track
        // test registers.
        AudioCacheService.registerMap("audio_cache.dat", null);
        // An asset plays from the app's file at its offset: the offset tells the tracks apart
        DataSource.setFileDescriptorTransform((fd, offset) -> "fd@" + offset);
        // The shadow asks this map for each source it is given; a source with no entry is treated
        // as unplayable.
        ShadowMediaPlayer.setMediaInfoProvider(media::get);
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Each tone lasts 3000 ms with no preparation delay, so it shows "0:03" and has ended
        // after idle(3100).
        for (String name : new String[]{"tone_a.wav", "tone_b.wav", "tone_c.wav"})
            media.put(asset(name), new ShadowMediaPlayer.MediaInfo(3000, 0));
        host = new ServiceHost(app);
        service = host.service(AudioService.class);
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager outlives the test: the activity must unregister its receivers
        if (controller != null)
            controller.pause().stop().destroy();
        // Runs after the activity is destroyed, so the screen has let go of the service before the
        // host stops it.
        host.shutdown();
    }

    @Test
    public void tapRowPlaysAssetTrackAndControlsFollowIt() throws IOException {
        List<Intent> events = new ArrayList<>();
        IntentFilter filter = new IntentFilter(PREFIX + "broadcast.STATE_CHANGED");
        filter.addAction(PREFIX + "broadcast.TRACK_CHANGED");
        // Adding the default category lets broadcasts that carry it still pass this filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(intent);
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        launch();
        tap(0);
        until(() -> service.isPlaying());
        assertEquals(asset("tone_a.wav"), last().getDataSource());
        assertEquals("Tone A", text(R.id.track_title));
        // A duration of 3000 ms is shown as minutes and seconds: "0:03".
        assertEquals("0:03", text(R.id.time_total));
        idle(2100);
        // 2100 ms after the start, the elapsed time reads "0:02".
        assertEquals("0:02", text(R.id.time_current));
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        assertEquals(View.GONE, visibility(R.id.play));
        // The row of the playing track has a bold title, and the other rows do not.
        assertTrue(rowIsBold(0));
        assertFalse(rowIsBold(1));
        // The first broadcast announces preparation for player type 0; the track change follows
        // it.
        assertEquals(PREFIX + "broadcast.STATE_CHANGED", events.get(0).getAction());
        assertEquals("Preparing", events.get(0).getStringExtra(PREFIX + "extra.STATE"));
        assertEquals(0, events.get(0).getIntExtra(PREFIX + "extra.PLAYER_TYPE", -1));
        assertEquals(PREFIX + "broadcast.TRACK_CHANGED", events.get(1).getAction());
        // Unregistered here because the broadcast manager outlives this test.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    @Test
    public void remoteTrackPlaysFromItsDownloadElseFromItsAddress() throws IOException {
        // Two tracks of type "REMOTE": the first will have a download and the second will not.
        savePlaylist(new String[]{REMOTE, STREAMED}, new String[]{"Remote", "Streamed"}, "REMOTE");
        // With storage mounted, the cache map's paths on external storage can be used.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AudioCacheMap cache = new AudioCacheMap(null);
        // Writes a one-byte file at the path the map gives the first address, then marks it
        // downloaded. Once the map is registered, the service finds the local copy.
        File file = new File(cache.createPath(REMOTE));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[]{1});
        cache.setPath(REMOTE, file.getPath());
        cache.setDownloaded(REMOTE, true);
        AudioCacheService.registerMap("audio_cache.dat", cache);
        // The download reports 4000 ms and the address 5000 ms, so the total time shows which
        // source was opened.
        media.put(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(4000, 0));
        media.put(DataSource.toDataSource(STREAMED), new ShadowMediaPlayer.MediaInfo(5000, 0));
        launch();

        tap(0);
        // The title is checked as well, so the wait does not end while an earlier state is still
        // shown.
        until(() -> service.isPlaying() && "Remote".equals(text(R.id.track_title)));
        assertFalse(service.isStreaming());
        assertEquals(DataSource.toDataSource(file.getPath()), last().getDataSource());
        assertEquals("0:04", text(R.id.time_total));

        tap(1);
        until(() -> service.isPlaying() && "Streamed".equals(text(R.id.track_title)));
        // The track without a download streams from its address.
        assertTrue(service.isStreaming());
        assertEquals(DataSource.toDataSource(STREAMED), last().getDataSource());
        assertEquals("0:05", text(R.id.time_total));
    }

    @Test
    public void pausePlayNextPreviousSeekAndStop() throws IOException {
        launch();
        tap(0);
        until(() -> service.isPlaying());

        click(R.id.pause);
        // Pausing swaps the pause button for the play button.
        until(() -> service.isPaused() && visibility(R.id.play) == View.VISIBLE);
        assertEquals(View.GONE, visibility(R.id.pause));
        // The elapsed time blinks
        idle(500);
        int first = visibility(R.id.time_current);
        idle(500);
        // Two readings 500 ms apart differ because the elapsed time blinks while paused.
        assertNotEquals(first, visibility(R.id.time_current));

        click(R.id.play);
        until(() -> service.isPlaying() && visibility(R.id.pause) == View.VISIBLE);
        idle(600);
        // After resuming, the elapsed time stays visible again.
        assertEquals(View.VISIBLE, visibility(R.id.time_current));
        // Resuming reuses the one player that was created rather than building a new one.
        assertEquals(1, players.size());

        click(R.id.next);
        until(() -> service.isPlaying() && "Tone B".equals(text(R.id.track_title)));
        assertEquals(asset("tone_b.wav"), last().getDataSource());
        click(R.id.prev);
        until(() -> service.isPlaying() && "Tone A".equals(text(R.id.track_title)));
        // Previous from the second track goes back to index 0.
        assertEquals(0, service.getPlaylist().getCurrentIndex());

        // A drag of the seek bar by the user
        SeekBar bar = (SeekBar) activity.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, so the activity treats it as a
        // user's seek. host.step() then delivers the seek to the service.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
        host.step();
        assertEquals(2000, bar.getProgress());
        assertEquals("0:02", text(R.id.time_current));
        // The service's position follows the 2000 ms seek.
        assertEquals(2000, service.getCurrentPosition());

        click(R.id.stop);
        until(() -> service.isStopped());
        // Stopping clears the title, resets the time and the bar to zero, and shows play.
        assertEquals(activity.getString(R.string.no_track), text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(0, bar.getProgress());
        assertEquals(View.VISIBLE, visibility(R.id.play));

        // The Stop entry of the options menu
        tap(1);
        until(() -> service.isPlaying() && "Tone B".equals(text(R.id.track_title)));
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        until(() -> service.isStopped() && activity.getString(R.string.no_track).equals(text(R.id.track_title)));
    }

    @Test
    public void endOfTrackPlaysNextAsRepeatAndShuffleSay() throws IOException {
        launch();
        // Repeat single: when the 3000 ms track ends at 3100 ms, the same track starts again on a
        // second player.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_single));
        tap(0);
        until(() -> service.isPlaying());
        idle(3100);
        assertTrue(service.isPlaying());
        assertEquals(2, players.size());
        assertEquals(0, service.getPlaylist().getCurrentIndex());

        // Repeat all: the end of Tone C at index 2 wraps to Tone A at index 0.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        tap(2);
        until(() -> service.isPlaying() && "Tone C".equals(text(R.id.track_title)));
        idle(3100);
        assertEquals("Tone A", text(R.id.track_title));
        assertEquals(asset("tone_a.wav"), last().getDataSource());

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on));
        // The shuffle order exists once shuffle is on; tapping its first entry and letting that
        // track end moves to its second entry.
        List<Integer> order = service.getPlaylist().shuffleOrder;
        tap(order.get(0));
        until(() -> service.isPlaying() && service.getPlaylist().getCurrentIndex() == order.get(0));
        idle(3100);
        assertTrue(service.isPlaying());
        assertEquals(order.get(1).intValue(), service.getPlaylist().getCurrentIndex());

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_off));
        // With shuffle and repeat off, the end of the last track stops playback and clears the
        // title.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_off));
        tap(2);
        until(() -> service.isPlaying() && "Tone C".equals(text(R.id.track_title)));
        idle(3100);
        assertTrue(service.isStopped());
        assertEquals(activity.getString(R.string.no_track), text(R.id.track_title));
        assertEquals(View.VISIBLE, visibility(R.id.play));
    }

    @Test
    public void refreshKeepsThePlayingTrackAndReachesThePlayerAfterTheScreenIsLeft() {
        launch();
        // Refresh is used only after the manager has saved the playlist.
        until(() -> Audio465810_PlaylistManager.getStatus(app) == PlaylistStatus.SAVED);
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        tap(2);
        until(() -> service.isPlaying() && "Tone C".equals(text(R.id.track_title)));
        activity.onOptionsItemSelected(refresh);
        // The refresh item's spinner is removed when the refresh finishes; the playing index
        // survives it.
        until(() -> refresh.getActionView() == null);
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        idle(3100);
        // With repeat left off, the end of the last track, index 2, stops playback.
        assertTrue(service.isStopped());

        // The screen is left while the manager expands: the player takes the expanded copy
        tap(2);
        until(() -> service.isPlaying());
        activity.onOptionsItemSelected(refresh);
        controller.pause().stop().destroy();
        controller = null;
        Playlist source = Audio465810_PlaylistManager.getCurrentPlaylist();
        // The manager replaces its current playlist with a new object once expansion finishes.
        until(() -> Audio465810_PlaylistManager.getCurrentPlaylist() != source);
        // One more step lets the service pick up the new object, which keeps index 2.
        host.step();
        assertSame(Audio465810_PlaylistManager.getCurrentPlaylist(), service.getPlaylist());
        assertEquals(2, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void trackThatCannotBeOpenedShowsItsError() throws IOException {
        // With no media entry for Tone C, the player cannot open it.
        media.remove(asset("tone_c.wav"));
        launch();
        tap(2);
        String message = activity.getString(R.string.unable_to_play_track, "Tone C");
        until(() -> message.equals(text(R.id.track_title)));
        assertTrue(service.isStopped());
        // A single failure is counted, and the title shows the error message with the track's
        // name.
        assertEquals(1, service.errorCount);
        assertEquals(View.VISIBLE, visibility(R.id.play));
    }

    @Test
    public void playIntentForAnotherPlaylistLoadsItThenPlaysTheTrack() throws Exception {
        savePlaylist(new String[]{"tone_a.wav", "tone_b.wav"}, new String[]{"Tone A", "Tone B"}, "ASSET");
        // The service holds no playlist before the intent arrives.
        assertNull(service.getPlaylist());
        // Built as A's download-and-play entry builds it
        Intent play = new Intent(PREFIX + "audio.action.PLAY", null, app, AudioService.class);
        play.putExtra(PREFIX + "extra.TRACK_INDEX", 1);
        play.putExtra(PREFIX + "extra.PLAYER_TYPE", 0);
        play.putExtra(PREFIX + "extra.PLAYLIST_ID", FOLDER);
        // The manager's action prefix and a pending load intent for the saved file let the service
        // load a playlist it does not yet hold before it plays track 1.
        play.putExtra(PREFIX + "extra.PLAYLIST_MANAGER_PREFIX", Audio465810_PlaylistManager.getActionPrefix());
        play.putExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, UniqueId.next(),
                Audio465810_PlaylistManager.createLoadIntent(app, "Audio465810_playlist.json"), 0));
        PendingIntent.getService(app, UniqueId.next(), play, 0).send();
        until(() -> service.isPlaying());
        // The loaded playlist carries the folder as its id, and the track at index 1 is Tone B.
        assertEquals(FOLDER, service.getPlaylist().id);
        assertEquals(asset("tone_b.wav"), last().getDataSource());

        // A screen opened afterwards shows the track that is already playing, with the pause
        // button and a bold row 1.
        launch();
        until(() -> "Tone B".equals(text(R.id.track_title)) && visibility(R.id.pause) == View.VISIBLE);
        assertTrue(rowIsBold(1));
    }

    // The saved playlist file A loads on start
    private void savePlaylist(String[] files, String[] titles, String type) throws IOException {
        // Both type entries carry the same type: the array has two elements, which matches the two
        // tracks callers pass.
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.namespace = FOLDER;
        builder.addTracks(files, titles, null, new String[]{type, type});
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput("Audio465810_playlist.json", 0))) {
            new Playlist.PlaylistLoader(builder.build()).writeTo(out);
        }
    }

    private DataSource asset(String name) throws IOException {
        try (AssetFileDescriptor fd = app.getAssets().openFd(FOLDER + "/" + name)) {
            // Builds the same "fd@offset" key as the transform in setUp, so lookups in the media
            // map match what the service opens.
            return DataSource.toDataSource("fd@" + fd.getStartOffset());
        }
    }

    private void launch() {
        controller = Robolectric.buildActivity(Audio465810.class).setup();
        activity = controller.get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Waits until the adapter holds rows, so tap() and rowIsBold() have positions to find.
        until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
    }

    // Taps a row: the adapter's row click calls A.onItemClick once the list is laid out
    private void tap(int index) {
        // A short idle lets the list lay out; until then the view holder lookup returns null.
        idle(50);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        assertTrue(list.findViewHolderForAdapterPosition(index).itemView.performClick());
    }

    private void click(int id) {
        // performClick returns true only when a click listener is set, so a button without one
        // fails the test.
        assertTrue(activity.findViewById(id).performClick());
    }

    private boolean rowIsBold(int index) {
        idle(50);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        Typeface face = ((TextView) list.findViewHolderForAdapterPosition(index).itemView
                .findViewById(R.id.row_title)).getTypeface();
        // Checks the bold bit, so a bold italic title also counts as bold.
        return face != null && (face.getStyle() & Typeface.BOLD) != 0;
    }

    private ShadowMediaPlayer last() {
        // Assumes at least one player has been created.
        return players.get(players.size() - 1);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    // Runs the services and moves the main looper's clock on
    private void idle(long millis) {
        host.step();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void until(BooleanSupplier condition) {
        // Fails if the condition does not hold within the host's limit of 10000.
        assertTrue(host.runUntil(condition, 10000));
    }
}
