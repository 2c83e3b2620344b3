/*
 * Answers connectivity from a static context set by init; until init runs, isConnected reports
 * false.
 */
package com.bramero.blackpink_all_songs;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has an active, connected network. AudioCacheService hands it the
 * application context in onCreate.
 */
public class ConnectivityChecker {
    private static Context context;

    static void init(Context applicationContext) {
        context = applicationContext;
    }

    @SuppressWarnings("deprecation")
    public static boolean isConnected() {
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // A missing manager, or no active network, counts as not connected.
        return info != null && info.isConnected();
    }
}
