/*
 * Single-method callback through which a TrackInfo is passed on.
 */
package com.mivorio.chikhchoadev786971.app893464;

interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
