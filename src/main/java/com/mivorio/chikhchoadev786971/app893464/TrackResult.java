/*
 * Fields other than the title are public and start at zero, so a result without statistics reads
 * as no listeners and no bitrate; the title is fixed at construction, and a null one is stored as
 * an empty string.
 */
package com.mivorio.chikhchoadev786971.app893464;

/**
 * Track info from a loader. Listener counts and status come from a stream server's statistics
 * page; bitrate is in kbps.
 */
class TrackResult {
    private static final TrackResult NONE = new TrackResult(null);

    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private final String songTitle;

    TrackResult(String songTitle) {
        this.songTitle = songTitle != null ? songTitle : "";
    }

    // The shared "nothing found" result, compared by identity
    static TrackResult none() {
        return NONE;
    }

    String getSongTitle() {
        return songTitle;
    }
}
