/*
 * Picks which of two playback paths a track takes when nothing else chooses.
 */
package com.mivorio.chikhchoadev786971.app893464;

/**
 * How a track plays by default: streamed from its address, or from a downloaded copy.
 */
enum DefaultPlayerType {
    STREAM,
    DOWNLOAD
}
