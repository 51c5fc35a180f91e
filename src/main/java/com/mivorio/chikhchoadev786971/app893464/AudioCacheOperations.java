/*
 * Holds the callback AudioCacheMap fires with a changed entry's key and state.
 */
package com.mivorio.chikhchoadev786971.app893464;

public interface AudioCacheOperations {

    interface StatusCallback {
        void onStatusChanged(String fileName, CacheItem.CacheState state);
    }
}
