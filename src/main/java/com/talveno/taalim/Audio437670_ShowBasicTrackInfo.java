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

    @Override // java.lang.Runnable
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.resetTrackInfoState();
        // Here the dialog is prepared before the fields are set; populateTrackInfoViews fills them
        // in afterwards.
        this.outer.prepareTrackInfoDialog();
        Audio437670 activity = this.outer;
        activity.trackInfoTitle = this.item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = this.item.description;
        activity.populateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
