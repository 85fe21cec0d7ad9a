/*
 * Value type for one playlist track, parcelled between components; TrackType decides how a track
 * is handled, with parse turning type names into constants and falling back to ASSET, and isSameAs
 * or areSame comparing tracks by type and uri rather than by title or tags.
 */
package com.mivorio.dev27966.app213835;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a bundled asset (uri is the file name inside the playlist's asset
 * folder), a remote audio file, a live stream, or a remote M3U playlist that expands into tracks.
 */
public class AudioItem implements Parcelable {

    /**
     * The kinds of track named in the *_track_types arrays.
     */
    public enum TrackType {
        ASSET, FILE, STREAM, M3U;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * Parses a *_track_types entry by constant name, ignoring case; an unknown name is a
         * bundled asset.
         */
        public static TrackType parse(String name) {
            for (TrackType type : values()) {
                // Example: " Stream " is trimmed and matches STREAM; null is compared as an empty
                // string, matches nothing and yields ASSET.
                if (type.name().equalsIgnoreCase(name != null ? name.trim() : "")) {
                    return type;
                }
            }
            return ASSET;
        }
    }

    /**
     * Shared by every empty() call, so changing its public fields changes it for all callers.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    public String title;
    public String uri;
    /**
     * artist, album and year start empty and are not set by the constructor; they are parcelled
     * after the constructor arguments.
     */
    public String artist = "";
    public String album = "";
    public String year = "";
    public String description;
    public TrackType trackType;

    public AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    /**
     * Only remote files can be saved in the download cache; live streams never end.
     */
    public boolean isDownloadable() {
        return trackType == TrackType.FILE;
    }

    /**
     * True when the uri is a web address that others can open, so it may be shared.
     */
    public boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isSameAs(AudioItem other) {
        // Two items with null uris are never the same here; areSame still treats the very same
        // reference, including two nulls, as equal.
        return other != null && trackType == other.trackType && uri != null && uri.equals(other.uri);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.isSameAs(b));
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
        // trackType is written by name and must not be null; createFromParcel reads it back with
        // valueOf.
        out.writeString(trackType.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the three reads fill uri, title and
            // description in the order they were written.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
