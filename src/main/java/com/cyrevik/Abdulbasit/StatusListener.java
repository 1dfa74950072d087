package com.cyrevik.Abdulbasit;

public interface StatusListener {
    void onStatusChanged(String fileName, CacheItem.Status status);
}
