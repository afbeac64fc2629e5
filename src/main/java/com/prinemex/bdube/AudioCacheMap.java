/*
 * Keeps cache entries by URL in access order under a size cap, and serializes them for
 * AudioCacheSaver and AudioCacheLoader. Every setter creates a missing entry through item(). Each
 * insertion may evict the least recently used entry through removeEldestEntry, which also deletes
 * that entry's downloaded file. Public methods lock the map itself, and mergeFrom also locks the
 * other map. Status changes go to statusListener and finished evictions to deleteCallback.
 */
package com.prinemex.bdube;

import android.app.ActivityThread;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries by URL, least recently used first. Past its capacity the eldest entry is
 * dropped and its downloaded file deleted. Files go to one folder, kept with the entries.
 */
public class AudioCacheMap extends LinkedHashMap<String, CacheItem> {

    /**
     * Reports a finished eviction delete: the key, the path and whether the delete succeeded.
     */
    public interface CacheDeleteCallback {
        void onDelete(String key, String path, boolean success);
    }

    /**
     * Its capacity is 0, so any insertion exceeds the cap at once and the lone new entry is the
     * one evicted.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Compared with size() after each insertion; size may reach capacity but is cut back whenever
     * it goes past.
     */
    private final int capacity;
    /**
     * Not final because readFrom replaces this default folder with the stored one.
     */
    private String directory;
    CacheDeleteCallback deleteCallback;
    StatusListener statusListener;

    public AudioCacheMap(int capacity, CacheDeleteCallback deleteCallback) {
        // true selects access order, so get and put move an entry to the tail and the head is the
        // least recently used. Example with capacity 2: put a, put b, get a, put c evicts b.
        super(16, 0.75f, true);
        this.capacity = capacity;
        this.deleteCallback = deleteCallback;
        this.directory = new File(ActivityThread.currentApplication().getCacheDir(), "audio").getAbsolutePath();
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
        if (size() <= capacity) {
            return false;
        }
        // The path is read while the entry is still present; once true is returned the entry is
        // gone and getFilePath would give "".
        final String key = eldest.getKey();
        final String path = getFilePath(key);
        // Entries that are not downloaded or have no file name are dropped with nothing to delete.
        if (eldest.getValue().downloaded && path.length() > 0) {
            new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                @Override
                public void onDeleteFinished(boolean success) {
                    // deleteCallback is read when the delete finishes, not at eviction time.
                    if (deleteCallback != null) {
                        deleteCallback.onDelete(key, path, success);
                    }
                }
            }).execute(path);
        }
        // The entry is removed whether or not the file delete later succeeds.
        return true;
    }

    public synchronized String getDirectory() {
        return directory;
    }

    public synchronized boolean contains(String key) {
        return containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = get(key);
        // A missing key yields CacheItem.empty() and adds nothing to the map.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean isDownloaded(String key) {
        return getItem(key).downloaded;
    }

    public synchronized CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    public synchronized String getFileName(String key) {
        return getItem(key).filename;
    }

    /**
     * The file's path in the cache folder, or "" when the key has no file name.
     */
    public synchronized String getFilePath(String key) {
        String filename = getItem(key).filename;
        // Example: folder "/c/audio" and name "x.mp3" give "/c/audio/x.mp3".
        return filename.length() > 0 ? new File(directory, filename).getPath() : "";
    }

    /**
     * A local name for the URL: a hash of it, then its last path segment made safe.
     */
    public String createFileName(String key) {
        // The hex hash keeps URLs with the same last segment apart. Characters other than letters,
        // digits, "_", "." and "-" become "_", so "my song!.mp3" becomes "my_song_.mp3".
        return Integer.toHexString(key.hashCode()) + "_"
                + AudioCacheService.baseName(key).replaceAll("[^\\w.-]", "_");
    }

    public synchronized void setFileName(String key, String filename) {
        // Unlike the setters below, this does not notify statusListener.
        item(key).filename = filename;
    }

    /**
     * Each setter below notifies statusListener once, after its change, with the entry's current
     * status.
     */
    public synchronized void setDownloaded(String key, boolean downloaded) {
        item(key).downloaded = downloaded;
        changed(key);
    }

    public synchronized void setStatus(String key, CacheItem.Status status) {
        item(key).status = status;
        changed(key);
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
        changed(key);
    }

    public synchronized void setProgressStatus(String key, int progress, CacheItem.Status status) {
        CacheItem item = item(key);
        item.progress = progress;
        item.status = status;
        changed(key);
    }

    /**
     * Takes in every entry of the other map; its entries replace ones under the same key.
     */
    public synchronized void mergeFrom(AudioCacheMap other) {
        // Holding other's lock keeps it from changing during putAll. putAll goes through put, so
        // going past capacity evicts the eldest entries.
        synchronized (other) {
            putAll(other);
        }
    }

    private CacheItem item(String key) {
        CacheItem item = get(key);
        // Because the entry is created here, a setter on an unknown key adds it and may evict
        // another entry.
        if (item == null) {
            item = new CacheItem();
            put(key, item);
        }
        return item;
    }

    private void changed(String key) {
        if (statusListener != null) {
            statusListener.onStatusChanged(key, get(key).status);
        }
    }

    /**
     * The folder, then the entries, eldest first.
     */
    public synchronized void writeTo(DataOutputStream out) throws IOException {
        // The field order here must match readFrom exactly.
        out.writeUTF(directory);
        out.writeInt(size());
        for (Map.Entry<String, CacheItem> entry : entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.filename);
            out.writeBoolean(item.downloaded);
            out.writeUTF(item.status.name());
            out.writeInt(item.progress);
        }
    }

    public static AudioCacheMap readFrom(DataInputStream in) throws IOException {
        // No delete callback is set. Entries are put eldest first, which restores the saved access
        // order. A file holding more entries than the default size loses its eldest while being
        // read.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        map.directory = in.readUTF();
        for (int count = in.readInt(); count > 0; count--) {
            String key = in.readUTF();
            CacheItem item = new CacheItem();
            item.filename = in.readUTF();
            item.downloaded = in.readBoolean();
            // valueOf needs exactly the name that writeTo stored with name().
            item.status = CacheItem.Status.valueOf(in.readUTF());
            item.progress = in.readInt();
            map.put(key, item);
        }
        return map;
    }
}
