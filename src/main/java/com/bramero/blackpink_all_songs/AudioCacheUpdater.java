/*
 * Marks one URI as downloaded in a named cache file. onHandleIntent takes the map registered for
 * AUDIO_CACHE_FILENAME, falls back to reading that file and then to a new empty map, and marks the
 * entry kept, named and DOWNLOADED. It then writes the whole map back and broadcasts SAVED or
 * ERROR with the KEY. Only the SET_DOWNLOADED action does any work, but every start enters and
 * leaves the foreground.
 */
package com.bramero.blackpink_all_songs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a download in a cache file other than the service's current one: KEY becomes
 * DOWNLOADED and kept with PATH's file name, in the map registered under AUDIO_CACHE_FILENAME,
 * else in that file, else in a new map, and the file is saved. Started with
 * startForegroundService, so it runs in the foreground while it works.
 */
public class AudioCacheUpdater extends IntentService {
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheUpdater() {
        super(AudioCacheUpdater.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Called before the action check, so every start, even one with an unknown action, meets
        // the startForegroundService requirement.
        startForeground(NOTIFICATION_ID, AudioCacheSaver.buildNotification(this));
        if ("com.bramero.blackpink_all_songs.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            String filename = intent.getStringExtra("com.bramero.blackpink_all_songs.extra.AUDIO_CACHE_FILENAME");
            String key = intent.getStringExtra("com.bramero.blackpink_all_songs.extra.KEY");
            String path = intent.getStringExtra("com.bramero.blackpink_all_songs.extra.PATH");
            Intent broadcastIntent;
            try {
                // A registered map is changed in place, so whoever holds it sees the update.
                AudioCacheMap cache = AudioCacheService.getCache(filename);
                if (cache == null) {
                    // A map read from disk is not registered here, so the next request for the
                    // same file reads it again.
                    cache = AudioCacheLoader.readCache(this, filename);
                }
                if (cache == null) {
                    cache = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                }
                cache.setKeep(key, true);
                // Only the name is stored, and getPath rebuilds the full path from the map's own
                // directory, so PATH has to lie in that directory for getPath to find the file.
                cache.setFileName(key, new File(path).getName());
                // Set last, after the item is kept and named; it is the only setter that notifies
                // the status listener.
                cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                AudioCacheSaver.writeCache(this, filename, cache);
                broadcastIntent = new Intent("com.bramero.blackpink_all_songs.AudioCacheUpdater.broadcast.SAVED");
                // The SAVED reply carries all the request's extras, while ERROR carries only KEY.
                broadcastIntent.putExtras(intent);
            } catch (IOException e) {
                e.printStackTrace();
                broadcastIntent = new Intent("com.bramero.blackpink_all_songs.AudioCacheUpdater.broadcast.ERROR");
            }
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.bramero.blackpink_all_songs.extra.KEY", key);
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
        }
        // Reached after both SAVED and ERROR and for unknown actions, so the notification is
        // removed each time.
        stopForeground(true);
    }
}
