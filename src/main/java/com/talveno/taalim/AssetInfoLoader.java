/*
 * Opens a MediaMetadataRetriever on the given slice of a bundled file and hands it to
 * UrlInfoLoader.readTags; the LoaderTask base passes the returned object to its callback.
 */
package com.talveno.taalim;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads a bundled track's tags into a TrackMetadata.
 */
public class AssetInfoLoader extends LoaderTask<AssetFileDescriptor> {
    public AssetInfoLoader(LoaderCallback callback) {
        super(callback);
    }

    @Override
    protected Object load(AssetFileDescriptor fd) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return UrlInfoLoader.readTags(retriever);
        } finally {
            // The retriever is released and the descriptor closed whether reading succeeds or
            // throws, so this task owns fd and the caller must not use it afterwards.
            retriever.release();
            fd.close();
        }
    }
}
