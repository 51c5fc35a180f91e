/*
 * Holds the cache and playback state of one track: whether it is downloaded, its local file path,
 * its cache state and a stored position. empty() gives these defaults.
 */
package com.mivorio.chikhchoadev786971.app893464;

public class CacheItem {
    public boolean downloaded;
    public String filePath = "";
    public CacheState state = CacheState.NONE;
    // Stored playback position in ms
    public int position;

    public enum CacheState {NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED}

    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * Copies all four fields, so later changes to the copy's fields leave this item as it was.
     */
    final CacheItem copy() {
        CacheItem item = new CacheItem();
        item.downloaded = downloaded;
        item.filePath = filePath;
        item.state = state;
        item.position = position;
        return item;
    }
}
