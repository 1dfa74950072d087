package com.cyrevik.Abdulbasit;

// Compile-only stub until issue 7.
public class AudioCacheMap {
    public interface DeleteListener {
        void onDelete(String fromUri, String toPath, boolean success);
    }

    public static final AudioCacheMap DEFAULT = new AudioCacheMap(null);
    public StatusListener statusListener;
    public DeleteListener deleteListener;

    public AudioCacheMap(DeleteListener deleteListener) { this.deleteListener = deleteListener; }

    public boolean contains(String uri) { return false; }
    public CacheItem lookup(String uri) { return CacheItem.empty(); }
    public boolean isSaved(String uri) { return false; }
    public String getPath(String uri) { return ""; }
    public void setPath(String uri, String path) {}
    public String createPath(String uri) { return ""; }
    public String getDirectory() { return ""; }
    public CacheItem.Status getStatus(String uri) { return CacheItem.Status.NONE; }
    public void setStatus(String uri, CacheItem.Status status) {}
    public void setPinned(String uri, boolean pinned) {}
    public void setProgress(String uri, int progress) {}
    public void mergeFrom(AudioCacheMap other) {}
}
