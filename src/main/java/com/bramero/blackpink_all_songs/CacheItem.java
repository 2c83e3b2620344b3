/*
 * A mutable record that AudioCacheMap stores, writes, reads and copies. Its fields are public and
 * unsynchronized, so changes to a stored item belong under that map's lock.
 */
package com.bramero.blackpink_all_songs;

/**
 * One cached source: its status and when it was set (seconds), whether its file is kept, its
 * priority against eviction, and its file name in the cache directory.
 */
public class CacheItem {
    public enum CacheStatus {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    public CacheStatus status = CacheStatus.READY;
    /**
     * 0 in a bare new item; AudioCacheMap.obtain stamps it with the current time, and read takes
     * it from the file.
     */
    public int statusAt;
    public boolean keep;
    public int priority;
    public String fileName = "";

    /**
     * An item with no file, READY.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * A field-by-field copy, used by mergeFrom so that two maps never share one item.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.status = status;
        item.statusAt = statusAt;
        item.keep = keep;
        item.priority = priority;
        item.fileName = fileName;
        return item;
    }
}
