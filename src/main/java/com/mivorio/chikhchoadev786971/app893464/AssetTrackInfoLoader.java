/*
 * Adapts the shared metadata loader to asset file descriptors, so the retriever reads only the
 * asset's slice of the file that holds it.
 */
package com.mivorio.chikhchoadev786971.app893464;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

// Reads an asset track's metadata; the descriptor is closed when done
class AssetTrackInfoLoader extends TrackInfoLoader.MetadataLoader<AssetFileDescriptor> {
    AssetTrackInfoLoader(ResponseDispatcher dispatcher) {
        super(dispatcher);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor fd) {
        // An asset can sit inside a larger file, so the start offset and length bound what the
        // retriever reads.
        retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
    }

    @Override
    void close(AssetFileDescriptor fd) {
        // A close failure is swallowed rather than passed to the caller.
        try {
            fd.close();
        } catch (IOException ignored) {
        }
    }
}
