/*
 * Keeps per-URI cache entries in insertion order and bounds how many there are. Every new entry
 * goes through put, which drops the lowest-priority, oldest entry once the count exceeds capacity
 * and deletes that entry's file. The setters create missing entries through obtain, so setting any
 * field of an unknown URI adds it, stamped with the current time. The map round-trips through
 * write and read as tab-separated UTF-8 lines, and mergeFrom combines two maps by newest status
 * time.
 */
package com.bramero.blackpink_all_songs;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cache items keyed by source URI, at most capacity of them. The service, its helper services
 * and their worker threads share maps through AudioCacheService's registry, so every access is
 * synchronized.
 */
public class AudioCacheMap {
    /**
     * Called only after put drops an entry whose file existed, with whether the delete succeeded.
     */
    public interface CacheChangeListener {
        void onFileDeleted(String fromUri, String toPath, boolean success);
    }

    /**
     * Shared by every caller. With capacity 0, each put drops the one other entry, so the map
     * holds at most one entry after any put.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private final int capacity;
    private final Map<String, CacheItem> items = new LinkedHashMap<>();
    StatusListener statusListener;
    CacheChangeListener changeListener;

    public AudioCacheMap(int capacity, CacheChangeListener changeListener) {
        this.capacity = capacity;
        this.changeListener = changeListener;
    }

    /**
     * Whole seconds since the epoch, the unit of statusAt and of the cache file's time field;
     * seconds fit an int where milliseconds would not.
     */
    static int now() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    public synchronized CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        // An unknown URI gets a fresh item that is not stored, so changing its fields does not
        // change the map.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean hasItem(String fromUri) {
        return items.containsKey(fromUri);
    }

    public void setStatus(String fromUri, CacheItem.CacheStatus status) {
        setStatusAt(fromUri, now(), status);
    }

    public void setStatusAt(String fromUri, int timestamp, CacheItem.CacheStatus status) {
        synchronized (this) {
            // obtain may create and put the item, which can drop a different entry and delete its
            // file.
            CacheItem item = obtain(fromUri);
            item.status = status;
            item.statusAt = timestamp;
        }
        // Read into a local and called after the lock is released, so the listener runs outside
        // the map's monitor, and the null check and the call see the same value.
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(fromUri, status);
        }
    }

    public synchronized void setKeep(String fromUri, boolean keep) {
        obtain(fromUri).keep = keep;
    }

    public synchronized void setPriority(String fromUri, int priority) {
        obtain(fromUri).priority = priority;
    }

    public synchronized void setFileName(String fromUri, String fileName) {
        obtain(fromUri).fileName = fileName;
    }

    public synchronized String getFileName(String fromUri) {
        return getItem(fromUri).fileName;
    }

    /**
     * The map has no Context, so its files lie in a folder of the public Music directory.
     */
    public String getDirectory() {
        // Recomputed on every call; getPath and isTaken both build their files from it.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "AudioCache").getAbsolutePath();
    }

    public synchronized String getPath(String fromUri) {
        String fileName = getFileName(fromUri);
        // An item with no file name, including any unknown URI via getItem, yields an empty path
        // rather than the directory itself.
        return fileName.length() > 0 ? new File(getDirectory(), fileName).getAbsolutePath() : "";
    }

    /**
     * A name from the URI's last path segment that neither a file in the directory nor another
     * item has yet, so a reload never needs to overwrite: "song.mp3", then "song-1.mp3", ...
     */
    public synchronized String createFileName(String fromUri) {
        String segment = Uri.parse(fromUri).getLastPathSegment();
        String name = segment == null || segment.length() == 0 ? "audio" : segment;
        // dot > 0 keeps a name that only starts with a dot whole: ".mp3" becomes base ".mp3" with
        // no extension, so the next try is ".mp3-1".
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        String candidate = name;
        // Counts up from 1 until a name is free; with song.mp3 and song-1.mp3 taken, it returns
        // song-2.mp3.
        for (int i = 1; isTaken(candidate); i++) {
            candidate = base + "-" + i + extension;
        }
        return candidate;
    }

    private boolean isTaken(String fileName) {
        // A file on disk counts as taken even if no item names it.
        if (new File(getDirectory(), fileName).exists()) {
            return true;
        }
        for (CacheItem item : items.values()) {
            if (fileName.equals(item.fileName)) {
                return true;
            }
        }
        return false;
    }

    public synchronized boolean isCached(String fromUri) {
        CacheItem item = items.get(fromUri);
        // Cached means kept and named; whether the file still exists on disk is not checked.
        return item != null && item.keep && item.fileName.length() > 0;
    }

    /**
     * Items this map lacks are copied in; where both hold one, the newer status time wins.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> others;
        synchronized (other) {
            // The other map is copied under its own lock, then merged under this one, so the two
            // monitors are never held together, even when two maps merge into each other at the
            // same time.
            others = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : others.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                // A tie keeps this map's item: statusAt 100 here and 100 there keeps mine, while
                // 101 there replaces it.
                if (mine == null || entry.getValue().statusAt > mine.statusAt) {
                    // Copied so that the two maps never share a mutable item; going through put
                    // may drop another entry and delete its file.
                    put(entry.getKey(), entry.getValue().copy());
                }
            }
        }
    }

    /**
     * Callers hold the lock. A new item is stamped with the current time, so it counts as the
     * newest for eviction and merging.
     */
    private CacheItem obtain(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            item.statusAt = now();
            put(fromUri, item);
        }
        return item;
    }

    /**
     * One item past capacity drops the item of lowest priority, the oldest among equals (never
     * the one just put), and deletes its file.
     */
    private void put(String fromUri, CacheItem item) {
        // Replacing an existing key does not grow the map, so eviction only follows a new key.
        items.put(fromUri, item);
        // Only one entry is dropped per put, which keeps the size at capacity once it has reached
        // it.
        if (items.size() > capacity) {
            String dropUri = null;
            CacheItem drop = null;
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem candidate = entry.getValue();
                // Example: priorities 0 at time 50, 0 at time 40 and 2 drop the second entry. The
                // item just put is skipped by identity even if it ranks lowest.
                if (candidate != item && (drop == null || candidate.priority < drop.priority
                        || (candidate.priority == drop.priority && candidate.statusAt < drop.statusAt))) {
                    dropUri = entry.getKey();
                    drop = candidate;
                }
            }
            if (drop != null) {
                // The path is taken before removal, because getPath looks the file name up in
                // items.
                String path = getPath(dropUri);
                items.remove(dropUri);
                File file = new File(path);
                // The listener is not called when the entry had no file name or its file was
                // already gone.
                if (path.length() > 0 && file.exists()) {
                    boolean deleted = file.delete();
                    if (changeListener != null) {
                        changeListener.onFileDeleted(dropUri, path, deleted);
                    }
                }
            }
        }
    }

    /**
     * The cache file: one line an item, its fields separated by tabs: URI, status, status time in
     * seconds, keep, priority, file name.
     */
    public synchronized void write(OutputStream stream) throws IOException {
        Writer writer = new OutputStreamWriter(stream, "UTF-8");
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            // URIs and file names must contain no tab or newline, because read splits on them.
            writer.write(entry.getKey() + "\t" + item.status.name() + "\t" + item.statusAt + "\t" + item.keep
                    + "\t" + item.priority + "\t" + item.fileName + "\n");
        }
        // Flushed but not closed: the caller owns the stream and closes it.
        writer.flush();
    }

    public synchronized void read(InputStream stream) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
        String line;
        while ((line = reader.readLine()) != null) {
            // The limit of -1 keeps trailing empty fields, so an item with an empty file name
            // still yields six fields.
            String[] fields = line.split("\t", -1);
            if (fields.length != 6) {
                // A bad line aborts the whole read, but items put before it stay in the map.
                throw new IOException("Not a cache line: " + line);
            }
            CacheItem item = new CacheItem();
            try {
                item.status = CacheItem.CacheStatus.valueOf(fields[1]);
                item.statusAt = Integer.parseInt(fields[2]);
                item.priority = Integer.parseInt(fields[4]);
            } catch (IllegalArgumentException e) {
                throw new IOException("Not a cache line: " + line, e);
            }
            // parseBoolean never fails: anything but "true", in any case, reads as false.
            item.keep = Boolean.parseBoolean(fields[3]);
            item.fileName = fields[5];
            // Goes through put, so a file with more lines than the capacity drops entries while it
            // is read.
            put(fields[0], item);
        }
    }
}
