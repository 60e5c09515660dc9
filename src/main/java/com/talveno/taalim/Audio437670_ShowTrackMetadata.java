package com.talveno.taalim;

final class Audio437670_ShowTrackMetadata implements TrackMetadataCallback {
    final Audio437670 outer;
    final AudioItem item;

    Audio437670_ShowTrackMetadata(final Audio437670 activity, final AudioItem item) {
        this.outer = activity;
        this.item = item;
    }

    @Override // com.talveno.taalim.TrackMetadataCallback
    public final void onMetadata(final TrackMetadata metadata) {
        // Dialog 3 is dismissed before the track info dialog (2) is built and shown.
        this.outer.removeDialog(3);
        this.outer.resetTrackInfoState();
        Audio437670 activity = this.outer;
        activity.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with artist, album and year left empty.
        if(metadata != null) {
            activity.trackInfoArtist = metadata.artist;
            activity.trackInfoAlbum = metadata.album;
            activity.trackInfoYear = metadata.year;
        }
        else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }

        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = this.item.description;
        // Views are filled and the dialog prepared before showDialog(2), so it opens showing these
        // values.
        activity.populateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }
}
