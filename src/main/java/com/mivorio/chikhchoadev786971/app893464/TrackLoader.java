package com.mivorio.chikhchoadev786971.app893464;

/**
 * Loader of a playlist's tracks held by the activity while the cache service is bound; nothing
 * creates one.
 */
class TrackLoader {
}
