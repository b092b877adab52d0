/*
 * Holds a track's metadata strings and its TrackType, and carries them through a Parcel.
 * writeToParcel and the Parcel constructor must keep the same order of seven strings, with the
 * type written by enum name and a null type kept as null. Two items are the same track only when
 * the first has a non-empty uri equal to the other's. areSame accepts a null first item and
 * answers false.
 */
package com.mivorio.dev585695.app703883;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: an asset file, a remote audio file or a live stream.
 */
class AudioItem implements Parcelable {
    /** Kind of track, parsed from the values "asset", "remote" and "stream". */
    enum TrackType {
        ASSET, REMOTE, STREAM;

        boolean isLiveStream() {
            return this == STREAM;
        }
    }

    private static final AudioItem EMPTY = new AudioItem();

    String title;
    String description;
    String uri;
    String artist;
    String album;
    String year;
    TrackType type;

    AudioItem() {
    }

    private AudioItem(Parcel in) {
        title = in.readString();
        description = in.readString();
        uri = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        String typeName = in.readString();
        // valueOf throws IllegalArgumentException for a name that is not one of the three
        // constants.
        type = typeName == null ? null : TrackType.valueOf(typeName);
    }

    boolean isAsset() {
        return type == TrackType.ASSET;
    }

    boolean hasShareableUri() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    boolean isCacheable() {
        return type == TrackType.REMOTE;
    }

    boolean isSameTrack(AudioItem other) {
        // An empty or null uri matches nothing, not even another item with an empty uri.
        return other != null && !TextUtils.isEmpty(uri) && uri.equals(other.uri);
    }

    static boolean areSame(AudioItem a, AudioItem b) {
        return a != null && a.isSameTrack(b);
    }

    /** A shared item with no uri, so it is the same track as no row. */
    static AudioItem empty() {
        // Always the same instance; its fields are not final, so a change made through one caller
        // is seen by every caller of empty().
        return EMPTY;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(uri);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(type == null ? null : type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
