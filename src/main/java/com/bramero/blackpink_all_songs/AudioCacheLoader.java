/*
 * Loads a saved cache file on the IntentService worker thread, one request at a time in arrival
 * order. readCache parses the file into a fresh AudioCacheMap of the default capacity.
 * onHandleIntent registers that map with AudioCacheService.putCache and then sends a local
 * broadcast ending in LOADED, FILE_NOT_FOUND or ERROR. The reply echoes the filename and the
 * MERGE_AND_DELETE flag, so the receiver can decide what to do with the loaded map.
 */
package com.bramero.blackpink_all_songs;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file FILENAME into a new map and registers it under that name. Every reply
 * carries FILENAME and the request's MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super(AudioCacheLoader.class.getSimpleName());
    }

    /**
     * The named cache file of the context read into a new map, or null when there is no such
     * file.
     */
    static AudioCacheMap readCache(Context context, String filename) throws IOException {
        File file = context.getFileStreamPath(filename);
        if (!file.exists()) {
            return null;
        }
        // No change listener is passed, so if the file has more lines than the capacity, nobody is
        // told about the files that put deletes while reading.
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        InputStream stream = new FileInputStream(file);
        try {
            cache.read(stream);
        } finally {
            stream.close();
        }
        return cache;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.bramero.blackpink_all_songs.extra.FILENAME");
        // FILE_NOT_FOUND also covers a null or empty filename, because readCache is skipped then.
        String result = "FILE_NOT_FOUND";
        if (filename != null && filename.length() > 0) {
            try {
                AudioCacheMap cache = readCache(this, filename);
                if (cache != null) {
                    AudioCacheService.putCache(filename, cache);
                    result = "LOADED";
                }
            } catch (IOException e) {
                // A malformed line (not six fields, or a bad status or number) lands here too, and
                // nothing is registered.
                e.printStackTrace();
                result = "ERROR";
            }
        }
        // The result becomes the action's suffix, so receivers filter on actions such as
        // "...broadcast.LOADED".
        Intent broadcastIntent = new Intent("com.bramero.blackpink_all_songs.AudioCacheLoader.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.bramero.blackpink_all_songs.extra.FILENAME", filename);
        broadcastIntent.putExtra("com.bramero.blackpink_all_songs.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.bramero.blackpink_all_songs.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
