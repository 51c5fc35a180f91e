/*
 * Value type for one track: equals and hashCode cover every field, small helpers classify it by
 * type, and the parcel form writes the fields in a fixed order that CREATOR reads back.
 */
package com.mivorio.chikhchoadev786971.app893464;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * One track of a playlist. For an ASSET track, uri is the file name inside the playlist's
 * folder of the app's assets.
 */
public class AudioItem implements Parcelable {

    /**
     * isLiveStream on a type and isStream on an item give the same answer.
     */
    public enum Type {
        ASSET, REMOTE, LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    public String title;
    public String album;
    public String artist;
    public String year;
    public String uri;
    public String description;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * A placeholder with no uri and empty strings, typed ASSET.
     */
    public static AudioItem empty() {
        return new AudioItem(null, "", "", Type.ASSET);
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    public boolean isStream() {
        return type == Type.LIVE_STREAM;
    }

    // Only a remote track with an http(s) address can be downloaded into the cache
    public boolean isDownloadable() {
        if (type != Type.REMOTE || uri == null)
            return false;
        String lower = uri.toLowerCase(java.util.Locale.ROOT);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    public static boolean isSameItem(AudioItem a, AudioItem b) {
        // A null first argument is never the same item, so isSameItem(null, null) is false.
        return a != null && a.equals(b);
    }

    // "http://host/a.mp3?t=1" -> "http://host/a.mp3"
    public static String stripQuery(String uri) {
        if (uri == null)
            return null;
        int index = uri.indexOf('?');
        // Everything after the first '?' goes; a string without '?' comes back as given.
        return index < 0 ? uri : uri.substring(0, index);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof AudioItem))
            return false;
        AudioItem other = (AudioItem) o;
        // Every field counts, so two items with the same uri but different titles differ, for
        // isSameItem and List.indexOf alike.
        return type == other.type &&
                Objects.equals(uri, other.uri) &&
                Objects.equals(title, other.title) &&
                Objects.equals(description, other.description) &&
                Objects.equals(album, other.album) &&
                Objects.equals(artist, other.artist) &&
                Objects.equals(year, other.year);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields equals compares, so equal items hash alike.
        return Objects.hash(uri, title, description, type, album, artist, year);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        // type is written as its name, null allowed; the write order must match the creator's read
        // order.
        out.writeString(type != null ? type.name() : null);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Constructor arguments are evaluated left to right, so the three reads take uri,
            // title and description in write order.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            String typeName = in.readString();
            // A name that is not a Type makes valueOf throw IllegalArgumentException.
            item.type = typeName != null ? Type.valueOf(typeName) : null;
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
