/*
 * Has one method, so it can be given as a lambda.
 */
package com.talveno.taalim;

/**
 * Takes the tags read from a track's file.
 */
public interface TrackMetadataCallback {
    void onMetadata(TrackMetadata metadata);
}
