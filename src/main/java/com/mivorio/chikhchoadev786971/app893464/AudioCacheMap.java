/*
 * Maps track addresses to CacheItem entries holding a download flag, file path, state and playback
 * position, and persists them with writeTo and readFrom. Mutators change an entry under the map's
 * lock, then call the status callback after releasing it, and only when something changed, so the
 * callback never runs while the lock is held. Entries keep insertion order, which is also their
 * order in the file. createPath keeps download paths unique among keys.
 */
package com.mivorio.chikhchoadev786971.app893464;

import android.net.Uri;
import android.os.Environment;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cache entries by key, the track's address. The map is used from the main thread and from
 * worker threads, so every access to the entries is synchronized on the map.
 */
public class AudioCacheMap {
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Written first in every file; readFrom rejects any other value.
     */
    private static final int VERSION = 1;

    /**
     * Read once into a local in notifyChanged, so it can be replaced from any thread without the
     * map's lock.
     */
    public volatile AudioCacheOperations.StatusCallback statusCallback;
    public volatile DeleteListener deleteListener;
    /**
     * Insertion order is kept, so writeTo saves entries in the order they were first added.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

    public interface DeleteListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isDownloaded(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    // An empty string when the key has no path
    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        // A missing entry and a null path both give ""; readFrom also stores "" for a path that
        // was saved as null.
        return item != null && item.filePath != null ? item.filePath : "";
    }

    public synchronized void setPath(String key, String path) {
        // Creates the entry with default fields if needed; no callback is fired.
        getOrCreate(key).filePath = path;
    }

    // A copy of the entry, or CacheItem.empty() when there is none
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getState(String key) {
        CacheItem item = items.get(key);
        // An unknown key reads as NONE without creating an entry.
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public void setStatus(String key, CacheItem.CacheState state) {
        // Compare and write happen under the lock and the callback runs after it, only on a real
        // change, so setting the same state twice notifies once.
        boolean changed;
        synchronized (this) {
            CacheItem item = getOrCreate(key);
            changed = item.state != state;
            item.state = state;
        }
        if (changed) {
            notifyChanged(key, state);
        }
    }

    public void setDownloaded(String key, boolean downloaded) {
        CacheItem.CacheState state;
        synchronized (this) {
            CacheItem item = getOrCreate(key);
            if (item.downloaded == downloaded) {
                return;
            }
            item.downloaded = downloaded;
            state = item.state;
        }
        // The state is unchanged, but the listener also learns that the map needs saving.
        notifyChanged(key, state);
    }

    // Stores the playback position in ms
    public void setProgress(String key, int position) {
        CacheItem.CacheState state;
        synchronized (this) {
            CacheItem item = getOrCreate(key);
            // The same position again returns early; e.g. setProgress(k, 5000) twice fires the
            // callback once.
            if (item.position == position) {
                return;
            }
            item.position = position;
            state = item.state;
        }
        notifyChanged(key, state);
    }

    /**
     * A file in getDirectory() named after the last segment of the key, prefixed with the key's
     * hash. A name another key already uses gets a number in front.
     */
    public synchronized String createPath(String key) {
        String segment = Uri.parse(key).getLastPathSegment();
        if (segment == null || segment.length() == 0) {
            segment = "audio";
        }
        String base = Integer.toHexString(key.hashCode()) + "_" + segment.replaceAll("[^A-Za-z0-9._-]", "_");
        // The directory is not created here.
        String path = new File(getDirectory(), base).getAbsolutePath();
        // Tries 1_, 2_, ... in front of base until no other key holds the path; a path held by the
        // same key does not count as a clash.
        for (int n = 1; isPathOfOtherKey(path, key); ++n) {
            path = new File(getDirectory(), n + "_" + base).getAbsolutePath();
        }
        return path;
    }

    /**
     * Linear scan over all entries; the caller must hold the lock, as createPath does.
     */
    private boolean isPathOfOtherKey(String path, String key) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (path.equals(entry.getValue().filePath) && !entry.getKey().equals(key)) {
                return true;
            }
        }
        return false;
    }

    public String getDirectory() {
        // A fixed folder under the external storage root, rebuilt on each call.
        return new File(Environment.getExternalStorageDirectory(), "Music/audio_cache").getAbsolutePath();
    }

    /**
     * Adds the other map's entries missing here. For entries in both, a download the other map
     * holds and a state other than NONE are taken from it.
     */
    public void mergeFrom(AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }
        // Entries of the other map are collected under its lock and merged under this one
        // afterwards, so the two locks are never held at the same time.
        Map<String, CacheItem> otherItems = new LinkedHashMap<String, CacheItem>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                otherItems.put(entry.getKey(), entry.getValue().copy());
            }
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : otherItems.entrySet()) {
                CacheItem otherItem = entry.getValue();
                CacheItem item = items.get(entry.getKey());
                if (item == null) {
                    items.put(entry.getKey(), otherItem);
                } else {
                    // E.g. here {downloaded, p1} and other {not downloaded, p2} keeps p1; here
                    // {not downloaded, p1} takes p2. Positions are never merged.
                    if (otherItem.downloaded) {
                        item.downloaded = true;
                        item.filePath = otherItem.filePath;
                    } else if (!item.downloaded && otherItem.filePath != null && otherItem.filePath.length() > 0) {
                        item.filePath = otherItem.filePath;
                    }
                    // NONE in the other map never overwrites a state here.
                    if (otherItem.state != CacheItem.CacheState.NONE) {
                        item.state = otherItem.state;
                    }
                }
            }
        }
    }

    /**
     * Format: int version, int count, then per entry: UTF key, boolean downloaded, UTF path,
     * UTF state name, int position (ms).
     */
    public synchronized void writeTo(DataOutput out) throws IOException {
        // The count comes before the entries, so readFrom knows how many to read.
        out.writeInt(VERSION);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeBoolean(item.downloaded);
            out.writeUTF(item.filePath != null ? item.filePath : "");
            // States are stored by name, so readFrom's valueOf fails on a file holding a name that
            // is no longer a CacheState constant.
            out.writeUTF(item.state.name());
            out.writeInt(item.position);
        }
    }

    public synchronized void readFrom(DataInput in) throws IOException {
        int version = in.readInt();
        if (version != VERSION) {
            throw new IOException("Unknown cache file version " + version);
        }
        // Entries are added to what the map already holds; a key read twice keeps the later entry,
        // and a count of zero or less reads none.
        for (int count = in.readInt(); count > 0; --count) {
            String key = in.readUTF();
            CacheItem item = new CacheItem();
            item.downloaded = in.readBoolean();
            item.filePath = in.readUTF();
            try {
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                // An unknown state name is turned into an IOException, so every bad file surfaces
                // as one exception type.
                throw new IOException("Bad cache state", e);
            }
            item.position = in.readInt();
            items.put(key, item);
        }
    }

    /**
     * Callers must hold the lock.
     */
    private CacheItem getOrCreate(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void notifyChanged(String key, CacheItem.CacheState state) {
        // Every mutator calls this after leaving the lock; the callback gets the key and the
        // entry's current state.
        AudioCacheOperations.StatusCallback callback = statusCallback;
        if (callback != null) {
            callback.onStatusChanged(key, state);
        }
    }
}
