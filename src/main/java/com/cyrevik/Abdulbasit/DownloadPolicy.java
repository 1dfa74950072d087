package com.cyrevik.Abdulbasit;

/**
 * For downloads the app starts by itself (a queued one restarted): they run only on a connected
 * network that is not metered.
 */
public final class DownloadPolicy {
    public static boolean isDownloadAllowed() {
        return NetworkState.isAvailable() && !NetworkState.connectivity().isActiveNetworkMetered();
    }
}
