/*
 * Reads the stream type from an app-private preferences file, falling back to STREAM when none is
 * stored.
 */
package com.talveno.taalim;

import android.content.Context;

/**
 * The audio screens' shared preferences.
 */
public class PodcastPreferences {
    private static final String PREFERENCES_NAME = "com.talveno.taalim.PodcastPreferences";

    public static StreamType getStreamType(Context context) {
        // A stored name that StreamType lacks makes valueOf throw.
        return StreamType.valueOf(context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
                .getString("STREAM_TYPE", StreamType.STREAM.name()));
    }
}
