/*
 * Subclasses choose where track info comes from: a loader can implement doInBackground itself,
 * while MetadataLoader reads from any source a MediaMetadataRetriever accepts, so its subclasses
 * supply only setDataSource and, when they opened something, close. The result travels from the
 * background thread to onPostExecute on the main thread and then to the single dispatcher given at
 * construction.
 */
package com.mivorio.chikhchoadev786971.app893464;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Loads track info in the background and hands it to the dispatcher. Audio465810 keeps the
 * running loader and stops it with cancel(true); a cancelled loader delivers nothing, because
 * AsyncTask then calls onCancelled, which is left empty, instead of onPostExecute.
 */
abstract class TrackInfoLoader<P> extends AsyncTask<P, Void, TrackResult> {
    private final ResponseDispatcher dispatcher;

    TrackInfoLoader(ResponseDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    @Override
    protected void onPostExecute(TrackResult result) {
        // Runs on the main thread with whatever doInBackground returned, which for the loaders
        // here is a result or the shared none() object, never null.
        dispatcher.onResult(result);
    }

    /**
     * Reads a track's embedded metadata: the title as the song title, and the bitrate, which the
     * retriever gives in bits per second, in kbps. Nothing found, or a source that can't be read,
     * gives TrackResult.none().
     */
    abstract static class MetadataLoader<P> extends TrackInfoLoader<P> {
        MetadataLoader(ResponseDispatcher dispatcher) {
            super(dispatcher);
        }

        abstract void setDataSource(MediaMetadataRetriever retriever, P source);

        // Called after the retriever is released
        void close(P source) {
        }

        @Override
        protected TrackResult doInBackground(P... sources) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                setDataSource(retriever, sources[0]);
                String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
                // A result is built when either value exists; a missing title then becomes the
                // empty song title.
                if (title == null && bitrate == null)
                    return TrackResult.none();
                TrackResult result = new TrackResult(title);
                if (bitrate != null)
                    result.bitrate = (Integer.parseInt(bitrate) + 500) / 1000;
                return result;
            } catch (RuntimeException ex) {
                // setDataSource throws for a source it can't read
                return TrackResult.none();
            } finally {
                // release is wrapped because it can declare a checked IOException; swallowing that
                // lets close run for every source.
                try {
                    retriever.release();
                } catch (IOException ignored) {
                }
                close(sources[0]);
            }
        }
    }
}
