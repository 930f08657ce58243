package com.pritarex.annoyingsounds;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Asks the connectivity service about the active network. AnnoyingSoundsApp hands it the
 * application context when the process starts.
 */
public class NetworkChecker {
    static Context appContext;

    private static ConnectivityManager getManager() {
        return (appContext != null) ? (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
    }

    static boolean isOnline() {
        ConnectivityManager manager = getManager();
        NetworkInfo info = (manager != null) ? manager.getActiveNetworkInfo() : null;
        return (info != null) && info.isConnected();
    }

    /**
     * Downloads start on their own only over a connection that is not metered.
     */
    static boolean isCachingAllowed() {
        return isOnline() && !getManager().isActiveNetworkMetered();
    }
}
