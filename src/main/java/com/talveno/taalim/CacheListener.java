/*
 * Declares only the nested StatusCallback, through which a cache item's file name and its new
 * status are passed on in one call.
 */
package com.talveno.taalim;

/**
 * The audio cache's side of the app: AudioCacheService, whose maps report each item's status
 * change through a StatusCallback.
 */
public interface CacheListener {
    interface StatusCallback {
        void onStatusChanged(String fileName, CacheItem.Status status);
    }
}
