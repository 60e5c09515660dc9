/*
 * A plain holder that ShoutcastInfoLoader's parser fills field by field; numbers default to 0 and
 * the description to an empty string.
 */
package com.talveno.taalim;

/**
 * A live stream's statistics, as its server gives them, and the song it is playing.
 */
public class TrackInfo {
    /**
     * One shared instance, so any change to its fields shows wherever empty() was used.
     */
    private static final TrackInfo EMPTY = new TrackInfo();

    /**
     * 1 when the stream is on the air, 0 when it is not.
     */
    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /**
     * In kbps.
     */
    public int bitrate;
    String description = "";

    /**
     * Stands for no statistics.
     */
    public static TrackInfo empty() {
        return EMPTY;
    }

    /**
     * The song the stream is playing, or "".
     */
    public String getDescription() {
        return description;
    }
}
