/*
 * Runs an Android service that keeps a map from remote audio URIs to locally cached files. It
 * starts helper services that download files and that save, load and update cache files, and it
 * reports their outcomes to the app through local broadcasts. Requests arrive as onStartCommand
 * actions or as AudioCacheApi calls on the bound instance, and one inner receiver per helper
 * handles that helper's replies. The field cacheMap holds the map for currentFile, while a static
 * filename-to-map registry lets helpers exchange maps by name. A download counter, a pending-URI
 * set and the change and save timestamps decide when the download notification is dropped and when
 * the cache is written back.
 */
package com.bramero.blackpink_all_songs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * The four receivers are created and registered in onCreate and unregistered and nulled in
     * onDestroy, so a non-null field means that receiver is currently listening.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Wall-clock time of the latest status change or successful load. hasChangedSinceSave compares
     * it with lastSaveTime.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Set by startSaver just before AudioCacheSaver starts, and copied into lastSaveTime only when
     * that save reports SAVED.
     */
    private long savingStartTime;
    /**
     * Number of download() calls still waiting for a reply. The service stays in the foreground
     * while it is above zero.
     */
    private int activeDownloadCount;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Optional extra listener, told about every status change after the broadcast has gone out.
     * When it is null, only the broadcast is sent.
     */
    private StatusListener listener;
    /**
     * Name of the cache file that cacheMap belongs to. Downloads are tagged with it, so replies
     * that arrive after a switch can be told apart from current ones.
     */
    String currentFile = "";
    /**
     * Name of the file AudioCacheSaver is writing, or empty when no save is running. startSaver
     * refuses a second save under the same name, and any saver reply for this name clears it.
     */
    private String savingFile;
    /**
     * Name of the file AudioCacheLoader is reading. loadFile ignores a repeat request while it
     * matches, and the loader's replies clear it.
     */
    private String loadingFile;
    /**
     * File to load once the running save ends. Each saver reply loads it if it is non-empty and
     * then clears it.
     */
    private String pendingFile = "";
    /**
     * URIs with a download in flight. ArraySet ignores duplicates, and every handler sets the
     * field back to null once it empties, so null means none.
     */
    private Set<String> pendingDownloads;
    /**
     * Static, so it outlives this instance and is shared with the saver and loader services in the
     * same process. It is created lazily as a ConcurrentHashMap.
     */
    private static Map<String, AudioCacheMap> sCaches;
    /**
     * Capacity passed to each AudioCacheMap this service creates.
     */
    private static final int DEFAULT_CAPACITY = 1024;
    /**
     * Assigned in onCreate. Every broadcast helper sends through it, so none of them may run
     * before onCreate.
     */
    LocalBroadcastManager broadcaster;

    /**
     * Attached to every map this service adopts, so deletions that the map itself performs are
     * reported like deletions made through deleteCachedFile.
     */
    private AudioCacheMap.CacheChangeListener mapListener = new AudioCacheMap.CacheChangeListener() {
        @Override public void onFileDeleted(String fromUri, String toPath, boolean success) {
            if (success)
            {
                AudioCacheService.this.broadcastDeleted(fromUri, toPath);
            }
            else
            {
                AudioCacheService.this.broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    /**
     * Initial map, built when the instance is constructed. It receives its statusListener only in
     * onCreate, and onCreate replaces it only if it is null or AudioCacheMap.EMPTY.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(DEFAULT_CAPACITY, mapListener);

    /**
     * Recording the time on every status change makes hasChangedSinceSave true, so the next
     * saveIfChanged writes the map back.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String fromUri, CacheItem.CacheStatus status) {
            lastChangeTime = System.currentTimeMillis();
            AudioCacheService.this.broadcastStatus(fromUri, status);
            if (AudioCacheService.this.listener != null)
            {
                AudioCacheService.this.listener.onStatusChanged(fromUri, status);
            }
        }
    };

    /**
     * Exposes the capacity used for the maps this service builds.
     */
    static int getDefaultCapacity() {
        return DEFAULT_CAPACITY;
    }

    /**
     * Every download() call that is not already pending raises the count, and startForeground with
     * the same id replaces the shown notification. Finish, cancel and error replies lower it, and
     * so does a call that queues nothing. At zero the cache is saved and the notification removed.
     */
    private void startDownloadForeground(Notification notification)
    {
        activeDownloadCount++;
        // The same notification id is reused by PROGRESS replies, so progress updates replace this
        // foreground notification instead of adding another one.
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Clamping at zero means a reply that arrives after the count has already reached zero cannot
     * push it negative and hold back the next stop. The cache is saved before the notification is
     * removed.
     */
    private void lowerDownloadCount() {
        activeDownloadCount--;
        if (activeDownloadCount <= 0) {
            activeDownloadCount = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * A null cache removes the entry and a null or empty filename is ignored. For example,
     * putCache("a", null) drops "a", while putCache("", m) leaves the registry unchanged.
     */
    public static void putCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (sCaches == null) {
                sCaches = new ConcurrentHashMap<>();
            }
            if (cache != null) {
                sCaches.put(filename, cache);
            } else {
                sCaches.remove(filename);
            }
        }
    }

    /**
     * Writes the boolean notfound_<filename> = true into the private preferences file named
     * AudioCacheService. apply() returns at once and commits in the background.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    private void startSaver(String filename, AudioCacheMap cache) {
        // A save already running under the same name wins, and the new request is dropped rather
        // than queued.
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFile)) {
            Intent serviceIntent = new Intent(this, AudioCacheSaver.class);
            // The map is published by name because the saver receives only the filename in its
            // intent and has to look the map up through getCache.
            putCache(filename, cache);
            serviceIntent.putExtra("com.bramero.blackpink_all_songs.extra.FILENAME", filename);
            savingFile = filename;
            // The start time is recorded before the saver runs, so a change made while it writes
            // is later than the lastSaveTime that a successful save will record.
            savingStartTime = System.currentTimeMillis();
            // startForegroundService is used so the saver may start while the app is in the
            // background on API 26+. That API requires the started service to call startForeground
            // promptly.
            ContextCompat.startForegroundService(this, serviceIntent);
        }
    }

    /**
     * Returns null when the name is null or empty, when the registry has not been created yet, or
     * when nothing is registered under that name.
     */
    public static AudioCacheMap getCache(String filename) {
        AudioCacheMap cache = null;
        if (filename != null && filename.length() > 0) {
            if (sCaches != null) {
                cache = sCaches.get(filename);
            }
        }
        return cache;
    }

    /**
     * Always saves the current cacheMap under the given name, even when that name is not
     * currentFile.
     */
    final void saveFile(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * Saves only when a status change happened after the start time of the last confirmed save.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            startSaver(currentFile, cacheMap);
        }
    }

    final void loadFile(String filename) {
        // A request for the file already being loaded is ignored until a loader reply clears
        // loadingFile.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
            Intent serviceIntent = new Intent(this, AudioCacheLoader.class);
            serviceIntent.putExtra("com.bramero.blackpink_all_songs.extra.FILENAME", filename);
            loadingFile = filename;
            startService(serviceIntent);
            // The requested load is now running, so a pendingFile entry for the same name would
            // only load it a second time after the next save reply.
            if (filename.equals(pendingFile)) {
                pendingFile = "";
            }
        }
    }

    /**
     * The status is sent as its enum name string, so a receiver can turn it back into the constant
     * with CacheStatus.valueOf.
     */
    private void broadcastStatus(String filename, CacheItem.CacheStatus status) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.bramero.blackpink_all_songs.AudioCache.broadcast.STATUS_CHANGE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.bramero.blackpink_all_songs.extra.STATUS", status.name());
        broadcastIntent.putExtra("com.bramero.blackpink_all_songs.extra.FILE", filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent when a download completes, both from the downloader reply and from the updater reply
     * for a non-current cache file.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.bramero.blackpink_all_songs.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.bramero.blackpink_all_songs.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.bramero.blackpink_all_songs.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent by download() when the item is already cached and its file still exists, in place of
     * starting a download.
     */
    private void broadcastAlreadyCached(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.bramero.blackpink_all_songs.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.bramero.blackpink_all_songs.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.bramero.blackpink_all_songs.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent only after a file has actually been removed, from the delete callback or from the map
     * listener.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.bramero.blackpink_all_songs.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.bramero.blackpink_all_songs.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.bramero.blackpink_all_songs.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    final void broadcastLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.bramero.blackpink_all_songs.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.bramero.blackpink_all_songs.extra.FILENAME", filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Generic error whose FILE extra is empty, so receivers cannot tell which item failed.
     * broadcastErrorMessage carries a name and a message instead.
     */
    final void broadcastError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.bramero.blackpink_all_songs.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.bramero.blackpink_all_songs.extra.FILE", "");
        broadcaster.sendBroadcast(broadcastIntent);
    }

    final void broadcastErrorMessage(String filename, String message) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.bramero.blackpink_all_songs.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.bramero.blackpink_all_songs.extra.ERROR_MESSAGE", message);
        broadcastIntent.putExtra("com.bramero.blackpink_all_songs.extra.FILE", filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Shared by the saver and loader receivers. It carries the cache filename, not a URI.
     */
    final void broadcastCancelled(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.bramero.blackpink_all_songs.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.bramero.blackpink_all_songs.extra.FILENAME", filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Both values are wall-clock milliseconds and start at 0, so nothing counts as changed before
     * the first status change. lastSaveTime is set when the saver reports SAVED, to the time that
     * save started.
     */
    private boolean hasChangedSinceSave() {
        // For example, a save that started at 1000 followed by a status change at 1500 gives 1500
        // > 1000, so saveIfChanged saves again.
        return lastChangeTime > lastSaveTime;
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // A single builder is reused for the life of the service, and each build() reflects
        // whatever text and progress were last set on it. The audio_cache channel it names is
        // created in onCreate on API 26+.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                        .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .setTicker("")
                        .setOnlyAlertOnce(true)
                        .setOngoing(true)
                        .setShowWhen(false)
                    ;
        }
        return notificationBuilder;
    }

    /**
     * Creates the set lazily. Adding a URI that is already pending changes nothing.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Null-safe on both the set and the URI, so callers may pass a missing intent extra straight
     * in.
     */
    final boolean isPending(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    final void switchCurrentFile(String filename, boolean merge) {
        // When no map is registered under the name, a fresh empty map is registered and the loader
        // started. The loader's LOADED reply then calls this method again with merge true, and
        // that call adopts whatever map is registered under the name by then.
        AudioCacheMap newCache = getCache(filename);
        if (newCache == null) {
            // The map being left is not merged in this branch. Its items remain only in that old
            // map.
            cacheMap = new AudioCacheMap(DEFAULT_CAPACITY, mapListener);
            cacheMap.statusListener = statusListener;
            putCache(filename, cacheMap);
            loadFile(filename);
        } else {
            // The adopted map takes over both listeners, so its changes and deletions are
            // broadcast from this service.
            newCache.changeListener = mapListener;
            newCache.statusListener = statusListener;
            // The identity check stops a map from being merged into itself when the registered map
            // is already the current one.
            if (merge && cacheMap != null && newCache != cacheMap) {
                newCache.mergeFrom(cacheMap);
            }
            cacheMap = newCache;
        }
        currentFile = filename;
    }

    @Override
    public final CacheItem getItem(String fromUri) {
        CacheItem ret;
        if (cacheMap != null) {
            ret = cacheMap.getItem(fromUri);
        } else {
            ret = CacheItem.empty();
        }
        return ret;
    }

    @Override
    public final void setItemStatus(String fromUri, CacheItem.CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatus(fromUri, status);
        }
    }

    @Override
    public final void setItemStatusAt(String fromUri, int timestamp, CacheItem.CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatusAt(fromUri, timestamp, status);
        }
    }

    @Override
    public final void setItemKeep(String fromUri, boolean keep) {
        if (cacheMap != null) {
            cacheMap.setKeep(fromUri, keep);
        }
    }

    @Override
    public final void setItemPriority(String fromUri, int priority) {
        if (cacheMap != null) {
            cacheMap.setPriority(fromUri, priority);
        }
    }

    @Override
    public final boolean deleteCachedFile(final String fromUri) {
        boolean ret = false;
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            if (ConnectivityChecker.isConnected() && cacheMap.isCached(fromUri)) {
                ret = true;
                final String toPath = cacheMap.getPath(fromUri);
                // An empty path returns true with nothing changed and nothing broadcast.
                if (toPath != null && toPath.length() > 0) {
                    File file = new File(toPath);
                    if (file.exists()) {
                        // The callback reads the cacheMap field when it runs, not when the task
                        // was created, and on success resets the item to READY with keep cleared.
                        FileDeleteTask.FileDeleteCallback callback = new FileDeleteTask.FileDeleteCallback() {
                            @Override
                            public void onDeleted(boolean success) {
                                if (success) {
                                    cacheMap.setKeep(fromUri, false);
                                    cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
                                    broadcastDeleted(fromUri, toPath);
                                } else {
                                    broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
                                }
                            }
                        };
                        (new FileDeleteTask(callback)).execute(toPath);
                    } else {
                        cacheMap.setKeep(fromUri, false);
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
                    }
                }
            }
        }
        return ret;
    }

    @Override
    public final boolean download(String fromUri, boolean reloadExisting, boolean autoplay, PendingIntent pendingIntent) {
        // Return true if this item is already pending
        if (isPending(fromUri)) {
            return true;
        } else {
            // The content text is cleared so the notification does not show the file name left by
            // an earlier PROGRESS update.
            Notification notification = getNotificationBuilder()
                    .setContentText("")
                    .build();
            startDownloadForeground(notification);
            boolean started = false;
            if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
                // An item that is recorded as cached but whose file is missing falls through and
                // is downloaded again.
                if (!reloadExisting && cacheMap.isCached(fromUri)) {
                    final String toPath = cacheMap.getPath(fromUri);
                    File file = new File(toPath);
                    if (file.exists()) {
                        started = true;
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
                        broadcastAlreadyCached(fromUri, toPath);
                    }
                }
                if (!started) {
                    if (ConnectivityChecker.isConnected()) {
                        started = true;
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);
                        // Ensures the map's directory exists before the downloader writes into it.
                        // The boolean result of mkdirs is not checked.
                        new File(cacheMap.getDirectory()).mkdirs();
                        String cacheFileName = cacheMap.createFileName(fromUri);
                        // The file name is stored before getPath is called, so the TO_PATH extra
                        // below includes it.
                        cacheMap.setFileName(fromUri, cacheFileName);
                        Intent serviceIntent = new Intent(this, FileDownloader.class);
                        serviceIntent.putExtra("com.bramero.blackpink_all_songs.extra.FROM_URI", fromUri);
                        serviceIntent.putExtra("com.bramero.blackpink_all_songs.extra.TO_PATH", cacheMap.getPath(fromUri));
                        serviceIntent.putExtra("com.bramero.blackpink_all_songs.extra.ACCEPT_HEADER", "audio/*");
                        serviceIntent.putExtra("com.bramero.blackpink_all_songs.extra.AUTOPLAY", autoplay);
                        // Tags the request with the current cache file, so a reply that arrives
                        // after switchCurrentFile is not applied as a current reply and is
                        // recorded through AudioCacheUpdater instead.
                        serviceIntent.putExtra("com.bramero.blackpink_all_songs.extra.AUDIO_CACHE_FILENAME", currentFile);
                        serviceIntent.putExtra("com.bramero.blackpink_all_songs.extra.TIMESTAMP", System.currentTimeMillis());
                        if (pendingIntent != null) {
                            serviceIntent.putExtra("com.bramero.blackpink_all_songs.extra.AUTOPLAY_INTENT", pendingIntent);
                        }
                        serviceIntent.putExtra("com.bramero.blackpink_all_songs.extra.OVERWRITE", false);
                        ArrayList<String> blockTypes = new ArrayList<>();
                        blockTypes.add("text/html"); // Don't save if the server returns html
                        // FileDownloader receives the blocked MIME types as a string list extra.
                        serviceIntent.putStringArrayListExtra("com.bramero.blackpink_all_songs.extra.UNACCEPTABLE_MIME_TYPES", blockTypes);
                        startService(serviceIntent);
                        // The URI is marked pending only after the downloader has started. The
                        // check below depends on that to tell a queued request from one that
                        // queued nothing.
                        addPendingDownload(fromUri);
                    }
                }
            }
            // Nothing was queued (already cached, offline or no URI): no reply will lower the
            // count raised above, so it is lowered here.
            if (!isPending(fromUri)) {
                lowerDownloadCount();
            }
            return started;
        }
    }

    @Override
    public final boolean downloadIfAbsent(String fromUri) {
        // Keeps an existing valid cached file and asks for no autoplay.
        return download(fromUri, false, false, null);
    }

    @Override
    public final boolean isCached(final String fromUri) {
        boolean cached = false;
        if (cacheMap != null) {
            cached = cacheMap.isCached(fromUri);
        }
        return cached;
    }

    @Override
    public final boolean isLoaded(String fromUri) {
        boolean loaded = false;
        if (cacheMap != null) {
            loaded = cacheMap.hasItem(fromUri);
        }
        return loaded;
    }

    @Override
    public final String getItemFileName(final String fromUri) {
        String filename = "";
        if (cacheMap != null) {
            filename = cacheMap.getFileName(fromUri);
        }
        return filename;
    }

    @Override
    public final String getItemPath(final String fromUri) {
        String ret = "";
        if (cacheMap != null) {
            ret = cacheMap.getPath(fromUri);
        }
        return ret;
    }

    @Override
    public final String getCurrentFilePath() {
        String ret = "";
        if (cacheMap != null) {
            ret = cacheMap.getDirectory();
        }
        return ret;
    }

    /**
     * Each downloader reply carries the cache filename it was started for. A reply is applied to
     * cacheMap when that name is currentFile or when the current map already holds the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.bramero.blackpink_all_songs.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = filename != null && filename.equals(currentFile);

            if ("com.bramero.blackpink_all_songs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.bramero.blackpink_all_songs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.bramero.blackpink_all_songs.extra.TO_PATH");
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                        // Marks the URI pending even when another component started the download.
                        // For URIs that download() already recorded, the ArraySet makes this a
                        // no-op.
                        addPendingDownload(fromUri);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.bramero.blackpink_all_songs.AudioCache.broadcast.DOWNLOADING");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.bramero.blackpink_all_songs.extra.FROM_URI", fromUri);
                        broadcastIntent.putExtra("com.bramero.blackpink_all_songs.extra.TO_PATH", toPath);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
            }
            // This is a separate if rather than an else-if, but each intent has a single action,
            // so at most one branch runs.
            if ("com.bramero.blackpink_all_songs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.bramero.blackpink_all_songs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.bramero.blackpink_all_songs.extra.TO_PATH");
                        // keep is set before the DOWNLOADED status, so the status listener sees an
                        // item that is already marked to keep.
                        cacheMap.setKeep(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                        if (intent.getBooleanExtra("com.bramero.blackpink_all_songs.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.bramero.blackpink_all_songs.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    // A PendingIntent the caller has since cancelled throws
                                    // CanceledException, which is swallowed, so the download is
                                    // still recorded.
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // Computed before the URI is removed from the set. Removing it first would
                        // make isPending false and skip lowering the count.
                        boolean pendingSupplied = isCurrent || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (pendingSupplied) {
                            lowerDownloadCount();
                        }
                    }
                    // Runs even when the current map also held the URI, so the download is written
                    // into the cache file it was requested for as well.
                    if (!isCurrent) {
                        // Record the download in a cache file that is not the current one
                        String toPath = intent.getStringExtra("com.bramero.blackpink_all_songs.extra.TO_PATH");
                        if (filename != null && !filename.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            Intent serviceIntent = new Intent("com.bramero.blackpink_all_songs.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            // All of the downloader's extras are forwarded, including the autoplay
                            // flags, so the updater's SAVED reply can fire the autoplay intent.
                            // The puts that follow replace any extras with the same keys.
                            serviceIntent.putExtras(intent.getExtras());
                            serviceIntent.putExtra("com.bramero.blackpink_all_songs.extra.AUDIO_CACHE_FILENAME", filename);
                            serviceIntent.putExtra("com.bramero.blackpink_all_songs.extra.KEY", fromUri);
                            serviceIntent.putExtra("com.bramero.blackpink_all_songs.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                        }
                    }
                }
            } else if ("com.bramero.blackpink_all_songs.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.bramero.blackpink_all_songs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.hasItem(fromUri)) {
                        long progressBytes = intent.getLongExtra("com.bramero.blackpink_all_songs.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.bramero.blackpink_all_songs.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.bramero.blackpink_all_songs.extra.TO_PATH");
                        // The notification shows only the last path segment, splitting on '/'
                        // first and then '\'. For example, /x/cache/song.mp3 becomes song.mp3, and
                        // a path with no separator is shown whole.
                        String statusText = "";
                        if (toPath != null) {
                            int sepPos = toPath.lastIndexOf('/');
                            if (sepPos < 0) {
                                sepPos = toPath.lastIndexOf('\\');
                            }
                            if (sepPos >= 0) {
                                statusText = toPath.substring(sepPos + 1);
                            } else {
                                statusText = toPath;
                            }
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(statusText)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // Notifies under the foreground notification's id, which updates it in
                        // place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.bramero.blackpink_all_songs.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.bramero.blackpink_all_songs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.hasItem(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                        // The count is lowered only when the URI was pending or the reply belongs
                        // to the current file, matching the rule used for DOWNLOADED.
                        if (isCurrent || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            lowerDownloadCount();
                        }
                    }
                }
            } else if ("com.bramero.blackpink_all_songs.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.bramero.blackpink_all_songs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.hasItem(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
                        String errorMessage = intent.getStringExtra("com.bramero.blackpink_all_songs.extra.ERROR_MESSAGE");
                        // A non-empty downloader message is passed on with its URI. Otherwise only
                        // the generic error without a file is sent.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            broadcastErrorMessage(fromUri, errorMessage);
                        } else {
                            broadcastError();
                        }
                        if (isCurrent || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            lowerDownloadCount();
                        }
                    }
                }
            }
        }
    }

    /**
     * Only replies for the name in savingFile are handled. Every outcome clears it, so a later
     * save of that name can start, and then loads any pendingFile.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.bramero.blackpink_all_songs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.bramero.blackpink_all_songs.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // Recorded on confirmation, so hasChangedSinceSave stays true until the saver
                    // succeeds. The save's start time is taken, so a change made while it ran
                    // still counts as unsaved.
                    lastSaveTime = savingStartTime;
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.bramero.blackpink_all_songs.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.bramero.blackpink_all_songs.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.bramero.blackpink_all_songs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.bramero.blackpink_all_songs.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // A cancelled save leaves lastSaveTime as it was, so the map still counts as
                    // changed and the next saveIfChanged tries again.
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.bramero.blackpink_all_songs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.bramero.blackpink_all_songs.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // A failed save also leaves lastSaveTime untouched, so the changes remain
                    // unsaved.
                    broadcastError();
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader replies. With MERGE_AND_DELETE set, a loaded file is folded into the current
     * map and then discarded. Without it, only a reply for currentFile is applied.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.bramero.blackpink_all_songs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.bramero.blackpink_all_songs.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.bramero.blackpink_all_songs.extra.MERGE_AND_DELETE", false)) {
                        boolean success = false;
                        // For example, with currentFile "a" and a loaded "b": the map registered
                        // as "b" takes in the old map, becomes cacheMap, is registered as "a", the
                        // file for "b" is deleted from app storage, and "b" is unregistered.
                        if (!filename.equals(currentFile)) {
                            AudioCacheMap audioCache = getCache(filename);
                            if (audioCache != null) {
                                audioCache.changeListener = mapListener;
                                audioCache.statusListener = statusListener;
                                if (audioCache != cacheMap && cacheMap != null) {
                                    audioCache.mergeFrom(cacheMap);
                                }
                                cacheMap = audioCache;
                                // The merged map is registered under the current name, so a later
                                // getCache(currentFile) or save finds it.
                                putCache(currentFile, cacheMap);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory.
                                File cacheFile = getFileStreamPath(filename);
                                String cachePath = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    // The deletion result is ignored. markNotFound below records
                                    // the file as gone either way.
                                    FileDeleteTask.FileDeleteCallback callback = new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public void onDeleted(boolean success) {
                                        }
                                    };
                                    (new FileDeleteTask(callback)).execute(cachePath);
                                }
                                markNotFound(AudioCacheService.this, filename);
                                // Clear this file from the cache
                                if (sCaches != null) {
                                    sCaches.remove(filename);
                                }
                                success = true;
                            }
                        }
                        if (success) {
                            // Counting the merge as a change makes the next saveIfChanged write
                            // the merged map under currentFile.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFile)) {
                        // The second switchCurrentFile call that loadFile set up: it adopts the
                        // map registered under this name and merges the map currently in use into
                        // it.
                        switchCurrentFile(filename, true);
                        if (filename.equals(pendingFile)) {
                            pendingFile = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // Cleared only here, after a load of the current file. Loads made with
                        // MERGE_AND_DELETE do not clear it.
                        loadingFile = "";
                    }
                }
            } else if ("com.bramero.blackpink_all_songs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.bramero.blackpink_all_songs.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.bramero.blackpink_all_songs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.bramero.blackpink_all_songs.extra.FILENAME");
                // A missing merge source is only recorded. An error is broadcast only for the file
                // that loadFile is waiting on.
                if (intent.getBooleanExtra("com.bramero.blackpink_all_songs.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            } else if ("com.bramero.blackpink_all_songs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.bramero.blackpink_all_songs.extra.FILENAME");
                // Errors while loading a merge source are ignored without any broadcast.
                if (!intent.getBooleanExtra("com.bramero.blackpink_all_songs.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheUpdater, which records a download into a cache file other
     * than the current one. KEY holds the source URI and PATH the downloaded file.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.bramero.blackpink_all_songs.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.bramero.blackpink_all_songs.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.bramero.blackpink_all_songs.extra.PATH");
                    if (intent.getBooleanExtra("com.bramero.blackpink_all_songs.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.bramero.blackpink_all_songs.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    // When the downloader receiver already handled this URI through the current
                    // map, it has removed the URI from the pending set, so the count is not
                    // lowered twice.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        lowerDownloadCount();
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.bramero.blackpink_all_songs.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.bramero.blackpink_all_songs.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        lowerDownloadCount();
                    }
                }
            } else if ("com.bramero.blackpink_all_songs.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.bramero.blackpink_all_songs.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        lowerDownloadCount();
                    }
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY: if the process is killed, the system does not restart the service just
        // to deliver a null intent.
        int startOption = START_NOT_STICKY;
        String action = intent.getAction();
        // START and SET_ITEM do nothing beyond starting the service, which runs onCreate the first
        // time.
        if (action.equals("com.bramero.blackpink_all_songs.AudioCache.action.START")) {
        } else if (action.equals("com.bramero.blackpink_all_songs.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.bramero.blackpink_all_songs.extra.FILENAME");
            // A missing or empty FILENAME falls back to currentFile. If both are empty, saveFile
            // ignores the request.
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.bramero.blackpink_all_songs.extra.ONLY_IF_CHANGED", false);
            // ONLY_IF_CHANGED turns a forced save into one that runs only when hasChangedSinceSave
            // is true.
            if (!onlyIfChanged || hasChangedSinceSave()) {
                saveFile(filename);
            }
        } else if (action.equals("com.bramero.blackpink_all_songs.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.bramero.blackpink_all_songs.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            loadFile(filename);
        } else if (action.equals("com.bramero.blackpink_all_songs.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.bramero.blackpink_all_songs.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.bramero.blackpink_all_songs.extra.FROM_URI");
            // The intent's OVERWRITE flag becomes download()'s reloadExisting, which forces a new
            // download even when a cached file exists.
            boolean overwrite = intent.getBooleanExtra("com.bramero.blackpink_all_songs.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.bramero.blackpink_all_songs.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("com.bramero.blackpink_all_songs.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoplay, pendingIntent);
        } else if (action.equals("com.bramero.blackpink_all_songs.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.bramero.blackpink_all_songs.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }
        return startOption;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Neither this nor onLowMemory saves anything. The cache is written when downloads finish
        // or in onDestroy.
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set up first because the status listener and every broadcast helper send through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
        ConnectivityChecker.init(getApplicationContext());
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // On API 26+ notifications need a channel, and this one must exist before download() posts
        // its first notification on audio_cache. Low importance keeps it silent, and secret
        // visibility hides it on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Keeps a map that was already set up and replaces only a missing map or the EMPTY
        // placeholder.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(DEFAULT_CAPACITY, mapListener);
        }
        // Attached here because the field initializer only supplies the change listener.
        cacheMap.statusListener = statusListener;
        // Each null check keeps a repeated onCreate from registering the same receiver twice. Save
        // and load state is reset when the receivers are registered.
        if (downloaderReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.bramero.blackpink_all_songs.FileDownloader.broadcast.DOWNLOADED");
            broadcastFilter.addAction("com.bramero.blackpink_all_songs.FileDownloader.broadcast.DOWNLOADING");
            broadcastFilter.addAction("com.bramero.blackpink_all_songs.FileDownloader.broadcast.PROGRESS");
            broadcastFilter.addAction("com.bramero.blackpink_all_songs.FileDownloader.broadcast.CANCELLED");
            broadcastFilter.addAction("com.bramero.blackpink_all_songs.FileDownloader.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcaster.registerReceiver(downloaderReceiver, broadcastFilter);
        }
        if (saverReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.bramero.blackpink_all_songs.AudioCacheSaver.broadcast.SAVED");
            broadcastFilter.addAction("com.bramero.blackpink_all_songs.AudioCacheSaver.broadcast.CANCELLED");
            broadcastFilter.addAction("com.bramero.blackpink_all_songs.AudioCacheSaver.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcaster.registerReceiver(saverReceiver, broadcastFilter);
            savingFile = "";
        }
        if (loaderReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.bramero.blackpink_all_songs.AudioCacheLoader.broadcast.LOADED");
            broadcastFilter.addAction("com.bramero.blackpink_all_songs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            broadcastFilter.addAction("com.bramero.blackpink_all_songs.AudioCacheLoader.broadcast.CANCELLED");
            broadcastFilter.addAction("com.bramero.blackpink_all_songs.AudioCacheLoader.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcaster.registerReceiver(loaderReceiver, broadcastFilter);
            loadingFile = "";
        }
        if (updaterReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.bramero.blackpink_all_songs.AudioCacheUpdater.broadcast.SAVED");
            broadcastFilter.addAction("com.bramero.blackpink_all_songs.AudioCacheUpdater.broadcast.CANCELLED");
            broadcastFilter.addAction("com.bramero.blackpink_all_songs.AudioCacheUpdater.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcaster.registerReceiver(updaterReceiver, broadcastFilter);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding clients get this instance through ServiceBinder and call the AudioCacheApi
        // methods on it directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when a client binds again
        // later.
        return true;
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so no reply can change the map while the service shuts
        // down.
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFile also keeps startSaver's same-name check from skipping the final
            // save below.
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // startSaver registers cacheMap in the static registry, so the saver can still read it
        // after the field is cleared below.
        saveIfChanged();
        if (cacheMap != null) {
            // Detaching the listeners stops the map kept in the registry from calling back into
            // this destroyed service.
            cacheMap.statusListener = null;
            cacheMap.changeListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }
}
