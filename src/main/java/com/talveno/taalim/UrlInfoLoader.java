/*
 * Runs as a LoaderTask on a track URL: load points a MediaMetadataRetriever at it and returns the
 * TrackMetadata from readTags as the task's result, releasing the retriever whether or not reading
 * fails.
 */
package com.talveno.taalim;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads a remote track's tags into a TrackMetadata.
 */
public class UrlInfoLoader extends LoaderTask<String> {
    public UrlInfoLoader(LoaderCallback callback) {
        super(callback);
    }

    @Override
    protected Object load(String url) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The header map is empty; this overload is the one that accepts a network URL.
            retriever.setDataSource(url, new HashMap<String, String>());
            return readTags(retriever);
        } finally {
            retriever.release();
        }
    }

    static TrackMetadata readTags(MediaMetadataRetriever retriever) {
        // Missing keys come back null, and TrackMetadata stores them as empty strings.
        return new TrackMetadata(
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
    }
}
