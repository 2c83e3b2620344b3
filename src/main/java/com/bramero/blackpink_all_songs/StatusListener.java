/*
 * Callback for a cache item's status change, keyed by the item's URI.
 */
package com.bramero.blackpink_all_songs;

public interface StatusListener {
    void onStatusChanged(String fromUri, CacheItem.CacheStatus status);
}
