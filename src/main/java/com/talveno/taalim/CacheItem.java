/*
 * A mutable record of one cached track, which starts unflagged, with an empty file name, READY
 * state and progress 0.
 */
package com.talveno.taalim;

/**
 * One track in the audio cache: its downloaded file's name in the cache folder, whether that file
 * is there (flagged), its status and the position reached in it.
 */
public class CacheItem {
    /**
     * READY means nothing is downloaded or going on.
     */
    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem();

    public String fileName = "";
    public boolean flagged;
    public Status state = Status.READY;
    public int progress;

    /**
     * Always returns the same EMPTY instance rather than a new item, so a change to its fields is
     * seen by every caller.
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}
