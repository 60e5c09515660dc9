/*
 * Immutable artist, album and year; null arguments are stored as empty strings, so readers need no
 * null checks.
 */
package com.talveno.taalim;

/**
 * The tags of an audio file; each is "" when the file has none.
 */
public class TrackMetadata {
    public final String artist;
    public final String album;
    public final String year;

    public TrackMetadata(String artist, String album, String year) {
        this.artist = artist != null ? artist : "";
        this.album = album != null ? album : "";
        this.year = year != null ? year : "";
    }
}
