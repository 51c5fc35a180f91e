/*
 * Plain holder for a track's artist, album and year; unset fields stay null.
 */
package com.mivorio.chikhchoadev786971.app893464;

class TrackInfo {
    String artist;
    String album;
    String year;
}
