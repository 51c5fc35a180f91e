/*
 * Drives the activity's row context menu to set a track as ringtone, notification sound or alarm,
 * then checks the result by reading the system default back. setUp serves one song from a local
 * HTTP server and saves a three-row playlist of an asset, that remote file and a live stream,
 * launching Audio465810 through TrackInfoTest.launch. Each test picks a menu entry with
 * TrackInfoTest.choose and answers any dialog or permission screen with click and answer.
 * ServiceHost then runs the started SetRingtoneService until assertDefault sees the new default.
 * Write-settings access is switched through the app-ops shadow, and storage access through granted
 * permissions.
 */
package com.mivorio.chikhchoadev786971.app893464;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

// Ringtone, notification sound and alarm from the row's context menu, with the permission flows
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Body the server returns for /song.mp3; assertDefault compares the stored copy of the remote
     * track against exactly these bytes.
     */
    private static final byte[] SONG = "ID3 remote song".getBytes(StandardCharsets.UTF_8);
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceHost host;
    private HttpServer server;
    private Audio465810 activity;
    private ShadowActivity shadow;

    @Before
    public void setUp() throws Exception {
        // A device with its shared storage in place; Robolectric starts without it
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free port, which is read back below to build the song's
        // URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> {
            // Sending the length up front lets the client read exactly SONG's bytes and then the
            // end of the body.
            exchange.sendResponseHeaders(200, SONG.length);
            exchange.getResponseBody().write(SONG);
            exchange.close();
        });
        server.start();
        host = new ServiceHost(app);
        // Row 0 is the asset, row 1 the served song and row 2 a live stream on a port nothing in
        // the test listens on; no descriptions are given.
        activity = TrackInfoTest.launch(host, new String[]{"tone_a.wav",
                        "http://127.0.0.1:" + server.getAddress().getPort() + "/song.mp3", "http://127.0.0.1:1/;stream.mp3"},
                new String[]{"Tone A", "Song", "Radio"}, null, new String[]{"ASSET", "REMOTE", "LIVE_STREAM"}).get();
        shadow = shadowOf(activity);
    }

    @After
    public void tearDown() {
        server.stop(0);
        // shutdown also drops the process-wide broadcast manager, so receivers registered in this
        // test don't reach the next one.
        host.shutdown();
    }

    /**
     * Sets the WRITE_SETTINGS app-op for this app's uid, then checks that Settings.System.canWrite
     * reports the same, so the activity sees the intended state.
     */
    private void canWriteSettings(boolean allowed) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
        assertEquals(allowed, Settings.System.canWrite(app));
    }

    // Whether A started the ringtone service since the host last ran the started services
    private boolean serviceStarted() {
        // Matches on the component's class name alone, so the intent's action and extras play no
        // part.
        return shadowOf(app).getAllStartedServices().stream()
                .anyMatch(intent -> SetRingtoneService.class.getName().equals(intent.getComponent().getClassName()));
    }

    // Runs the service A started; the type's default must then be a copy of the track, flagged for it
    private void assertDefault(int type, byte[] track, String flag) throws Exception {
        assertTrue(serviceStarted());
        // Waits up to ten seconds of host steps, because the default appears only after the
        // service has stored the copy; for the remote song that includes fetching it from the
        // local server.
        assertTrue(host.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(app, type) != null, 10000));
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        // Reading through the content resolver proves the default URI resolves to a stored copy
        // with exactly the original bytes.
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(track, in.readAllBytes());
        }
        // The flag column must read 1 on the same row, for example IS_ALARM for TYPE_ALARM; a
        // query with no row fails at moveToFirst.
        try (Cursor cursor = app.getContentResolver().query(uri, new String[]{flag}, null, null, null)) {
            assertTrue(cursor.moveToFirst() && cursor.getInt(0) == 1);
        }
    }

    private byte[] asset() throws Exception {
        // Expected bytes of row 0, read from the same asset folder that launch sets as the
        // playlist's namespace.
        try (InputStream in = app.getAssets().open(TrackInfoTest.FOLDER + "/tone_a.wav")) {
            return in.readAllBytes();
        }
    }

    /**
     * Checks that the newest alert dialog carries message, presses button, then idles the main
     * looper so the click's handler runs before the test goes on.
     */
    private void click(String message, int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(dialog).getMessage());
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Answers A's storage request as the system's permission screen does
    private void answer(boolean granted) {
        // The activity asks for storage by starting the platform's permission request screen, so
        // the request shows up as a started-for-result intent.
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.intent.getAction());
        // The grant is recorded before the result is delivered, so a permission check made while
        // handling the result agrees with it.
        if (granted)
            shadowOf(app).grantPermissions(STORAGE);
        // Built with the extras the permission screen returns: the names asked for and one result
        // for each name.
        shadow.receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{STORAGE})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                        new int[]{granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED}));
    }

    @Test
    public void eachEntrySetsItsDefaultToTheCopiedTrack() throws Exception {
        shadowOf(app).grantPermissions(STORAGE);
        canWriteSettings(true);
        // Groups 1, 2 and 3 set the ringtone, notification and alarm defaults in turn, from the
        // asset, the remote song and the asset again.
        assertTrue(TrackInfoTest.choose(activity, 0, 1));
        assertDefault(RingtoneManager.TYPE_RINGTONE, asset(), MediaStore.Audio.AudioColumns.IS_RINGTONE);
        assertTrue(TrackInfoTest.choose(activity, 1, 2));
        assertDefault(RingtoneManager.TYPE_NOTIFICATION, SONG, MediaStore.Audio.AudioColumns.IS_NOTIFICATION);
        assertTrue(TrackInfoTest.choose(activity, 0, 3));
        assertDefault(RingtoneManager.TYPE_ALARM, asset(), MediaStore.Audio.AudioColumns.IS_ALARM);
    }

    @Test
    public void writeSettingsAreAskedForAndTheRequestResumesOrIsCleared() throws Exception {
        shadowOf(app).grantPermissions(STORAGE);
        canWriteSettings(false);
        String ask = app.getString(R.string.write_settings_permission_request);
        TrackInfoTest.choose(activity, 0, 2);
        // Declining the explanation dialog must start no settings screen.
        click(ask, AlertDialog.BUTTON_NEGATIVE);
        assertNull(shadow.getNextStartedActivityForResult());

        // Back from the settings screen without access: the request is dropped, so a later return
        // with access sets nothing
        TrackInfoTest.choose(activity, 0, 2);
        click(ask, AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals(Uri.parse("package:" + app.getPackageName()), settings.intent.getData());
        // The activity starts this screen for result with request code 50, the code the returns
        // below are delivered under.
        assertEquals(50, settings.requestCode);
        // The screen always reports RESULT_CANCELED, so only Settings.System.canWrite decides: the
        // first return, without access, clears the pending request, and the second, now with
        // access, finds none to resume.
        shadow.receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        canWriteSettings(true);
        shadow.receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertFalse(serviceStarted());

        canWriteSettings(false);
        TrackInfoTest.choose(activity, 0, 2);
        click(ask, AlertDialog.BUTTON_POSITIVE);
        settings = shadow.getNextStartedActivityForResult();
        // A fresh request whose return finds access granted is resumed and sets the notification
        // default from row 0.
        canWriteSettings(true);
        shadow.receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertDefault(RingtoneManager.TYPE_NOTIFICATION, asset(), MediaStore.Audio.AudioColumns.IS_NOTIFICATION);
    }

    @Test
    public void storagePermissionIsRequestedWithItsExplanationAfterADenial() throws Exception {
        canWriteSettings(true);
        // With no storage grant and no rationale flag, the activity asks at once, under request
        // code 3.
        TrackInfoTest.choose(activity, 0, 3);
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertEquals(3, request.requestCode);
        // A denial must leave the service unstarted.
        answer(false);
        assertFalse(serviceStarted());

        // Once the rationale flag is set, the explanation dialog comes first, and its positive
        // button issues a new request.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        TrackInfoTest.choose(activity, 0, 3);
        click(app.getString(R.string.file_save_permission_request), AlertDialog.BUTTON_POSITIVE);
        // A different request object proves a second request was made rather than the first being
        // read again, and it reuses code 3.
        assertTrue(request != shadow.getLastRequestedPermission() && shadow.getLastRequestedPermission().requestCode == 3);
        answer(true);
        assertDefault(RingtoneManager.TYPE_ALARM, asset(), MediaStore.Audio.AudioColumns.IS_ALARM);
    }

    @Test
    public void refusalsShowTheirToasts() {
        shadowOf(app).grantPermissions(STORAGE);
        canWriteSettings(true);
        // With storage unmounted, the choice is refused at once by a toast naming the notification
        // sound.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        TrackInfoTest.choose(activity, 0, 2);
        assertEquals(app.getString(R.string.unable_to_set_no_external_storage, app.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // Row 2 is the live stream, so the alarm entry on it is refused with the live-stream
        // toast.
        TrackInfoTest.choose(activity, 2, 3);
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());

        // Without a phone the menu offers no ringtone, and A refuses one
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(TrackInfoTest.choose(activity, 0, 1));
        // A hand-built item in group 1 calls onContextItemSelected directly, bypassing the menu
        // that no longer offers it.
        RoboMenuItem ringtone = new RoboMenuItem(0);
        ringtone.setGroupId(1);
        activity.onContextItemSelected(ringtone);
        assertEquals(app.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        assertFalse(serviceStarted());
    }
}
