/*
 * Gives MetadataLoader a network source: the retriever is pointed at the address with an empty
 * header map, and close stays the inherited no-op, since nothing was opened.
 */
package com.mivorio.chikhchoadev786971.app893464;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

// Reads a remote track's metadata from its address
class StreamTrackInfoLoader extends TrackInfoLoader.MetadataLoader<String> {
    StreamTrackInfoLoader(ResponseDispatcher dispatcher) {
        super(dispatcher);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, String uri) {
        retriever.setDataSource(uri, new HashMap<String, String>());
    }
}
