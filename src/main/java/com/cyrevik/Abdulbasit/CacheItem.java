package com.cyrevik.Abdulbasit;

/**
 * One entry of an AudioCacheMap: what is known about the local copy of a remote track.
 */
public class CacheItem {
    public enum Status { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    public Status status = Status.NONE;
    /** The pinned flag: filePath holds a finished download. */
    public boolean downloaded;
    /** Relative to the cache directory when the file is in it, else absolute; "" for none. */
    public String filePath = "";
    /** Where playback starts next time, in ms. */
    public int resumePosition;
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
