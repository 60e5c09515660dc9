/*
 * Value type for one track, passed between screens and the service as a Parcelable. equals
 * compares title, description, url and source, while isSame compares only normalized urls, so two
 * items can be the same track without being equal. artist, album and year start empty and travel
 * through the parcel, but they take no part in either comparison.
 */
package com.talveno.taalim;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. For a bundled asset the url is the file name inside the playlist's
 * folder; otherwise it is the address of a remote file or of a live stream.
 */
public class AudioItem implements Parcelable {
    /**
     * Where a track comes from. Playlist resources name these in their track types array.
     */
    public enum Source {
        ASSET, REMOTE, LIVE;

        public boolean isLive() {
            return this == LIVE;
        }
    }

    /**
     * empty() hands every caller this one shared instance rather than a new object.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Source.ASSET);

    public String title;
    public String description;
    public String url;
    public Source source;
    public String artist = "";
    public String album = "";
    public String year = "";

    public AudioItem(String title, String description, String url, Source source) {
        this.title = title;
        this.description = description;
        this.url = url;
        this.source = source;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    /**
     * True when the url is a network address rather than an asset's file name.
     */
    public boolean hasUrl() {
        // The prefix test is case-sensitive, so an address written with an upper-case scheme
        // counts as having no url.
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    /**
     * Only remote files can be downloaded into the audio cache.
     */
    public boolean isCacheable() {
        return source == Source.REMOTE && hasUrl();
    }

    /**
     * Trims the url and drops trailing slashes, so that two spellings of one address compare
     * alike. Null gives "".
     */
    public static String normalizeUrl(String url) {
        // Example: " /stream// " trims to "/stream//", then loses both trailing slashes to give
        // "/stream"; a url made only of slashes becomes "".
        String normalized = url == null ? "" : url.trim();
        while (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    /**
     * Two items are the same track when both exist and their urls match after normalizeUrl,
     * ignoring case.
     */
    public static boolean isSame(AudioItem a, AudioItem b) {
        // A null url never matches, not even against another item whose url is also null.
        return a != null && b != null && a.url != null && b.url != null &&
                normalizeUrl(a.url).equalsIgnoreCase(normalizeUrl(b.url));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return EqualsUtil.equals(title, other.title)
                && EqualsUtil.equals(description, other.description)
                && EqualsUtil.equals(url, other.url)
                && source == other.source;
    }

    @Override
    public int hashCode() {
        // Hashing the url alone stays consistent with equals, since equal items have equal urls;
        // items that are only isSame may hash differently, because isSame ignores case and
        // trailing slashes.
        return url == null ? 0 : url.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(description);
        out.writeString(url);
        // The fields are written in a fixed order that createFromParcel reads back the same way;
        // source travels as its enum name.
        out.writeString(source.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // A name that is not a Source constant makes valueOf throw IllegalArgumentException.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    Source.valueOf(in.readString()));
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
