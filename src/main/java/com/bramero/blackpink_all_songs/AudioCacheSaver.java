/*
 * Persists a registered cache map. onHandleIntent looks the map up by FILENAME in
 * AudioCacheService, writes it with writeCache, and broadcasts SAVED or ERROR with the filename.
 * It enters the foreground before any work and leaves it after the broadcast. AudioCacheUpdater
 * reuses buildNotification and writeCache. A missing map and a failed write both report ERROR.
 */
package com.bramero.blackpink_all_songs;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME to that cache file in the app's files folder. It is
 * started with startForegroundService, so it runs in the foreground while it writes.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Differs from AudioCacheUpdater's id 2, so the two services never share one notification
     * slot.
     */
    private static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        super(AudioCacheSaver.class.getSimpleName());
    }

    /**
     * The notification of the helper services that run in the foreground, on the "audio_cache"
     * channel that AudioCacheService creates.
     */
    static Notification buildNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setOngoing(true)
                .build();
    }

    /**
     * Writes the map to the named file in the files folder of the context.
     */
    static void writeCache(Context context, String filename, AudioCacheMap cache) throws IOException {
        // MODE_PRIVATE replaces any earlier content, so the file holds exactly the map's current
        // items.
        OutputStream stream = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            cache.write(stream);
        } finally {
            stream.close();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Called first, because a service started with startForegroundService must call
        // startForeground promptly or the system stops it.
        startForeground(NOTIFICATION_ID, buildNotification(this));
        String filename = intent.getStringExtra("com.bramero.blackpink_all_songs.extra.FILENAME");
        // Only a map already registered is saved; nothing is read from disk here.
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        String result = "ERROR";
        if (cache != null) {
            try {
                writeCache(this, filename, cache);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcastIntent = new Intent("com.bramero.blackpink_all_songs.AudioCacheSaver.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.bramero.blackpink_all_songs.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
        // true also removes the notification.
        stopForeground(true);
    }
}
