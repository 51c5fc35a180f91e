/*
 * IntentService that reads a saved cache map on its worker thread, hands it to AudioCacheService's
 * registry and reports LOADED, FILE_NOT_FOUND or ERROR as the last part of a local broadcast
 * action. The request's FILENAME and MERGE_AND_DELETE extras are echoed in the broadcast, so the
 * receiver can match the reply to its request.
 */
package com.mivorio.chikhchoadev786971.app893464;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file named by FILENAME from the app's files folder and registers the map under
 * that name before LOADED is broadcast.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    // Reads the map saved in the app's files folder under the name
    static AudioCacheMap read(Context context, String fileName) throws IOException {
        // The map starts with no delete listener; the fields are public, so whoever takes it from
        // the registry may set one.
        AudioCacheMap map = new AudioCacheMap(null);
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)));
        try {
            // readFrom throws on an unknown version or state, and the map is then never returned;
            // the stream is closed either way.
            map.readFrom(in);
        } finally {
            in.close();
        }
        return map;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.chikhchoadev786971.app893464.extra.FILENAME");
        // ERROR is the default, covering a missing or empty name and any IOException other than a
        // missing file.
        String result = "ERROR";
        if (fileName != null && fileName.length() > 0) {
            try {
                AudioCacheService.registerMap(fileName, read(this, fileName));
                result = "LOADED";
            } catch (FileNotFoundException e) {
                // openFileInput throws FileNotFoundException when the file is absent, so that case
                // is reported apart from other read failures.
                result = "FILE_NOT_FOUND";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcastIntent = new Intent("com.mivorio.chikhchoadev786971.app893464.AudioCacheLoader.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.chikhchoadev786971.app893464.extra.FILENAME", fileName);
        // MERGE_AND_DELETE is false when the request lacks it.
        broadcastIntent.putExtra("com.mivorio.chikhchoadev786971.app893464.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.mivorio.chikhchoadev786971.app893464.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
