package com.cyrevik.Abdulbasit;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's network, through the application context AudioCacheService keeps.
 */
public final class NetworkState {
    static ConnectivityManager connectivity() {
        return (ConnectivityManager)AudioCacheService.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /** True when the active network is connected. */
    public static boolean isAvailable() {
        NetworkInfo info = connectivity().getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
