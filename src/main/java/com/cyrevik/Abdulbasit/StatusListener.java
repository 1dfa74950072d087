/*
 * Receives the new status of the cache item identified by fromUri.
 */
package com.cyrevik.Abdulbasit;

public interface StatusListener {
    void onStatusChanged(String fromUri, CacheItem.Status status);
}
