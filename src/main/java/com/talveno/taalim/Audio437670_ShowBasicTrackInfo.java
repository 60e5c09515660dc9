/*
 * Swaps the progress dialog for the track info dialog using only what the AudioItem itself
 * carries. It writes the activity's fields and shows a dialog, so it has to run on the main
 * thread.
 */
package com.talveno.taalim;

/**
 * Shows the track info dialog with only the item's title and description. All other fields are
 * empty.
 */
final class Audio437670_ShowBasicTrackInfo implements Runnable {
    final Audio437670 outer;
    final AudioItem item;

    Audio437670_ShowBasicTrackInfo(final Audio437670 activity, final AudioItem item) {
        this.outer = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // removeDialog also drops the cached progress dialog instance, so the next request builds
        // a fresh one.
        this.outer.removeDialog(Audio437670.DIALOG_GETTING_TRACK_INFO);
        // Clearing state first keeps values left from an earlier track out of this dialog; each
        // shown field is then set explicitly below.
        this.outer.resetTrackInfoState();
        // Here the dialog is prepared before the fields are set; populateTrackInfoViews fills them
        // in afterwards.
        this.outer.prepareTrackInfoDialog();
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.populateTrackInfoViews();
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(Audio437670.DIALOG_TRACK_INFO);
    }
}
