/*
 * Holds only the DownloadListener callback for results and coded status messages.
 */
package com.mivorio.chikhchoadev786971.app893464;

final class TrackDownloader {
    private TrackDownloader() {
    }

    interface DownloadListener {
        void onResult(TrackResult result);

        void onStatus(String message, int code);
    }
}
