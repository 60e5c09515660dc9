/*
 * Turns a metadata lookup for one AudioItem into the track info dialog. It fills the activity's
 * track info fields from the item's title and description, adds the artist, album and year found
 * in the tags, and then shows the dialog. Unlike the basic variant, it prepares the dialog after
 * the fields are filled.
 */
package com.talveno.taalim;

final class Audio437670_ShowTrackMetadata implements TrackMetadataCallback {
    final Audio437670 outer;
    final AudioItem item;

    Audio437670_ShowTrackMetadata(final Audio437670 activity, final AudioItem item) {
        this.outer = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(final TrackMetadata metadata) {
        // The progress dialog is dismissed before the track info dialog is built and shown.
        this.outer.removeDialog(Audio437670.DIALOG_GETTING_TRACK_INFO);
        this.outer.resetTrackInfoState();
        // Title and description always come from the playlist item, never from the tags, so the
        // dialog keeps the playlist's naming even when tags were read.
        this.outer.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with artist, album and year left empty.
        if(metadata != null) {
            this.outer.trackInfoArtist = metadata.artist;
            this.outer.trackInfoAlbum = metadata.album;
            this.outer.trackInfoYear = metadata.year;
        }
        else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }

        // No Shoutcast value applies to a file's tags, so the field is blanked rather than left
        // from a previous stream.
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        // Views are filled and the dialog prepared before it is shown, so it opens showing these
        // values.
        this.outer.populateTrackInfoViews();
        this.outer.showingTrackInfo = true;
        this.outer.prepareTrackInfoDialog();
        this.outer.showDialog(Audio437670.DIALOG_TRACK_INFO);
    }
}
