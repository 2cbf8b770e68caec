package com.mivorio.dev850235.app1033414;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a Playlist: a bundled asset, a remote file or a live stream. Parcelable, so the
 * pages can put it in intents and saved instance state. Two items are the same item when their
 * uris are equal.
 */
public class AudioItem implements Parcelable {

    /**
     * Where the audio comes from. ASSET is a file under the playlist's assets folder, FILE a
     * remote file at an http uri that can be downloaded, LIVE a live (Shoutcast) stream at an
     * http uri.
     */
    public enum Source {
        ASSET, FILE, LIVE;

        public boolean isLive() {
            return this == LIVE;
        }
    }

    /** Shared "no item" value. Its uri is empty and isSameItem never matches it. */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Source.ASSET);

    public String title;
    public String uri;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Source source;

    public AudioItem(String title, String uri, String description, Source source) {
        this.title = title;
        this.uri = uri;
        this.description = description;
        this.source = source;
    }

    private AudioItem(Parcel in) {
        title = in.readString();
        uri = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        String sourceName = in.readString();
        source = sourceName != null ? Source.valueOf(sourceName) : null;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * Remote items (FILE or LIVE) are played from the network, so their uri is worth showing or
     * sharing next to the title.
     */
    public boolean isStream() {
        return source == Source.FILE || source == Source.LIVE;
    }

    /** Only remote files can be downloaded into the cache; a live stream has no end. */
    public boolean isDownloadable() {
        return source == Source.FILE;
    }

    public boolean isLocalAsset() {
        return source == Source.ASSET;
    }

    /**
     * Same uri means same item. The empty item is never the same as any item, itself included,
     * so comparing against AudioItem.empty() matches nothing.
     */
    public boolean isSameItem(AudioItem other) {
        if (other == null || this == EMPTY || other == EMPTY)
            return false;
        return uri != null ? uri.equals(other.uri) : other.uri == null;
    }

    /** Null-safe: two nulls are equal, one null is not equal to an item. */
    public static boolean areEqual(AudioItem a, AudioItem b) {
        if (a == null || b == null)
            return a == b;
        return a.isSameItem(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /** The source is written by enum name; the order here is the order the Parcel ctor reads. */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(uri);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(source != null ? source.name() : null);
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
