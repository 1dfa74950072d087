package com.cyrevik.Abdulbasit;

// Compile-only stub until issue 7.
public class CacheItem {
    public enum Status { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    public Status status = Status.NONE;
    public boolean downloaded;
    public String filePath = "";

    public static CacheItem empty() { return new CacheItem(); }
}
