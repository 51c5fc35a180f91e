/*
 * Runs the real activity, cache service and player under Robolectric against a local HttpServer,
 * then checks broadcasts, cache state, files on disk and the download notification. setUp writes
 * the four-track playlist file the activity loads at launch, clears the process-wide cache
 * registry and current playlist, and records every cache and cancel broadcast. launch waits until
 * the list is shown and the cache service's startup loads have answered, then clears the recorded
 * events. Each test picks rows through context menu group ids and waits on conditions with
 * host.runUntil and a time limit. The gate latch holds the big download part way until a test
 * releases it, and tearDown always opens it so no server thread stays blocked.
 */
package com.mivorio.chikhchoadev786971.app893464;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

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

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The download cache's jobs from Audio465810's row context menu; ServiceHost runs the cache
 * service, FileDownloader and the cache file services, which fetch from a server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadCacheTest {
    /**
     * Prefix put before every action and extra name checked below.
     */
    private static final String P = ServiceHost.PREFIX;
    /**
     * 3 << 20 is 3 MiB, the size of the big track's body.
     */
    private static final int BIG = 3 << 20;
    /**
     * Id under which the download notification is looked up.
     */
    private static final int NOTE = R.id.audio_download_notification;
    /**
     * Held closed so the big response stalls; counted down by a test or by tearDown.
     */
    private final CountDownLatch gate = new CountDownLatch(1);
    /**
     * Every recorded broadcast in arrival order; launch clears it so each test sees only what it
     * caused.
     */
    private final List<Intent> events = new ArrayList<>();
    /**
     * Every data source the shadow media player was given, the most recent last.
     */
    private final List<DataSource> played = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            events.add(intent);
        }
    };
    private Application app;
    private HttpServer server;
    private ExecutorService executor;
    private ServiceHost host;
    private ActivityController<Audio465810> controller;
    private AudioCacheService acs;
    // Rows 0 to 3
    private String big, small, missing, page;

    @Before
    public void setUp() throws Exception {
        // Each source is recorded and reported as 2000 ms long with no preparation delay, so
        // playback can start without real media.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(2000, 0);
        });
        // Mounted external storage lets the services write their files.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // These statics outlive a test, so they are cleared first to keep one test's playlist and
        // maps out of the next.
        Audio465810_PlaylistManager.setCurrentPlaylist(null);
        AudioCacheService.registerMap("audio_cache.dat", null);
        AudioCacheService.registerMap("Audio465810_cache.dat", null);
        app = RuntimeEnvironment.getApplication();
        // Port 0 picks a free port, which is read back below for the base address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        executor = Executors.newCachedThreadPool();
        // A cached pool serves each request on its own thread, so a stalled big download does not
        // block the others.
        server.setExecutor(executor);
        server.createContext("/", this::serve);
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        big = base + "big.mp3";
        small = base + "small.mp3";
        missing = base + "missing.mp3";
        page = base + "page.mp3";
        // The playlist A loads at launch: remote tracks on the server
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.namespace = "Audio465810/playlist_893464_786971_465810";
        builder.addTracks(new String[]{big, small, missing, page}, new String[]{"Big", "Small", "Missing", "Page"},
                null, new String[]{"REMOTE", "REMOTE", "REMOTE", "REMOTE"});
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput("Audio465810_playlist.json", 0))) {
            new Playlist.PlaylistLoader(builder.build()).writeTo(out);
        }
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "LOADED", "SAVED"})
            filter.addAction(P + "AudioCache.broadcast." + name);
        filter.addAction(P + "FileDownloader.broadcast.CANCELLED");
        // Needed because every category on a broadcast intent must also be in the filter for the
        // recorder to receive it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        host = new ServiceHost(app);
    }

    @After
    public void tearDown() {
        // Opens the gate first so a server thread still serving big can finish before the server
        // stops and the pool is shut down.
        gate.countDown();
        // Null only when a test never launched the activity.
        if (controller != null)
            controller.pause().stop().destroy();
        host.shutdown();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        server.stop(0);
        executor.shutdownNow();
    }

    // big stalls after 2.5 MiB until the gate opens; missing is a 404; page answers text/html
    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.endsWith("missing.mp3")) {
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        // Bodies are zero-filled; only their size and Content-Type matter here.
        byte[] body = new byte[path.endsWith("big.mp3") ? BIG : 1000];
        exchange.getResponseHeaders().set("Content-Type", path.endsWith("page.mp3") ? "text/html; charset=utf-8" : "audio/mpeg");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            // Every body but big's goes out in full here, so its client already has all 1000 bytes
            // while the thread waits on the gate; for big, 5/6 of 3 MiB is 2621440 bytes, 2.5 MiB,
            // before the stall.
            int first = body.length == BIG ? BIG * 5 / 6 : body.length;
            out.write(body, 0, first);
            out.flush();
            // Waits at most 20 seconds, so a gate nobody opens still lets the response finish.
            gate.await(20, TimeUnit.SECONDS);
            out.write(body, first, body.length - first);
        } catch (InterruptedException e) {
            // Restores the interrupt flag, since shutdownNow in tearDown interrupts waiting
            // threads.
            Thread.currentThread().interrupt();
        }
    }

    private void launch() {
        // setup drives the activity through create, start and resume until it is visible.
        controller = Robolectric.buildActivity(Audio465810.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        RecyclerView list = controller.get().findViewById(R.id.recycler);
        // The playlist is shown and both cache loads of the connection have answered
        assertTrue(host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4
                && AudioCacheService.isNotFound(app, "Audio465810_cache.dat"), 10000));
        // The running cache service instance, read directly by the assertions.
        acs = host.service(AudioCacheService.class);
        // Drops the startup broadcasts so names() lists only what the test causes.
        events.clear();
    }

    private void menu(int group, int row) {
        // The item id carries the row and the group id the action, which is how
        // onContextItemSelected is driven here.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        controller.get().onContextItemSelected(item);
    }

    private Intent event(String name, String key) {
        // Returns the first recorded broadcast with that action whose FROM_URI, FILENAME or FILE
        // extra equals key; a null key matches any broadcast with that action.
        for (Intent intent : events)
            if (intent.getAction().equals(P + "AudioCache.broadcast." + name) && (key == null
                    || key.equals(intent.getStringExtra(P + "extra.FROM_URI"))
                    || key.equals(intent.getStringExtra(P + "extra.FILENAME"))
                    || key.equals(intent.getStringExtra(P + "extra.FILE"))))
                return intent;
        return null;
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (Intent intent : events)
            names.add(intent.getAction().substring((P + "AudioCache.broadcast.").length()));
        return names;
    }

    private Notification notification() {
        // Null when no notification with that id is posted, which the tests use to see the
        // download notification removed.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(NOTE);
    }

    private AudioCacheMap read(String name) throws IOException {
        // Reads a saved cache file from app storage into a fresh map, so the check covers what
        // reached disk rather than what the service holds in memory.
        AudioCacheMap map = new AudioCacheMap(null);
        try (DataInputStream in = new DataInputStream(app.openFileInput(name))) {
            map.readFrom(in);
        }
        return map;
    }

    private String download(int row, String key) {
        // Group 12 on a row is the download action the tests use; the path is read only after
        // DOWNLOADED arrives for that key.
        menu(12, row);
        assertTrue(host.runUntil(() -> event("DOWNLOADED", key) != null, 10000));
        return acs.getFilePath(key);
    }

    @Test
    public void downloadShowsProgressMarksTheEntryAndSavesTheCache() throws Exception {
        launch();
        menu(12, 0);
        // big stalls past FD's first 2 MiB step: the notification shows its progress
        assertTrue(host.runUntil(() -> notification() != null
                && notification().extras.getInt(Notification.EXTRA_PROGRESS) >= 2 << 20, 10000));
        assertEquals(CacheItem.CacheState.DOWNLOADING, acs.getItem(big).state);
        // Never half-written under its name
        assertFalse(new File(acs.getFilePath(big)).exists());
        // Lets the last 0.5 MiB through so the download can finish.
        gate.countDown();
        assertTrue(host.runUntil(() -> event("SAVED", "audio_cache.dat") != null, 10000));
        // Exactly these three broadcasts, in this order, since launch.
        assertEquals(List.of("DOWNLOADING", "DOWNLOADED", "SAVED"), names());
        CacheItem item = acs.getItem(big);
        assertTrue(item.downloaded);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertEquals(new File(acs.cacheMap.getDirectory()), new File(item.filePath).getParentFile());
        assertEquals(BIG, new File(item.filePath).length());
        assertEquals(item.filePath, read("audio_cache.dat").getPath(big));
        assertTrue(read("audio_cache.dat").isDownloaded(big));
        assertNull(notification());

        menu(12, 0);
        // Asking again for a track already downloaded answers ALREADY_IN_CACHE.
        assertTrue(host.runUntil(() -> event("ALREADY_IN_CACHE", big) != null, 5000));
        // Nothing downloads, so no download notification stays up
        assertNull(notification());

        // Overwrite fetches it again over the copy there
        new FileOutputStream(item.filePath).close();
        // Drops the earlier ALREADY_IN_CACHE so the wait below sees only the new download.
        events.clear();
        acs.download(big, true, false, null);
        assertTrue(host.runUntil(() -> event("DOWNLOADED", big) != null, 10000));
        // A full BIG length again, after the file was emptied, shows the track was fetched a
        // second time.
        assertEquals(BIG, new File(item.filePath).length());
    }

    @Test
    public void downloadAndPlayPlaysTheDownloadedFile() {
        launch();
        // Download-and-play on row 1, the small track.
        menu(11, 1);
        AudioService player = host.service(AudioService.class);
        assertTrue(host.runUntil(() -> player.getState() == AudioService.State.Playing, 10000));
        assertTrue(acs.isDownloaded(small));
        // The player's last source is the cached file's path, not the server address.
        assertEquals(DataSource.toDataSource(acs.getFilePath(small)), played.get(played.size() - 1));
        assertEquals("Small", ((TextView) controller.get().findViewById(R.id.track_title)).getText().toString());

        // Once it is there, download and play plays that copy
        menu(17, 1);
        // One step lets the group 17 request be handled before the next request arrives.
        host.step();
        menu(11, 1);
        assertTrue(host.runUntil(() -> player.getState() == AudioService.State.Playing, 10000));
        // Shows the second play used the copy already cached instead of downloading again.
        assertTrue(event("ALREADY_IN_CACHE", small) != null);

        // Asked for while its download is under way, it plays once that is done
        menu(12, 0);
        // Row 0 is big, still stalled at the gate, so the play request waits on its download.
        menu(11, 0);
        gate.countDown();
        // Playing with big as the current item shows the play request was kept until the download
        // finished.
        assertTrue(host.runUntil(() -> player.isPlaying() && big.equals(player.getCurrentItem().uri), 10000));
    }

    @Test
    public void cancelStopsTheRunningDownloadAndTheNextOneStillRuns() {
        launch();
        menu(12, 0);
        assertTrue(host.runUntil(() -> notification() != null
                && notification().extras.getInt(Notification.EXTRA_PROGRESS) > 0, 10000));
        String path = acs.getFilePath(big);
        // Group 13 cancels row 0, and row 1 is queued straight after to show later downloads still
        // run.
        menu(13, 0);
        menu(12, 1);
        host.step();
        // After one step big is already CANCELLED, before the gate opens.
        assertEquals(CacheItem.CacheState.CANCELLED, acs.getItem(big).state);
        // Opening the gate lets the stalled big response end and the small download run.
        gate.countDown();
        assertTrue(host.runUntil(() -> event("DOWNLOADED", small) != null, 10000));
        assertEquals(CacheItem.CacheState.CANCELLED, acs.getItem(big).state);
        assertFalse(acs.isDownloaded(big));
        // Neither the final file nor its .part file is left by the cancelled download.
        assertFalse(new File(path).exists());
        assertFalse(new File(path + ".part").exists());
        // A cancel is not reported as an error.
        assertNull(event("ERROR", null));
        assertTrue(new File(acs.getFilePath(small)).exists());
        // One CANCELLED for the cancelled download, not a second one when its worker returns
        assertEquals(1, events.stream().filter(e -> e.getAction().equals(P + "FileDownloader.broadcast.CANCELLED")).count());
    }

    @Test
    public void deleteRemovesTheFileAndTheFlag() {
        launch();
        String path = download(1, small);
        // Group 19 deletes row 1's cached copy.
        menu(19, 1);
        assertTrue(host.runUntil(() -> event("DELETED", small) != null, 10000));
        assertFalse(new File(path).exists());
        assertFalse(acs.isDownloaded(small));
    }

    @Test
    public void failedDownloadsEndInErrorAndNoNetworkRefusesTheDownload() {
        launch();
        // Row 2 is the track the server answers with 404.
        menu(12, 2);
        assertTrue(host.runUntil(() -> event("ERROR", missing) != null, 10000));
        // The error message carries the HTTP status.
        assertTrue(event("ERROR", missing).getStringExtra(P + "extra.ERROR_MESSAGE").contains("404"));
        menu(12, 3);
        assertTrue(host.runUntil(() -> event("ERROR", page) != null, 10000));
        // A text/html answer is refused as audio, and the message names that type.
        assertTrue(event("ERROR", page).getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
        for (String key : new String[]{missing, page}) {
            assertEquals(CacheItem.CacheState.ERROR, acs.getItem(key).state);
            // A failed download leaves neither its final file nor its .part file.
            assertFalse(new File(acs.getFilePath(key)).exists());
            assertFalse(new File(acs.getFilePath(key) + ".part").exists());
        }
        assertNull(notification());

        // With no active network the download request for row 1 is refused, so the item state
        // stays NONE and no notification is posted.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        menu(12, 1);
        host.step();
        assertEquals(CacheItem.CacheState.NONE, acs.getItem(small).state);
        assertNull(notification());
    }

    @Test
    public void oldCacheFileIsMergedOnceAndSaveAndLoadIntentsWork() throws Exception {
        // Builds an older Audio465810_cache.dat that marks small as downloaded at an empty file in
        // the cache directory, before launch.
        File file = new File(new AudioCacheMap(null).getDirectory(), "old.mp3");
        file.getParentFile().mkdirs();
        new FileOutputStream(file).close();
        AudioCacheMap old = new AudioCacheMap(null);
        old.setPath(small, file.getPath());
        old.setDownloaded(small, true);
        AudioCacheSaver.save(app, "Audio465810_cache.dat", old);
        launch();
        // After the merge the service works on the new file name.
        assertEquals("audio_cache.dat", acs.currentFileName);
        // The old file is deleted once merged, so a later launch has nothing left to merge again.
        assertTrue(host.runUntil(() -> !app.getFileStreamPath("Audio465810_cache.dat").exists(), 5000));
        assertTrue(acs.isDownloaded(small));
        assertEquals(file.getPath(), acs.getFilePath(small));

        Intent save = new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class)
                .putExtra(P + "extra.ONLY_IF_CHANGED", true);
        app.startService(save);
        assertTrue(host.runUntil(() -> event("SAVED", "audio_cache.dat") != null, 5000));
        assertTrue(read("audio_cache.dat").isDownloaded(small));
        // Unchanged since: no saver starts
        acs.onStartCommand(save, 0, 1);
        assertNull(shadowOf(app).peekNextStartedService());

        // LOAD_CACHE rereads the saved file, and small stays downloaded.
        app.startService(new Intent(P + "AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class));
        assertTrue(host.runUntil(() -> event("LOADED", "audio_cache.dat") != null, 5000));
        assertTrue(acs.isDownloaded(small));
    }

    @Test
    public void reopenedAppFindsItsDownloadsAndSyncUnflagsVanishedFiles() {
        launch();
        String path = download(1, small);
        // Waits for the save so the next launch finds the download on disk.
        assertTrue(host.runUntil(() -> event("SAVED", "audio_cache.dat") != null, 5000));
        // Tears down the activity and the services as a process end would.
        controller.pause().stop().destroy();
        host.shutdown();
        // A new process: the registry and the playlist manager's playlist are gone
        AudioCacheService.registerMap("audio_cache.dat", null);
        Audio465810_PlaylistManager.setCurrentPlaylist(null);
        // A fresh host starts the services anew.
        host = new ServiceHost(app);
        launch();
        assertTrue(host.runUntil(() -> acs.isDownloaded(small), 5000));
        assertEquals(path, acs.getFilePath(small));

        // Deleting the file and restarting the activity leads the cache service to find it gone
        // and clear its downloaded flag.
        assertTrue(new File(path).delete());
        controller.stop().start();
        assertTrue(host.runUntil(() -> !acs.isDownloaded(small), 5000));
    }

    @Test
    public void rewindSetsTheStoredPositionToZero() throws Exception {
        AudioCacheMap map = new AudioCacheMap(null);
        // A stored position of 5000 for big, saved before launch so the service loads it.
        map.setProgress(big, 5000);
        AudioCacheSaver.save(app, "audio_cache.dat", map);
        launch();
        assertTrue(host.runUntil(() -> acs.getItem(big).position == 5000, 5000));
        // Group 18 on row 0 resets the position, which reads 0 at once without a wait.
        menu(18, 0);
        assertEquals(0, acs.getItem(big).position);
    }
}
