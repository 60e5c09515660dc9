/*
 * STREAM is the only mode and the preferences' fallback.
 */
package com.talveno.taalim;

/**
 * How remote tracks are played.
 */
public enum StreamType {
    STREAM
}
