/*
 * The two outcomes of one load; LoaderTask calls exactly one of them per task.
 */
package com.talveno.taalim;

/**
 * Takes a LoaderTask's outcome, on the main thread.
 */
public interface LoaderCallback {
    void onInfoLoaded(Object result);

    /**
     * ex is null when the url answered but gave no info, and is the failure otherwise.
     */
    void onInfoLoadError(String url, Exception ex);
}
