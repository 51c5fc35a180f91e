/*
 * IntentService that writes a registered cache map to app-private storage on its worker thread and
 * reports SAVED, CANCELLED or ERROR by local broadcast with the file name. onStartCommand puts the
 * service in the foreground on each start, and onDestroy takes the notification down once the
 * queue is drained. The static save is the one write path, shared with AudioCacheUpdater.
 */
package com.mivorio.chikhchoadev786971.app893464;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * Writes the map registered under FILENAME to that file in the app's files folder. Started with
 * startForegroundService, so each start puts the service in the foreground until it stops; the
 * updater inherits that part.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Each class passes its own id, so the saver's and the updater's notifications do not replace
     * each other.
     */
    private final int notificationId;

    public AudioCacheSaver() {
        this("AudioCacheSaver", 893466);
    }

    /**
     * Package-private so AudioCacheUpdater can run with its own thread name and notification id.
     */
    AudioCacheSaver(String name, int notificationId) {
        super(name);
        this.notificationId = notificationId;
    }

    /**
     * Built fresh on each start; it has no title or text, only the sync icon.
     */
    private static Notification buildNotification(Context context) {
        // The "audio_cache" channel is created by AudioCacheService
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setShowWhen(false)
                .build();
    }

    /**
     * The map goes to a temporary file first, which then replaces the named file, so the named
     * file is always complete. Saves are serialized across the saver and the updater.
     */
    static synchronized void save(Context context, String fileName, AudioCacheMap map) throws IOException {
        // E.g. "audio_cache.dat" is written to "audio_cache.dat.tmp" first, in the same folder, so
        // the rename stays within one directory.
        String tempName = fileName + ".tmp";
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(tempName, Context.MODE_PRIVATE)));
        try {
            map.writeTo(out);
        } finally {
            // A failed write still releases the file; the partial temp file is then left and is
            // truncated by the next save.
            out.close();
        }
        File tempFile = context.getFileStreamPath(tempName);
        // When renameTo fails, the temp copy is deleted and the named file is left as it was.
        if (!tempFile.renameTo(context.getFileStreamPath(fileName))) {
            tempFile.delete();
            throw new IOException("Unable to save " + fileName);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread for every start, before the intent is queued, which meets the
        // foreground deadline a startForegroundService start sets.
        startForeground(notificationId, buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // true also removes the notification.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.chikhchoadev786971.app893464.extra.FILENAME");
        String result = "ERROR";
        // The map comes from the registry, not from disk, so only a loaded map can be saved.
        AudioCacheMap map = AudioCacheService.getRegisteredMap(fileName);
        if (map == null) {
            // Nothing registered under the name: there is nothing to save
            result = "CANCELLED";
        } else {
            try {
                save(this, fileName, map);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // result becomes the last part of the action, e.g. a name ending in ".broadcast.SAVED".
        Intent broadcastIntent = new Intent("com.mivorio.chikhchoadev786971.app893464.AudioCacheSaver.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.chikhchoadev786971.app893464.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
