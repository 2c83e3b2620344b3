/*
 * An immutable playlist, built either from a PlaylistLoader that parsed a playlist file or from a
 * PlaylistExpander fed arrays of track fields. Both hand their fields to the private constructor,
 * which copies the track list into an unmodifiable one. The loader also writes a playlist back in
 * the format it reads. Each helper keeps a volatile state that another thread can set to
 * CANCELLED; their loops check it before each item.
 */
package com.bramero.blackpink_all_songs;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist and its tracks. A playlist file, in the app's files folder, is plain UTF-8 text of
 * "key=value" lines: saved (milliseconds since the epoch), id, name, baseUrl, album, artist and
 * artworkUrl, then one "track=" line a track with its file, title, description and type
 * separated by tabs.
 */
public class Playlist {
    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String type;

        Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    public final String id;
    public final String name;
    public final String baseUrl;
    public final String album;
    public final String artist;
    public final String artworkUrl;
    public final List<Track> tracks;

    private Playlist(String id, String name, String baseUrl, String album, String artist, String artworkUrl, List<Track> tracks) {
        this.id = id;
        this.name = name;
        this.baseUrl = baseUrl;
        this.album = album;
        this.artist = artist;
        this.artworkUrl = artworkUrl;
        // Because of the copy, later changes to a loader's or expander's list never reach the
        // playlist.
        this.tracks = Collections.unmodifiableList(new ArrayList<>(tracks));
    }

    /**
     * The playlist a loader read.
     */
    public Playlist(PlaylistLoader loader, Context context) {
        // The loader's fields are taken as they are, whatever its state, so a FAILED or partly
        // read loader still yields a playlist.
        this(loader.id, loader.name, loader.baseUrl, loader.album, loader.artist, loader.artworkUrl, loader.tracks);
    }

    /**
     * Reads a playlist file, or writes one.
     */
    public static class PlaylistLoader {
        public enum LoadState { PENDING, RUNNING, FINISHED, CANCELLED, FAILED }

        /**
         * Volatile, so a CANCELLED set from another thread is seen by the reading loop.
         */
        public volatile LoadState state = LoadState.PENDING;
        /**
         * Milliseconds of the last save: read from the "saved" line, or set by save.
         */
        public long timestampMillis;
        private String id = "";
        private String name = "";
        private String baseUrl = "";
        private String album = "";
        private String artist = "";
        private String artworkUrl = "";
        private List<Track> tracks = new ArrayList<>();

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            id = playlist.id;
            name = playlist.name;
            baseUrl = playlist.baseUrl;
            album = playlist.album;
            artist = playlist.artist;
            artworkUrl = playlist.artworkUrl;
            // Shares the playlist's unmodifiable track list rather than copying it.
            tracks = playlist.tracks;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /**
         * FileNotFoundException when the file is absent. A file whose content is no playlist
         * leaves the state FAILED; a CANCELLED state set meanwhile stops the reading.
         */
        public void load(Context context, String filename) throws IOException {
            // openFileInput throws FileNotFoundException before the try, so an absent file leaves
            // the state untouched.
            BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"));
            try {
                // Only PENDING moves to RUNNING. A loader that is already CANCELLED reads nothing,
                // because the loop tests isCancelled first.
                if (state == LoadState.PENDING) {
                    state = LoadState.RUNNING;
                }
                boolean saved = false;
                String line;
                // Cancellation is checked before each line, and lines already applied stay in the
                // loader.
                while (!isCancelled() && (line = reader.readLine()) != null) {
                    int separator = line.indexOf('=');
                    // A line without "=" gets the key "" and the whole line as its value
                    // (substring(0)), so it falls through to the failure branch.
                    String key = separator < 0 ? "" : line.substring(0, separator);
                    // Only the first "=" splits the line, so a value such as a baseUrl with a
                    // query string may contain "=".
                    String value = line.substring(separator + 1);
                    String[] fields = value.split("\t", -1);
                    if ("saved".equals(key)) {
                        timestampMillis = Long.parseLong(value);
                        saved = true;
                    } else if ("id".equals(key)) {
                        id = value;
                    } else if ("name".equals(key)) {
                        name = value;
                    } else if ("baseUrl".equals(key)) {
                        baseUrl = value;
                    } else if ("album".equals(key)) {
                        album = value;
                    } else if ("artist".equals(key)) {
                        artist = value;
                    } else if ("artworkUrl".equals(key)) {
                        artworkUrl = value;
                    } else if ("track".equals(key) && fields.length == 4) {
                        tracks.add(new Track(fields[0], fields[1], fields[2], fields[3]));
                    } else {
                        // An unknown key marks the load FAILED but reading goes on; since the
                        // state is no longer RUNNING, the final check leaves it FAILED.
                        state = LoadState.FAILED;
                    }
                }
                if (state == LoadState.RUNNING) {
                    // A RUNNING load finishes only if it saw a "saved" line and a non-empty id.
                    state = saved && id.length() > 0 ? LoadState.FINISHED : LoadState.FAILED;
                }
            } catch (NumberFormatException e) {
                // A non-numeric "saved" value ends the read as FAILED without throwing.
                state = LoadState.FAILED;
            } finally {
                reader.close();
            }
        }

        /**
         * Writes the playlist with the time of saving.
         */
        public void save(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            timestampMillis = System.currentTimeMillis();
            Writer writer = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8");
            try {
                // Values must hold no newline, and track fields no tab, or they will not read back
                // as written.
                writer.write("saved=" + timestampMillis + "\nid=" + id + "\nname=" + name + "\nbaseUrl=" + baseUrl
                        + "\nalbum=" + album + "\nartist=" + artist + "\nartworkUrl=" + artworkUrl + "\n");
                for (Track track : tracks) {
                    writer.write("track=" + track.file + "\t" + track.title + "\t" + track.description + "\t" + track.type + "\n");
                }
            } finally {
                writer.close();
            }
            state = LoadState.FINISHED;
        }
    }

    /**
     * Builds a playlist of the given id and name from arrays of track fields.
     */
    public static class PlaylistExpander {
        public enum ExpandState { PENDING, RUNNING, FINISHED, CANCELLED }

        /**
         * Volatile, so cancel from another thread stops addTracks between two tracks.
         */
        public volatile ExpandState state = ExpandState.PENDING;
        /**
         * Set directly before build; these stay null if unset, unlike the loader's empty strings.
         */
        public String baseUrl;
        public String album;
        public String artist;
        public String artworkUrl;
        private final String id;
        private final String name;
        private final List<Track> tracks = new ArrayList<>();

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public void cancel() {
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }

        /**
         * Adds one track for each index the four arrays all hold, until cancelled.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // May be called more than once; tracks accumulate across calls.
            if (state == ExpandState.PENDING) {
                state = ExpandState.RUNNING;
            }
            // Entries beyond the shortest array are ignored: 3 files with 2 titles give 2 tracks.
            int count = Math.min(Math.min(files.length, titles.length), Math.min(descriptions.length, trackTypes.length));
            for (int i = 0; i < count && !isCancelled(); i++) {
                tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        public Playlist build() {
            // A CANCELLED expander stays CANCELLED but still builds a playlist of the tracks added
            // so far.
            if (state == ExpandState.RUNNING || state == ExpandState.PENDING) {
                state = ExpandState.FINISHED;
            }
            // The constructor copies the tracks, so tracks added afterwards do not change the
            // built playlist.
            return new Playlist(id, name, baseUrl, album, artist, artworkUrl, tracks);
        }
    }
}
