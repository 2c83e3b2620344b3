/*
 * Each test gets a fresh AppHost and AudioCacheService, changes cache items directly or through
 * action intents, then checks the recorded AudioCache broadcasts, the files on disk and the item
 * state. Items are addressed by URI, and files live under the cache's current path. Some tests
 * swap in another cache file through putCache and switchCurrentFile before acting.
 */
package com.bramero.blackpink_all_songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Extra-key prefix shared with FileDownloaderTest, which imports it.
     */
    static final String EXTRA = "com.bramero.blackpink_all_songs.extra.";
    private static final String URI = "http://example.invalid/songs/one.mp3";

    private final AppHost host = new AppHost();
    /**
     * Initialised after host, whose constructor resets LocalBroadcastManager, so the service
     * registers its receivers in the fresh instance.
     */
    private final AudioCacheService cache = host.bindAudioCache();

    /**
     * An explicit intent for AudioCacheService carrying the given AudioCache action.
     */
    static Intent action(Context context, String name) {
        return new Intent(context, AudioCacheService.class).setAction("com.bramero.blackpink_all_songs.AudioCache.action." + name);
    }

    /** Gives URI a kept item whose file exists, as a finished download leaves it. */
    private File cachedFile(String fileName) throws Exception {
        cache.setItemKeep(URI, true);
        cache.cacheMap.setFileName(URI, fileName);
        File file = new File(cache.getItemPath(URI));
        // The cache directory may not exist yet; without mkdirs the write would fail.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        return file;
    }

    @Test
    public void savedCacheLoadsAgainWhenSwitchedBackTo() throws Exception {
        cachedFile("one.mp3");
        host.start(action(host.app, "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved.cache"));
        assertEquals("saved.cache", host.received(AppHost.AUDIO_CACHE + "SAVED").getStringExtra(EXTRA + "FILENAME"));

        AudioCacheService.putCache("saved.cache", null);
        // The asserts below expect the switch to be followed by a LOADED broadcast, with the item
        // and its file name restored from the saved file.
        cache.switchCurrentFile("saved.cache", false);
        host.deliver();
        assertNotNull(host.received(AppHost.AUDIO_CACHE + "LOADED"));
        assertTrue(cache.isCached(URI));
        assertTrue(cache.getItemPath(URI).endsWith("/AudioCache/one.mp3"));
    }

    @Test
    public void aChangeMadeWhileSavingCountsAsUnsaved() throws Exception {
        cache.setItemStatus(URI, CacheItem.CacheStatus.READY);
        // saveFile returns before the save is finished; the short sleep lets it get under way
        // before the item changes.
        cache.saveFile("busy.cache");
        Thread.sleep(5);
        cache.setItemStatus(URI, CacheItem.CacheStatus.QUEUED);
        host.deliver();
        host.start(action(host.app, "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "busy.cache").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        // Two SAVED broadcasts: the first save, plus the ONLY_IF_CHANGED save, which still writes
        // because the change came after the first save had begun.
        assertEquals(2, host.broadcasts.stream().filter(i -> (AppHost.AUDIO_CACHE + "SAVED").equals(i.getAction())).count());
    }

    @Test
    public void loadingAMissingCacheFileIsAnError() {
        host.start(action(host.app, "LOAD_CACHE").putExtra(EXTRA + "FILENAME", "missing.cache"));
        assertNotNull(host.received(AppHost.AUDIO_CACHE + "ERROR"));
    }

    @Test
    public void mergeAndDeleteFoldsAnotherCacheFileIntoTheCurrentOne() throws Exception {
        cache.setItemStatus(URI, CacheItem.CacheStatus.READY);
        File other = host.app.getFileStreamPath("other.cache");
        // One item per line in the cache file format: tab-separated fields starting with the URI
        // and ending with the file name.
        Files.write(other.toPath(), "http://example.invalid/two.mp3\tDOWNLOADED\t5\ttrue\t0\ttwo.mp3\n".getBytes(StandardCharsets.UTF_8));

        // Starts the loader directly with MERGE_AND_DELETE; the asserts expect both items in the
        // current map, the other file deleted and a notfound_ preference set for it.
        host.start(new Intent(host.app, AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "other.cache").putExtra(EXTRA + "MERGE_AND_DELETE", true));
        assertNotNull(host.received(AppHost.AUDIO_CACHE + "LOADED"));
        assertTrue(cache.isLoaded(URI));
        assertTrue(cache.isCached("http://example.invalid/two.mp3"));
        assertFalse(other.exists());
        assertTrue(host.app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_other.cache", false));
    }

    @Test
    public void downloadUnderAnotherCacheFileIsRecordedThere() throws Exception {
        String toPath = new File(cache.getCurrentFilePath(), "one.mp3").getPath();
        // Plays the downloader's DOWNLOADED broadcast for a cache file other than the current one,
        // as if the current file had been switched during the download.
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(
                new Intent(AppHost.DOWNLOADER + "DOWNLOADED").addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "elsewhere.cache")
                        .putExtra(EXTRA + "FROM_URI", URI).putExtra(EXTRA + "TO_PATH", toPath));
        host.deliver();

        assertEquals(toPath, host.received(AppHost.AUDIO_CACHE + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(cache.isLoaded(URI));
        String saved = new String(Files.readAllBytes(host.app.getFileStreamPath("elsewhere.cache").toPath()), StandardCharsets.UTF_8);
        // The third field varies from run to run, so it is matched as any digits; the rest must
        // match exactly, including the single trailing newline.
        assertTrue(saved, saved.matches(URI + "\tDOWNLOADED\t\\d+\ttrue\t0\tone.mp3\n"));
    }

    @Test
    public void deletingACachedItemRemovesItsFile() throws Exception {
        File file = cachedFile("one.mp3");
        host.start(action(host.app, "DELETE").putExtra(EXTRA + "FROM_URI", URI));

        assertEquals(file.getPath(), host.received(AppHost.AUDIO_CACHE + "DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(file.exists());
        // Deleting removes the file, and the item goes back to READY rather than leaving the map.
        assertEquals(CacheItem.CacheStatus.READY, cache.getItem(URI).status);
        assertFalse(cache.isCached(URI));
    }

    @Test
    public void aMapOverItsCapacityDropsTheLowestPriorityItemAndItsFile() throws Exception {
        // A capacity of 2 makes the third item push the map past its limit.
        AudioCacheService.putCache("small.cache", new AudioCacheMap(2, null));
        cache.switchCurrentFile("small.cache", false);
        cache.setItemPriority("http://example.invalid/older.mp3", 5);
        File file = cachedFile("one.mp3");
        cache.setItemStatus("http://example.invalid/newer.mp3", CacheItem.CacheStatus.QUEUED);
        host.deliver();

        // older carries priority 5, so the item expected to drop, along with its file, is URI's,
        // while older stays loaded.
        assertEquals(URI, host.received(AppHost.AUDIO_CACHE + "DELETED").getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(file.exists());
        assertFalse(cache.isLoaded(URI));
        assertTrue(cache.isLoaded("http://example.invalid/older.mp3"));
    }
}
