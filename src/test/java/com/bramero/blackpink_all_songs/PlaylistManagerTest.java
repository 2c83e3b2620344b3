/*
 * Each test writes a small playlist file or sends a manager action, runs it through AppHost, then
 * reads the STATUS or PLAYLIST_ID extra of the last matching broadcast or the manager's current
 * playlist. Loading, expanding from array resources, saving and cancelling are each driven by
 * their own action intent. Expanded playlists are saved and loaded back to check the result.
 */
package com.bramero.blackpink_all_songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * The manager's extras use their own prefix, unlike the AudioCache extras.
     */
    private static final String EXTRA = "com.bramero.blackpink_all_songs.PlaylistManager.extra.";
    private static final String PREFIX = Audioplayer_1582745249_f74ec2a6bc_PlaylistManager.getActionPrefix();

    private final AppHost host = new AppHost();

    /**
     * One key=value per line; each track line holds file, title, description and type, separated
     * by tabs.
     */
    private void writePlaylist(String filename, long savedMillis) throws Exception {
        Files.write(host.app.getFileStreamPath(filename).toPath(), ("saved=" + savedMillis + "\nid=p1\nname=First\n"
                + "track=a.mp3\tA\tthe first\taudio\n").getBytes(StandardCharsets.UTF_8));
    }

    private Intent request(String action) {
        return new Intent(PREFIX + "action." + action, null, host.app, Audioplayer_1582745249_f74ec2a6bc_PlaylistManager.class);
    }

    /**
     * Reads STATUS from the last broadcast with that action; it throws NullPointerException if
     * none was received.
     */
    private String status(String broadcast) {
        return host.received(AppHost.PLAYLIST + broadcast).getStringExtra(EXTRA + "STATUS");
    }

    @Test
    public void loadMakesTheSavedPlaylistCurrent() throws Exception {
        writePlaylist("list.txt", System.currentTimeMillis());
        host.start(Audioplayer_1582745249_f74ec2a6bc_PlaylistManager.buildLoadIntent(host.app, "list.txt"));

        assertEquals("p1", host.received(AppHost.PLAYLIST + "PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1582745249_f74ec2a6bc_PlaylistManager.readStatus(host.app));
        Playlist playlist = Audioplayer_1582745249_f74ec2a6bc_PlaylistManager.getCurrentPlaylist();
        assertEquals("First", playlist.name);
        assertEquals("the first", playlist.tracks.get(0).description);
    }

    @Test
    public void loadReportsMissingStaleAndUnnamedFiles() throws Exception {
        host.start(Audioplayer_1582745249_f74ec2a6bc_PlaylistManager.buildLoadIntent(host.app, "missing.txt"));
        assertEquals("NOT_FOUND", status("PLAYLIST_NOT_LOADED"));

        // Two days old (2 x 86400000 ms) is reported STALE rather than loaded.
        writePlaylist("old.txt", System.currentTimeMillis() - 2 * 86400000L);
        host.start(request("LOAD").putExtra(EXTRA + "FILENAME", "old.txt"));
        assertEquals("STALE", status("PLAYLIST_NOT_LOADED"));

        host.start(request("LOAD").putExtra(EXTRA + "FILENAME", ""));
        assertEquals("ERROR_LOADING", status("ERROR"));
    }

    @Test
    public void expandTakesTheTracksFromTheArraysAndSaves() throws Exception {
        writePlaylist("list.txt", System.currentTimeMillis());
        host.start(Audioplayer_1582745249_f74ec2a6bc_PlaylistManager.buildLoadIntent(host.app, "list.txt"));
        // Cleared so that indexes 0 and 1 hold only what the expand request sends: EXPANDED first,
        // then SAVED.
        host.broadcasts.clear();
        host.start(request("EXPAND").putExtra(EXTRA + "FILENAME", "expanded.txt")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types));
        assertEquals(AppHost.PLAYLIST + "PLAYLIST_EXPANDED", host.broadcasts.get(0).getAction());
        assertEquals(AppHost.PLAYLIST + "PLAYLIST_SAVED", host.broadcasts.get(1).getAction());
        // After expanding, AudioService.playlist and the current playlist are the same object.
        assertSame(Audioplayer_1582745249_f74ec2a6bc_PlaylistManager.getCurrentPlaylist(), AudioService.playlist);

        // Clearing the current playlist makes the load below read expanded.txt from disk.
        Audioplayer_1582745249_f74ec2a6bc_PlaylistManager.setCurrentPlaylist(null);
        host.start(Audioplayer_1582745249_f74ec2a6bc_PlaylistManager.buildLoadIntent(host.app, "expanded.txt"));
        Playlist expanded = Audioplayer_1582745249_f74ec2a6bc_PlaylistManager.getCurrentPlaylist();
        assertEquals("p1", expanded.id);
        String[] titles = host.app.getResources().getStringArray(R.array.playlist_titles);
        assertEquals(titles.length, expanded.tracks.size());
        // The third track's title matches the third entry of the titles array.
        assertEquals(titles[2], expanded.tracks.get(2).title);
    }

    @Test
    public void expandWithoutACurrentPlaylistIsAnError() {
        Audioplayer_1582745249_f74ec2a6bc_PlaylistManager.setCurrentPlaylist(null);
        host.start(request("EXPAND"));
        assertEquals("ERROR_EXPANDING", status("ERROR"));
    }

    @Test
    public void saveWithoutAFilenameIsAnError() {
        host.start(request("SAVE").putExtra(EXTRA + "FILENAME", ""));
        assertEquals("ERROR_SAVING", status("ERROR"));
    }

    @Test
    public void aLoadAfterCancelEndsCancelled() throws Exception {
        writePlaylist("list.txt", System.currentTimeMillis());
        // A CANCEL sent before any load still makes the next load end CANCELLED_LOADING, with no
        // PLAYLIST_LOADED broadcast.
        host.start(request("CANCEL"));
        host.start(Audioplayer_1582745249_f74ec2a6bc_PlaylistManager.buildLoadIntent(host.app, "list.txt"));
        assertEquals("CANCELLED_LOADING", status("ERROR"));
        assertNull(host.received(AppHost.PLAYLIST + "PLAYLIST_LOADED"));
    }
}
