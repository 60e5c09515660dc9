/*
 * Subclasses supply load. doInBackground runs it on the worker thread for the first source only,
 * and onPostExecute sends a non-null result to onInfoLoaded and anything else to onInfoLoadError.
 */
package com.talveno.taalim;

import android.os.AsyncTask;

/**
 * Loads info about one track off the main thread and hands the outcome to its LoaderCallback,
 * unless it is cancelled first.
 */
public abstract class LoaderTask<Source> extends AsyncTask<Source, Void, Object> {
    private final LoaderCallback callback;
    private String url;
    private Exception error;

    protected LoaderTask(LoaderCallback callback) {
        this.callback = callback;
    }

    /**
     * Returns the info, or null when source has none.
     */
    protected abstract Object load(Source source) throws Exception;

    @SafeVarargs
    @Override
    protected final Object doInBackground(Source... sources) {
        // The url is kept only when the source is a String, so for any other source type
        // onInfoLoadError gets a null url.
        if (sources[0] instanceof String) {
            url = (String) sources[0];
        }
        try {
            return load(sources[0]);
        } catch (Exception e) {
            // The exception is kept in a field and reported later from onPostExecute on the main
            // thread.
            error = e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (result != null) {
            callback.onInfoLoaded(result);
        } else {
            callback.onInfoLoadError(url, error);
        }
    }
}
