/*
 * Connects a ShoutcastInfoLoader to one Audio437670 screen. It holds that activity and the item it
 * was created for, and writes results straight into the activity's fields and methods.
 */
package com.talveno.taalim;

/**
 * Listener bound to one audio item. Track info is shown for that item, and some load errors record
 * the failing url on the activity.
 */
final class Audio437670_ShoutcastInfoListener implements ShoutcastInfoLoader.Listener {
    final Audio437670 outer;
    final AudioItem item;

    Audio437670_ShoutcastInfoListener(final Audio437670 activity, final AudioItem item) {
        this.outer = activity;
        this.item = item;
    }

    @Override
    public final void onLoadError(final String url, final int error) {
        // only error codes -3 and -1 record the url as failed
        switch (error) {
            case -3:
            case -1:
                // The failing url is kept on the activity; any other error code leaves
                // lastFailedUrl unchanged.
                this.outer.lastFailedUrl = url;
                return;
            default:
                return;
        }
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        // The item captured at construction is passed along, not whatever is playing when the info
        // arrives.
        this.outer.showTrackInfo(this.item, info);
    }
}
