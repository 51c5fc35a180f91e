/*
 * Models one playlist: its tracks, the current track and position, and the shuffle, repeat and
 * advance modes. next and previous walk the play order through orderPosition and trackAt, which
 * map a track to its place in the order and back. In SEQUENTIAL mode place and track are the same
 * number; in SHUFFLE mode they go through shuffleOrder, which is rebuilt whenever its length no
 * longer matches the tracks. Playlists come from Builder and PlaylistExpander, both working from
 * resource arrays, and from PlaylistLoader, which also writes them as JSON.
 */
package com.mivorio.chikhchoadev786971.app893464;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;

/**
 * The tracks of one playlist with the current track, the play order and the modes.
 */
public class Playlist {

    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    public enum Advance {AUTOMATIC, MANUAL}

    public enum Trigger {MANUAL, END_OF_TRACK}

    public String id;
    public String title;
    public String description;
    public String folder;
    public String className;
    /**
     * Shared by reference when a playlist is made from a loader or an expander, so both objects
     * see the same list.
     */
    public ArrayList<AudioItem> items = new ArrayList<>();
    // Track indexes in play order; used in SHUFFLE mode
    public ArrayList<Integer> shuffleOrder;
    public ShuffleMode playlistMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public Advance advance = Advance.AUTOMATIC;
    /**
     * Neither saved by PlaylistLoader nor copied by the constructors, so every new playlist starts
     * Stopped.
     */
    public AudioService.State playerState = AudioService.State.Stopped;
    /**
     * -1 means no track is current, and getCurrentItem then gives null.
     */
    public int currentTrack = -1;
    // Playback position in the current track, in milliseconds
    public int position;

    /**
     * Private, so outside code gets playlists only from the nested classes or from the loader
     * constructor.
     */
    private Playlist() {
    }

    // Takes the playlist that loader read from its file
    public Playlist(PlaylistLoader loader, Context context) {
        // Throws NullPointerException if the loader holds no playlist, so call it only after
        // readFromFile succeeded or on a loader built with a playlist. The items and shuffleOrder
        // lists are taken as the same objects, not copied.
        Playlist source = loader.playlist;
        id = source.id;
        title = source.title;
        description = source.description;
        folder = source.folder;
        className = source.className;
        items = source.items;
        shuffleOrder = source.shuffleOrder;
        playlistMode = source.playlistMode;
        repeatMode = source.repeatMode;
        advance = source.advance;
        currentTrack = source.currentTrack;
        position = source.position;
    }

    public int size() {
        // A null list counts as empty, so every index check fails instead of throwing.
        return items == null ? 0 : items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentTrack);
    }

    public int getCurrentIndex() {
        return currentTrack;
    }

    // Accepts a valid index or -1; a new track starts at position 0
    public void setCurrentIndex(int index) {
        // An index outside the list, other than -1, is ignored without error. Setting the same
        // index again keeps the position, so a resume keeps its place.
        if (index == -1 || isValidIndex(index)) {
            if (index != currentTrack)
                position = 0;
            currentTrack = index;
        }
    }

    public boolean isCurrent(int index) {
        return index == currentTrack && isValidIndex(index);
    }

    public boolean isSamePlaylist(Playlist other) {
        // A playlist with a null id never matches, not even itself.
        return other != null && id != null && id.equals(other.id);
    }

    // The download cache keys a track by its address
    public String getItemKey(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    // New random order; the current track leads so that every other track follows it
    public void shuffle() {
        ArrayList<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++)
            order.add(i);
        // Collections.shuffle uses a default random source, so each call gives a new order.
        Collections.shuffle(order);
        if (isValidIndex(currentTrack)) {
            // remove(Object) takes out the value currentTrack. remove(int) would remove by place
            // and drop a different track.
            order.remove(Integer.valueOf(currentTrack));
            order.add(0, currentTrack);
        }
        shuffleOrder = order;
    }

    /**
     * Moves to the next track in play order and returns its index, or -1 when playback must
     * stop (the end of the order without ALL_TRACKS; the current track is kept then).
     * ONE_TRACK repeats the current track only at the end of a track.
     */
    public int next(Trigger trigger) {
        int count = size();
        if (count == 0)
            return -1;
        // Repeat-one applies only at END_OF_TRACK, so a MANUAL next still moves on.
        if (trigger == Trigger.END_OF_TRACK && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentTrack))
            return currentTrack;
        // Examples with five tracks: SEQUENTIAL from track 4 gives step 5, which stops with OFF
        // and wraps to 0 with ALL_TRACKS. SHUFFLE with order [2,0,4,1,3] finds track 4 at place 2
        // and moves to track 1. With no current track the place is -1, so step 0 starts at the
        // front of the order.
        int step = orderPosition(currentTrack) + 1;
        if (step >= count) {
            if (repeatMode != RepeatMode.ALL_TRACKS)
                return -1;
            step = 0;
        }
        setCurrentIndex(trackAt(step));
        return currentTrack;
    }

    // Moves to the previous track in play order; at the start ALL_TRACKS wraps, else it stays
    public int previous() {
        int count = size();
        if (count == 0)
            return -1;
        // With no current track the step is -2, and since isValidIndex fails the result is the
        // first place. From the first place with ALL_TRACKS and a valid current track, it goes to
        // the last place.
        int step = orderPosition(currentTrack) - 1;
        if (step < 0)
            step = (repeatMode == RepeatMode.ALL_TRACKS && isValidIndex(currentTrack)) ? count - 1 : 0;
        setCurrentIndex(trackAt(step));
        return currentTrack;
    }

    private int orderPosition(int track) {
        if (!isValidIndex(track))
            return -1;
        // playOrder may reshuffle here; after a reshuffle the current track sits at place 0.
        return playlistMode == ShuffleMode.SHUFFLE ? playOrder().indexOf(track) : track;
    }

    private int trackAt(int step) {
        return playlistMode == ShuffleMode.SHUFFLE ? playOrder().get(step) : step;
    }

    private ArrayList<Integer> playOrder() {
        // An order of another length, for example one loaded for a different set of tracks, is
        // replaced so that get(step) cannot run past its end.
        if (shuffleOrder == null || shuffleOrder.size() != size())
            shuffle();
        return shuffleOrder;
    }

    public static void prepareMerge() {
        // Nothing to prepare: playlists are merged field by field in the activity.
    }

    // Whether the playlist is loaded from its file and expanded from the resources
    public static boolean isExpandable(Context context) {
        // Reads the key "expandable" from the private preferences file "Playlist". With no stored
        // value the answer is true.
        return context.getSharedPreferences("Playlist", Context.MODE_PRIVATE).getBoolean("expandable", true);
    }

    // One item per file; a missing type is ASSET
    static ArrayList<AudioItem> makeItems(String[] files, String[] titles, String[] descriptions, String[] types) {
        ArrayList<AudioItem> list = new ArrayList<>();
        // files sets the count. Titles, descriptions or types that are null or too short give ""
        // for the missing entries. A type that names no AudioItem.Type makes valueOf throw
        // IllegalArgumentException.
        for (int i = 0; i < files.length; i++) {
            String type = at(types, i);
            list.add(new AudioItem(files[i], at(titles, i), at(descriptions, i),
                    type.isEmpty() ? AudioItem.Type.ASSET : AudioItem.Type.valueOf(type.trim())));
        }
        return list;
    }

    private static String at(String[] values, int index) {
        return (values != null && index < values.length && values[index] != null) ? values[index] : "";
    }

    /**
     * Collects tracks and modes; build makes a playlist whose id and folder are both namespace,
     * with title and description left null.
     */
    public static class Builder {

        public enum Origin {STATIC, EXPANDED}

        public String namespace;
        public Origin origin = Origin.STATIC;
        public Advance advance = Advance.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String activityClassName;
        private final ArrayList<AudioItem> items = new ArrayList<>();

        public Builder(Context context) {
        }

        public Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Tracks from several calls are appended in call order.
            items.addAll(makeItems(files, titles, descriptions, types));
            return this;
        }

        // The first track is current when there is one
        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = namespace;
            playlist.folder = namespace;
            playlist.className = activityClassName;
            // The copy keeps later addTracks calls from changing a playlist already built.
            playlist.items = new ArrayList<>(items);
            playlist.advance = advance;
            playlist.playlistMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.currentTrack = items.isEmpty() ? -1 : 0;
            // Shuffling after currentTrack is set puts track 0 first in the order.
            if (shuffleMode == ShuffleMode.SHUFFLE)
                playlist.shuffle();
            return playlist;
        }
    }

    /**
     * Reads a playlist from an app-private file (no-arg constructor) or writes one
     * (constructor with the playlist). The file is UTF-8 JSON.
     */
    public static class PlaylistLoader {

        public enum LoaderState {IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED}

        /**
         * volatile, so a CANCELLED state set from another thread is seen by the read loop between
         * buffers.
         */
        public volatile LoaderState state = LoaderState.IDLE;
        // When the file was saved, in milliseconds since the epoch
        public long timestamp;
        /**
         * Filled by readFromFile or by the constructor; read by toJson and by the
         * Playlist(PlaylistLoader, Context) constructor.
         */
        Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        // FileNotFoundException when there is no such file; IOException when it can't be read or parsed
        public void readFromFile(Context context, String name) throws FileNotFoundException, IOException {
            // The whole file is read into memory before parsing, with a cancellation check between
            // 8192-byte reads. An exception from opening or reading leaves the state at LOADING.
            state = LoaderState.LOADING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(name)) {
                byte[] buffer = new byte[8192];
                int count;
                while (!isCancelled() && (count = in.read(buffer)) != -1)
                    bytes.write(buffer, 0, count);
            }
            // A cancel leaves playlist and timestamp as they were.
            if (isCancelled())
                return;
            try {
                JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                // timestamp and items are required. If either is missing, getLong or getJSONArray
                // throws JSONException, which is rethrown as IOException with the state FAILED. An
                // unknown enum name fails the same way through IllegalArgumentException.
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json);
            } catch (JSONException | IllegalArgumentException e) {
                state = LoaderState.FAILED;
                throw new IOException("Invalid playlist file " + name, e);
            }
            // A cancel during parsing keeps the state CANCELLED, although playlist has already
            // been replaced.
            if (!isCancelled())
                state = LoaderState.DONE;
        }

        // Stamps the save time into the file
        public void writeTo(DataOutputStream out) throws IOException {
            // The time is set before toJson so the written file carries it. out is neither flushed
            // nor closed here, and state is not changed.
            timestamp = System.currentTimeMillis();
            try {
                out.write(toJson().toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        private JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();
            // Android's JSONObject.put drops a key whose value is null, so null fields are absent
            // from the file and fromJson's optString fallbacks give null back.
            json.put("timestamp", timestamp);
            json.put("id", playlist.id);
            json.put("title", playlist.title);
            json.put("description", playlist.description);
            json.put("folder", playlist.folder);
            json.put("className", playlist.className);
            // Enum constants are stored by name, so renaming a constant makes files written
            // earlier fail in fromJson's valueOf.
            json.put("playlistMode", playlist.playlistMode.name());
            json.put("repeatMode", playlist.repeatMode.name());
            json.put("advance", playlist.advance.name());
            json.put("currentTrack", playlist.currentTrack);
            json.put("position", playlist.position);
            if (playlist.shuffleOrder != null)
                json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
            JSONArray items = new JSONArray();
            for (int i = 0; i < playlist.size(); i++) {
                AudioItem item = playlist.items.get(i);
                JSONObject entry = new JSONObject();
                entry.put("uri", item.uri);
                entry.put("title", item.title);
                entry.put("description", item.description);
                entry.put("type", item.type != null ? item.type.name() : null);
                entry.put("album", item.album);
                entry.put("artist", item.artist);
                entry.put("year", item.year);
                items.put(entry);
            }
            json.put("items", items);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            playlist.id = json.optString("id", null);
            playlist.title = json.optString("title", null);
            playlist.description = json.optString("description", null);
            playlist.folder = json.optString("folder", null);
            playlist.className = json.optString("className", null);
            // A missing mode falls back to its default, but a present unknown name throws
            // IllegalArgumentException.
            playlist.playlistMode = ShuffleMode.valueOf(json.optString("playlistMode", ShuffleMode.SEQUENTIAL.name()));
            playlist.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
            playlist.advance = Advance.valueOf(json.optString("advance", Advance.AUTOMATIC.name()));
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject entry = items.getJSONObject(i);
                AudioItem item = new AudioItem(entry.optString("uri", null), entry.optString("title", null),
                        entry.optString("description", null),
                        AudioItem.Type.valueOf(entry.optString("type", AudioItem.Type.ASSET.name())));
                item.album = entry.optString("album", null);
                item.artist = entry.optString("artist", null);
                item.year = entry.optString("year", null);
                playlist.items.add(item);
            }
            // The saved order is taken as it is; playOrder replaces it later if its length does
            // not match the items.
            JSONArray order = json.optJSONArray("shuffleOrder");
            if (order != null) {
                playlist.shuffleOrder = new ArrayList<>();
                for (int i = 0; i < order.length(); i++)
                    playlist.shuffleOrder.add(order.getInt(i));
            }
            int current = json.optInt("currentTrack", -1);
            // The position is restored only with a valid current track. Otherwise currentTrack
            // stays -1 and position stays 0.
            if (playlist.isValidIndex(current)) {
                playlist.currentTrack = current;
                playlist.position = json.optInt("position", 0);
            }
            return playlist;
        }
    }

    /**
     * Builds a playlist from the track resources, keeping the playback fields copied from the
     * playlist it replaces.
     */
    public static class PlaylistExpander {

        public enum ExpanderState {PENDING, RUNNING, DONE, CANCELLED}

        /**
         * volatile, so cancel() from another thread is seen by the checks in expand and
         * toPlaylist.
         */
        public volatile ExpanderState state = ExpanderState.PENDING;
        /**
         * Defaults when nothing is copied in: no current track, OFF, SEQUENTIAL and position 0.
         */
        public int currentTrack = -1;
        public RepeatMode repeat = RepeatMode.OFF;
        public ShuffleMode shuffle = ShuffleMode.SEQUENTIAL;
        public int position;
        private final String id;
        private final String title;
        private ArrayList<AudioItem> items;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        // An unknown track type leaves no result, so toPlaylist gives null
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // A cancel before the start leaves items null, so toPlaylist gives null.
            if (isCancelled())
                return this;
            state = ExpanderState.RUNNING;
            try {
                ArrayList<AudioItem> list = makeItems(files, titles, descriptions, types);
                // A cancel while the items were being built drops them, so a late result never
                // overwrites the CANCELLED state.
                if (!isCancelled()) {
                    items = list;
                    state = ExpanderState.DONE;
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            return this;
        }

        // null when cancelled or failed; a current track past the new list falls back to the first
        public Playlist toPlaylist() {
            if (isCancelled() || items == null)
                return null;
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.folder = id;
            playlist.title = title;
            playlist.items = items;
            playlist.repeatMode = repeat;
            playlist.playlistMode = shuffle;
            // Example: a copied currentTrack of 7 with 5 new tracks falls back to track 0 at
            // position 0. With no tracks at all, it becomes -1.
            if (playlist.isValidIndex(currentTrack)) {
                playlist.currentTrack = currentTrack;
                playlist.position = position;
            } else {
                playlist.currentTrack = items.isEmpty() ? -1 : 0;
            }
            // The order is built afresh with the current track first rather than carried over, and
            // advance keeps its default AUTOMATIC.
            if (shuffle == ShuffleMode.SHUFFLE)
                playlist.shuffle();
            return playlist;
        }
    }
}
