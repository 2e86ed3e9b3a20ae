package com.quariria.songs.bryou;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers whether the device is online, from the application context that init was given.
 */
final class NetworkState {
    private static volatile Context appContext;

    private NetworkState() {
    }

    static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    private static ConnectivityManager connectivity() {
        Context context = appContext;
        return context == null ? null : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    static boolean isConnected() {
        ConnectivityManager manager = connectivity();
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Downloads start by themselves only on a connection that is not metered. */
    static boolean isAutoDownloadAllowed() {
        return isConnected() && !connectivity().isActiveNetworkMetered();
    }
}
