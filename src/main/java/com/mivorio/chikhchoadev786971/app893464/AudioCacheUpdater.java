/*
 * Handles SET_DOWNLOADED: takes the named map from the registry or, failing that, from its file,
 * sets the key's path, downloaded flag and DOWNLOADED state, and writes it with
 * AudioCacheSaver.save. The saver's foreground start and stop serve it unchanged.
 */
package com.mivorio.chikhchoadev786971.app893464;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Marks a download in a cache map that is not the current one, found by file name, and saves
 * that map. Started with startForegroundService; the saver's foreground handling serves it too.
 */
public class AudioCacheUpdater extends AudioCacheSaver {

    public AudioCacheUpdater() {
        // Its own thread name and notification id give it a worker separate from the saver's.
        super("AudioCacheUpdater", 893467);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is dropped without a broadcast.
        if (!"com.mivorio.chikhchoadev786971.app893464.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra("com.mivorio.chikhchoadev786971.app893464.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.chikhchoadev786971.app893464.extra.KEY");
        String path = intent.getStringExtra("com.mivorio.chikhchoadev786971.app893464.extra.PATH");
        String result = "ERROR";
        // path may be empty, but file name and key must be non-empty; otherwise the result stays
        // ERROR.
        if (fileName != null && fileName.length() > 0 && key != null && key.length() > 0 && path != null) {
            AudioCacheMap map = AudioCacheService.getRegisteredMap(fileName);
            try {
                // A registered map is preferred over the file, so a map in use is updated in
                // place; the file is read only when nothing is registered.
                if (map == null && getFileStreamPath(fileName).exists()) {
                    // A map read here is not registered; it lives only for this save.
                    map = AudioCacheLoader.read(this, fileName);
                }
                if (map == null) {
                    // Neither registered nor saved: that cache no longer exists
                    result = "CANCELLED";
                } else {
                    // Path, then flag, then state, so when DOWNLOADED is reported the entry's path
                    // and flag are already set.
                    map.setPath(key, path);
                    map.setDownloaded(key, true);
                    map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                    // A failed save leaves the in-memory change in place and reports ERROR.
                    AudioCacheSaver.save(this, fileName, map);
                    result = "SAVED";
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The request's extras, AUTOPLAY and AUTOPLAY_INTENT among them, travel with the result
        Intent broadcastIntent = new Intent("com.mivorio.chikhchoadev786971.app893464.AudioCacheUpdater.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent.getExtras() != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
