package com.cyrevik.Abdulbasit;

import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Remote track URIs and the state of their local copies. Files in getDirectory() are kept by
 * name, so the map stays valid when that directory moves. The methods are synchronized because
 * the loader, saver and updater services use maps on their own threads.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDelete(String fromUri, String toPath, boolean success);
    }

    public static final AudioCacheMap DEFAULT = new AudioCacheMap(null);
    public StatusListener statusListener;
    public DeleteListener deleteListener;
    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    public synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    /** The entry itself, or an empty item when the URI has none. */
    public synchronized CacheItem lookup(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    /** True when the URI has a finished download: the pinned flag, whatever its status. */
    public synchronized boolean isSaved(String uri) {
        return lookup(uri).downloaded;
    }

    public synchronized String getPath(String uri) {
        return toFullPath(lookup(uri).filePath);
    }

    public synchronized void setPath(String uri, String path) {
        File file = new File(path);
        item(uri).filePath = getDirectory().equals(file.getParent()) ? file.getName() : path;
    }

    /**
     * The URI's last path segment prefixed with the URI's hash, so sources with the same file
     * name get different files and a source always gets the same one.
     */
    public String createPath(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        name = (name != null ? name : "audio").replaceAll("[^\\w.-]", "_");
        return new File(getDirectory(), Integer.toHexString(uri.hashCode()) + "_" + name).getPath();
    }

    /** The app's music folder on shared storage, or in its private files when there is none. */
    public String getDirectory() {
        File dir = AudioCacheService.appContext.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        return (dir != null ? dir : new File(AudioCacheService.appContext.getFilesDir(), Environment.DIRECTORY_MUSIC)).getPath();
    }

    /** A file name is taken as one in getDirectory(); absolute paths and "" stay as they are. */
    String toFullPath(String filePath) {
        return filePath.length() == 0 || new File(filePath).isAbsolute() ? filePath : new File(getDirectory(), filePath).getPath();
    }

    public synchronized CacheItem.Status getStatus(String uri) {
        return lookup(uri).status;
    }

    /** statusListener hears of every change; setting the status an item already has is none. */
    public synchronized void setStatus(String uri, CacheItem.Status status) {
        CacheItem item = item(uri);
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(uri, status);
            }
        }
    }

    public synchronized void setPinned(String uri, boolean pinned) {
        item(uri).downloaded = pinned;
    }

    public synchronized void setProgress(String uri, int progress) {
        item(uri).progress = progress;
    }

    /** 0 when none is stored. */
    public synchronized int getResumePosition(String uri) {
        return lookup(uri).resumePosition;
    }

    /**
     * A new position is reported to statusListener with the item's unchanged status, so the
     * service counts the map as changed and saves it.
     */
    public synchronized void setResumePosition(String uri, int millis) {
        CacheItem item = item(uri);
        if (item.resumePosition != millis) {
            item.resumePosition = millis;
            if (statusListener != null) {
                statusListener.onStatusChanged(uri, item.status);
            }
        }
    }

    /**
     * Takes in other's entries. For a URI in both, other's entry wins, as other is the map in use;
     * a finished download that only this map records is kept in it.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> others;
        synchronized (other) {
            others = new HashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : others.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                CacheItem theirs = entry.getValue();
                if (mine != null && mine.downloaded && !theirs.downloaded) {
                    theirs.downloaded = true;
                    theirs.filePath = mine.filePath;
                }
                items.put(entry.getKey(), theirs);
            }
        }
    }

    /** The file format: the entry count, then per entry URI, status, pinned flag, path, position. */
    synchronized void write(DataOutputStream out) throws IOException {
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.status.name());
            out.writeBoolean(item.downloaded);
            out.writeUTF(item.filePath);
            out.writeInt(item.resumePosition);
        }
    }

    static AudioCacheMap read(DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        for (int count = in.readInt(); count > 0; count--) {
            CacheItem item = map.item(in.readUTF());
            item.status = CacheItem.Status.valueOf(in.readUTF());
            item.downloaded = in.readBoolean();
            item.filePath = in.readUTF();
            item.resumePosition = in.readInt();
        }
        return map;
    }
}
