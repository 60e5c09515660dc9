/*
 * Holds one ConnectivityManager in a static field set by init and answers from the active network
 * it reports: isAvailable checks for a connection, and canDownload also requires that connection
 * to be unmetered.
 */
package com.talveno.taalim;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the network can be used, for the audio cache. AudioCacheService gives it the
 * app's context when it starts; before that it answers false.
 */
public class ConnectivityUtil {
    private static ConnectivityManager connectivityManager;

    static void init(Context context) {
        // The service is looked up through the application context, whatever kind of context is
        // passed in.
        connectivityManager = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * True when a network is connected.
     */
    public static boolean isAvailable() {
        NetworkInfo info = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /**
     * Queued downloads start only on a connection that is not metered.
     */
    public static boolean canDownload() {
        // isAvailable runs first and returns false while connectivityManager is null, so the
        // metered check is reached only after init.
        return isAvailable() && !connectivityManager.isActiveNetworkMetered();
    }
}
