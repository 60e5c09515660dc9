/*
 * Runs when a track info lookup fails: it closes the waiting dialog and shows a long toast
 * instead.
 */
package com.talveno.taalim;

import android.widget.Toast;

/**
 * Dismisses the progress dialog and tells the user the track info could not be fetched.
 */
final class Audio437670_TrackInfoFailed implements Runnable {
    final Audio437670 outer;

    Audio437670_TrackInfoFailed(final Audio437670 activity) {
        this.outer = activity;
    }

    @Override
    public final void run() {
        // Removed rather than only dismissed, so the activity forgets this dialog instance and a
        // later lookup builds a new one.
        this.outer.removeDialog(Audio437670.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
