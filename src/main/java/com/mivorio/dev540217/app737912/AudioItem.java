/*
 * Holds a track's location, kind and display texts, and carries them between components as a
 * Parcelable. Only uri, title, description and type go through the constructor; album, artist and
 * year start as null and are filled in afterwards. isSameAs compares all seven fields with
 * null-aware equality, and AudioService uses it to tell whether a play request is for the paused
 * track.
 */
package com.mivorio.dev540217.app737912;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. uri is the asset name (under the playlist's folder), or the http URL of
 * a downloadable file, a live stream or a remote playlist.
 */
public class AudioItem implements Parcelable {
    /** The track kinds of the Audio2581xx_track_types arrays: asset, file, stream, playlist. */
    public enum Type {
        ASSET, FILE, STREAM, PLAYLIST;

        public boolean isLiveStream() { return this == STREAM; }
    }

    /**
     * Empty strings and the ASSET type keep the shared item's fields non-null. Its fields are
     * public, though, so changing one changes what every empty() call returns.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public String uri;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** The shared "no track" item; it equals no track of a playlist. */
    public static AudioItem empty() { return EMPTY; }

    public boolean isAsset() { return type == Type.ASSET; }

    public boolean isDownloadable() { return type == Type.FILE; }

    /** True when share texts append the uri: live streams, which a recipient can open. */
    public boolean isUrl() { return type == Type.STREAM; }

    /** Same location, kind and texts. */
    public boolean isSameAs(AudioItem other) {
        // Compares type and texts rather than identity, so two separate items with equal fields,
        // such as a copy rebuilt from a Parcel and its source, count as the same.
        return other != null && type == other.type && equal(uri, other.uri) && equal(title, other.title)
                && equal(description, other.description) && equal(album, other.album)
                && equal(artist, other.artist) && equal(year, other.year);
    }

    /** isSameAs for items that may be null; two nulls are the same. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.isSameAs(b);
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The Parcel order is uri, title, description, type, album, artist, year, and
        // createFromParcel must read in exactly that order. type must not be null, since its name
        // is written.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type.name());
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Type.valueOf(in.readString()));
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) { return new AudioItem[size]; }
    };
}
