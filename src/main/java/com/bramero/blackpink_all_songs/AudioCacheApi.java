/*
 * Declares the cache operations a bound client can call, all keyed by the source URI string. They
 * cover reading an item and setting its status, status time, keep flag and priority; starting
 * downloads; deleting a cached file; and resolving an item's file name and path.
 */
package com.bramero.blackpink_all_songs;

import android.app.PendingIntent;

/**
 * What a bound client can ask of the audio cache.
 */
public interface AudioCacheApi {
    CacheItem getItem(String fromUri);

    void setItemStatus(String fromUri, CacheItem.CacheStatus status);

    void setItemStatusAt(String fromUri, int timestamp, CacheItem.CacheStatus status);

    void setItemKeep(String fromUri, boolean keep);

    void setItemPriority(String fromUri, int priority);

    boolean deleteCachedFile(String fromUri);

    boolean download(String fromUri, boolean reloadExisting, boolean autoplay, PendingIntent pendingIntent);

    boolean downloadIfAbsent(String fromUri);

    boolean isCached(String fromUri);

    boolean isLoaded(String fromUri);

    String getItemFileName(String fromUri);

    String getItemPath(String fromUri);

    String getCurrentFilePath();
}
