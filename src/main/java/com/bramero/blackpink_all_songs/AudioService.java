/*
 * Holds the playlist most recently handed over, whether it was loaded or expanded. The field is
 * volatile, so a playlist set on a worker thread is seen by other threads.
 */
package com.bramero.blackpink_all_songs;

/**
 * Stand-in for the app's player: no player is part of this code. It keeps the playlist the
 * PlaylistManager hands it as the one to play.
 */
public class AudioService {
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
