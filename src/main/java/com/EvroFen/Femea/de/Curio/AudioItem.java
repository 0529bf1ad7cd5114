/*
 * A single track of a playlist, with a Parcelable form so it can travel in intents and bundles.
 * TrackType maps the resource and saved strings to kinds, with "podcast" mapped to FEED. matches
 * defines track identity by uri, type and title, and a shared EMPTY sentinel never matches
 * anything. The parcel carries the enum name, not the type string.
 */
package com.EvroFen.Femea.de.Curio;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a {@link Playlist}: its uri (an asset file name relative to the playlist's audio
 * folder, or a network URL), texts, and the kind of track it is.
 */
public class AudioItem implements Parcelable {

    /** Kind of track, written in the track-type arrays as "asset", "remote", "stream" or "podcast". */
    public enum TrackType {
        ASSET("asset"), REMOTE("remote"), STREAM("stream"), FEED("podcast");

        final String typeString;

        TrackType(String typeString) { this.typeString = typeString; }

        /** A live stream has no end and no duration; it cannot be downloaded or become a sound. */
        public boolean isLiveStream() { return this == STREAM; }

        /** Maps a type string from the resources or the saved playlist; unknown strings give null. */
        static TrackType fromString(String typeName) {
            for (TrackType t : values()) {
                // The comparison ignores case, so "Remote" gives REMOTE. Null or unknown text
                // matches nothing and gives null.
                if (t.typeString.equalsIgnoreCase(typeName)) return t;
            }
            return null;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public TrackType type;

    /** Stands for "no track of this list": matches no item, not even itself. */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() { return EMPTY; }

    /** Null-safe {@link #matches}. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a != null && a.matches(b);
    }

    /** Same track: same uri, type and title. Never true for null or {@link #empty()}. */
    public boolean matches(AudioItem other) {
        // EMPTY is excluded by identity. Example: two ASSET items with uri "a.mp3" and title "A"
        // but different descriptions match.
        return other != null && this != EMPTY && other != EMPTY
                && eq(uri, other.uri) && type == other.type && eq(title, other.title);
    }

    /**
     * Two nulls count as equal, so items without a title can still match.
     */
    private static boolean eq(String a, String b) { return a == null ? b == null : a.equals(b); }

    /** Packaged with the app, under the playlist's audio folder. */
    public boolean isAsset() { return type == TrackType.ASSET; }

    /** Played from the network (a file or a live stream). */
    public boolean isRemote() { return type == TrackType.REMOTE || type == TrackType.STREAM; }

    /** Can be kept in the track cache; live streams are excluded by the callers. */
    public boolean isCacheable() { return isRemote(); }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        // The field order here must match createFromParcel. A null type is written as null and
        // read back as null.
        out.writeString(type == null ? null : type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates the arguments left to right, so the three reads take uri, title and
            // description in the order they were written.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            String type = in.readString();
            // valueOf uses the enum constant name (for example "FEED"), not the type string
            // ("podcast"), matching what writeToParcel wrote.
            item.type = type == null ? null : TrackType.valueOf(type);
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) { return new AudioItem[size]; }
    };
}
