/*
 * Handles each request on IntentService's worker thread, one at a time. The requested ringtone
 * type picks a public folder and a media store flag; the media store row is built, the track
 * opened, then written either through the media store or straight into the folder, depending on
 * the Android version. The resulting content Uri becomes the default for that type. Every step
 * sits in one try block, so the first exception ends the request and becomes the error broadcast,
 * and the result always goes out through LocalBroadcastManager, so only receivers in this process
 * hear it.
 */
package com.mivorio.chikhchoadev786971.app893464;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

/**
 * Copies a track into the shared folder for a ringtone type, adds it to the media store flagged
 * for that type and makes it the type's default. Broadcasts RINGTONE_SET, or ERROR with
 * ERROR_MESSAGE on any failure.
 */
public class SetRingtoneService extends IntentService {
    private static final int TIMEOUT_MILLIS = 15000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Intent resultIntent;
        try {
            // The extras are read inside the try, so a missing AUDIO_ITEM fails at item.uri below
            // and is reported as an error rather than crashing the service.
            AudioItem item = intent.getParcelableExtra("com.mivorio.chikhchoadev786971.app893464.SetRingtoneService.AUDIO_ITEM");
            String folder = intent.getStringExtra("com.mivorio.chikhchoadev786971.app893464.SetRingtoneService.AUDIO_FOLDER");
            // A missing or unrecognised type takes the default branch below and is treated as a
            // ringtone, but the same value is still passed to RingtoneManager unchanged.
            int type = intent.getIntExtra("com.mivorio.chikhchoadev786971.app893464.SetRingtoneService.RINGTONE_TYPE",
                    RingtoneManager.TYPE_RINGTONE);
            String directory;
            String column;
            switch (type) {
                case RingtoneManager.TYPE_NOTIFICATION:
                    directory = Environment.DIRECTORY_NOTIFICATIONS;
                    column = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
                    break;
                case RingtoneManager.TYPE_ALARM:
                    directory = Environment.DIRECTORY_ALARMS;
                    column = MediaStore.Audio.AudioColumns.IS_ALARM;
                    break;
                default:
                    directory = Environment.DIRECTORY_RINGTONES;
                    column = MediaStore.Audio.AudioColumns.IS_RINGTONE;
                    break;
            }

            // Example: "a.mp3" or "http://host/a.mp3?x=1" is stored as a.mp3
            String name = Uri.parse(item.uri).getLastPathSegment();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE,
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT)));
            // Flags the row for the chosen type only, such as IS_ALARM for TYPE_ALARM.
            values.put(column, true);

            // Opened first, so a track that can't be read leaves nothing behind
            try (InputStream in = open(item, folder)) {
                Uri uri;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // From Android 10 on, shared folders take new files through the media store
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                    uri = insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                    // Writes into the row just inserted; copy closes that output stream when it is
                    // done.
                    copy(in, getContentResolver().openOutputStream(uri));
                } else {
                    File dir = Environment.getExternalStoragePublicDirectory(directory);
                    // The result of mkdirs is not checked; a folder that can't be made shows up as
                    // an exception from the FileOutputStream below.
                    dir.mkdirs();
                    File file = new File(dir, name);
                    // A file of the same name already in the folder is overwritten.
                    copy(in, new FileOutputStream(file));
                    // Before Android 10 the row points at the written file through DATA, and the
                    // content Uri to insert into is chosen from that file's path.
                    values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                    uri = insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
                }
                // Reached only after copy has returned and closed its output, so the default is
                // set only for a fully written file.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            }

            resultIntent = new Intent("com.mivorio.chikhchoadev786971.app893464.SetRingtoneService.RINGTONE_SET");
        } catch (Exception ex) {
            resultIntent = new Intent("com.mivorio.chikhchoadev786971.app893464.SetRingtoneService.ERROR");
            resultIntent.putExtra("com.mivorio.chikhchoadev786971.app893464.SetRingtoneService.ERROR_MESSAGE", ex.toString());
        }
        // A receiver's IntentFilter must also list CATEGORY_DEFAULT, since every category on a
        // broadcast intent has to appear in the filter for it to match.
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }

    // An asset from the playlist folder; a remote track from its downloaded copy, else its address
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset())
            return getAssets().open(folder != null && folder.length() > 0 ? folder + '/' + item.uri : item.uri);
        AudioCacheMap map = AudioCacheService.getRegisteredMap("audio_cache.dat");
        // A null map, or a track the map does not mark as downloaded, falls through to reading the
        // track from its address.
        if (map != null && map.isDownloaded(item.uri))
            return new FileInputStream(map.getPath(item.uri));
        URLConnection connection = new URL(item.uri).openConnection();
        // These timeouts apply to connecting and to each single read, not to the whole copy.
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        return connection.getInputStream();
    }

    private Uri insert(Uri contentUri, ContentValues values) throws IOException {
        // ContentResolver.insert returns null when the provider adds no row; turning that into an
        // IOException sends it down the same error broadcast as any other failure.
        Uri uri = getContentResolver().insert(contentUri, values);
        if (uri == null)
            throw new IOException("The media store did not add " + values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        return uri;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // The try-with-resources owns the output stream and closes it even when a read or write
        // throws; the input stays open for the caller's own try block.
        try (OutputStream output = out) {
            byte[] buffer = new byte[8192];
            int count;
            // Stops at end of stream, where read returns -1.
            while ((count = in.read(buffer)) > 0)
                output.write(buffer, 0, count);
        }
    }
}
