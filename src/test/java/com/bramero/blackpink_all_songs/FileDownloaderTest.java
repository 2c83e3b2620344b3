/*
 * Each test runs a local HttpServer on a free port and points DOWNLOAD intents at it. Every
 * request is counted and answered with the same few bytes, typed by the path's extension. The
 * asserts then check the AudioCache broadcasts, the saved file, the item's status and the number
 * of requests.
 */
package com.bramero.blackpink_all_songs;

import static com.bramero.blackpink_all_songs.AudioCacheServiceTest.EXTRA;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private static final byte[] SONG = "not really an mp3".getBytes();

    private final AppHost host = new AppHost();
    private final AudioCacheService cache = host.bindAudioCache();
    private final AtomicInteger requests = new AtomicInteger();
    private final HttpServer server;

    public FileDownloaderTest() throws Exception {
        // Port 0 makes the system pick a free port, which url() reads back; a backlog of 0 uses
        // the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            // Paths ending in .html are served as text/html and everything else as audio/mpeg, so
            // a test can provoke rejection of an HTML reply.
            boolean html = exchange.getRequestURI().getPath().endsWith(".html");
            exchange.getResponseHeaders().add("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(200, SONG.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(SONG);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        // Each test has its own server; stopping it at once frees the port without waiting for
        // open exchanges.
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Intent download(String uri) {
        return AudioCacheServiceTest.action(host.app, "DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri);
    }

    @Test
    public void downloadSavesTheServedBytesAndCachesTheItem() throws Exception {
        host.start(download(url("/one.mp3")));

        String toPath = host.received(AppHost.AUDIO_CACHE + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
        assertArrayEquals(SONG, Files.readAllBytes(new File(toPath).toPath()));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.getItem(url("/one.mp3")).status);
        assertTrue(cache.isCached(url("/one.mp3")));
    }

    @Test
    public void autoplaySendsThePendingIntentWhenTheDownloadEnds() {
        PendingIntent play = PendingIntent.getBroadcast(host.app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        host.start(download(url("/one.mp3")).putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", play));

        // Exactly one broadcast through the app, and it is the pending intent's, so autoplay fires
        // once and nothing else goes out that way.
        assertEquals(1, shadowOf(host.app).getBroadcastIntents().size());
        assertEquals("play", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void anHtmlReplyIsAnErrorAndSavesNothing() {
        host.start(download(url("/page.html")));

        assertNotNull(host.received(AppHost.AUDIO_CACHE + "ERROR"));
        assertFalse(new File(cache.getItemPath(url("/page.html"))).exists());
        assertEquals(CacheItem.CacheStatus.ERROR, cache.getItem(url("/page.html")).status);
    }

    @Test
    public void aCachedFileIsNotFetchedAgainUnlessOverwriteIsAsked() {
        host.start(download(url("/one.mp3")));
        String firstPath = cache.getItemPath(url("/one.mp3"));
        host.start(download(url("/one.mp3")));
        assertEquals(firstPath, host.received(AppHost.AUDIO_CACHE + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        // The second DOWNLOAD didn't reach the server: the item answers ALREADY_IN_CACHE with the
        // path from the first download, and the service leaves the foreground.
        assertEquals(1, requests.get());
        assertTrue(shadowOf(cache).isForegroundStopped());

        // With OVERWRITE the file is fetched again, and the item ends up under a path different
        // from the first one.
        host.start(download(url("/one.mp3")).putExtra(EXTRA + "OVERWRITE", true));
        assertEquals(2, requests.get());
        assertTrue(new File(cache.getItemPath(url("/one.mp3"))).exists());
        assertFalse(firstPath.equals(cache.getItemPath(url("/one.mp3"))));
    }

    @Test
    public void withoutANetworkNothingIsStarted() {
        // No active network: download() has to refuse before any service start is recorded.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        assertFalse(cache.download(url("/one.mp3"), false, false, null));
        assertNull(shadowOf(host.app).getNextStartedService());
    }
}
