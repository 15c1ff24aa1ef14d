/*
 * Holds an immutable playlist and the two ways to build one. PlaylistLoader reads or writes a
 * playlist's JSON file: load fills the loader's fields, which the Playlist(PlaylistLoader,
 * Context) constructor then copies, and the loader's copy constructor takes a playlist's fields
 * for save. PlaylistExpander builds a playlist from four parallel arrays of default tracks,
 * keeping the id, title and playback fields it was given. Each builder keeps a volatile state that
 * another thread may set to CANCELLED, and each checks for cancellation before it starts working.
 */
package com.norverex.akurelatrisuaka;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its tracks and the playback position within them. Built by a
 * {@link PlaylistLoader} from a file or by a {@link PlaylistExpander} from the default tracks.
 */
public class Playlist {
    final String id;
    final String title;
    /**
     * The list is not copied: a playlist built from a loader shares the loader's tracks list.
     */
    final List<Track> tracks;
    /** Index of the current track. */
    final int currentTrack;
    /** Playback position within the current track, in milliseconds. */
    final long progress;
    /** Number of tracks played to the end. */
    final int completedTracks;
    /** When the playlist was last played, in milliseconds since the epoch. */
    final long lastPlayed;

    /**
     * Creates a playlist from the data a loader holds.
     * @param loader The loader.
     * @param context The context; not used.
     */
    Playlist(PlaylistLoader loader, Context context) {
        // Takes the loader's fields as they stand, so it must follow a completed load; after a
        // cancelled load they may still hold their defaults.
        this(loader.id, loader.title, loader.tracks, loader.currentTrack, loader.progress,
                loader.completedTracks, loader.lastPlayed);
    }

    private Playlist(String id, String title, List<Track> tracks, int currentTrack,
                     long progress, int completedTracks, long lastPlayed) {
        this.id = id;
        this.title = title;
        this.tracks = tracks;
        this.currentTrack = currentTrack;
        this.progress = progress;
        this.completedTracks = completedTracks;
        this.lastPlayed = lastPlayed;
    }

    /** One track of a playlist. */
    static class Track {
        final String file;
        final String title;
        final String description;
        /** The track type, as given in the default track types resource. */
        final String type;

        Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    /**
     * Reads a playlist from, or writes one to, a JSON file private to the app.
     */
    static class PlaylistLoader {
        /**
         * PENDING until load starts and RUNNING while it runs, then DONE or FAILED, unless
         * CANCELLED was set from outside.
         */
        enum LoadState { PENDING, RUNNING, DONE, CANCELLED, FAILED }

        /** Set to CANCELLED from another thread to stop a load. */
        volatile LoadState state = LoadState.PENDING;
        String id;
        String title;
        /**
         * Starts empty, so a loader that was never loaded yields a playlist with no tracks.
         */
        List<Track> tracks = new ArrayList<Track>();
        int currentTrack;
        long progress;
        int completedTracks;
        long lastPlayed;
        /** When the loaded file was saved, in milliseconds since the epoch. */
        long timestamp;

        PlaylistLoader() {
        }

        /**
         * Creates a loader holding a playlist's data, ready to save it.
         * @param playlist The playlist.
         */
        PlaylistLoader(Playlist playlist) {
            id = playlist.id;
            title = playlist.title;
            // Shares the playlist's list rather than copying it.
            tracks = playlist.tracks;
            currentTrack = playlist.currentTrack;
            progress = playlist.progress;
            completedTracks = playlist.completedTracks;
            lastPlayed = playlist.lastPlayed;
        }

        boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /**
         * Reads the playlist in the app's private file of the given name into this loader. A
         * cancelled loader returns without reading or stops before parsing. The state ends DONE,
         * or FAILED when an exception is thrown.
         * @param context The context.
         * @param filename The file name.
         * @throws java.io.FileNotFoundException If there is no such file.
         * @throws IOException If the file can't be read or isn't a playlist.
         */
        void load(Context context, String filename) throws IOException {
            // A loader cancelled before it starts stays CANCELLED and reads nothing.
            if (isCancelled()) {
                return;
            }
            // From here on, a cancel is noticed only at the check after reading.
            state = LoadState.RUNNING;
            try {
                StringBuilder text = new StringBuilder();
                // A missing file throws FileNotFoundException, which goes through the IOException
                // handler below and sets FAILED.
                InputStream in = context.openFileInput(filename);
                try {
                    Reader reader = new InputStreamReader(in, "UTF-8");
                    char[] buffer = new char[4096];
                    int count;
                    while ((count = reader.read(buffer)) != -1) {
                        text.append(buffer, 0, count);
                    }
                } finally {
                    // Closed in finally whether or not reading throws.
                    in.close();
                }
                // Skips parsing after a cancel during the read; the fields keep their previous
                // values and the state stays as the cancel left it.
                if (isCancelled()) {
                    return;
                }
                JSONObject json = new JSONObject(text.toString());
                id = json.getString("id");
                title = json.getString("title");
                currentTrack = json.getInt("currentTrack");
                progress = json.getLong("progress");
                completedTracks = json.getInt("completedTracks");
                lastPlayed = json.getLong("lastPlayed");
                // A missing key throws JSONException, so every field must be present, including
                // timestamp, which save always writes.
                timestamp = json.getLong("timestamp");
                JSONArray jsonTracks = json.getJSONArray("tracks");
                // Fields before tracks are already assigned when a later key fails, so a FAILED
                // loader can hold a mix of old and new values.
                tracks = new ArrayList<Track>();
                for (int i = 0; i < jsonTracks.length(); i++) {
                    JSONObject track = jsonTracks.getJSONObject(i);
                    tracks.add(new Track(track.getString("file"), track.getString("title"),
                            track.getString("description"), track.getString("type")));
                }
                // Set only after every field and track has been read.
                state = LoadState.DONE;
            } catch (JSONException e) {
                state = LoadState.FAILED;
                // JSON errors are rethrown as IOException, so callers handle a single exception
                // type.
                throw new IOException(e);
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            }
        }

        /**
         * Writes this loader's playlist, with the current time as its timestamp, to the app's
         * private file of the given name, replacing any file there.
         * @param context The context.
         * @param filename The file name.
         * @throws IOException If the file can't be written.
         */
        void save(Context context, String filename) throws IOException {
            JSONObject json = new JSONObject();
            try {
                json.put("id", id);
                json.put("title", title);
                json.put("currentTrack", currentTrack);
                json.put("progress", progress);
                json.put("completedTracks", completedTracks);
                json.put("lastPlayed", lastPlayed);
                // The saved timestamp is the time of writing, not lastPlayed; load reads it back
                // into timestamp.
                json.put("timestamp", System.currentTimeMillis());
                JSONArray jsonTracks = new JSONArray();
                // Every track field must be non-null to be read back: put with a null value leaves
                // the key out, and load requires all four keys.
                for (Track track : tracks) {
                    jsonTracks.put(new JSONObject()
                            .put("file", track.file)
                            .put("title", track.title)
                            .put("description", track.description)
                            .put("type", track.type));
                }
                json.put("tracks", jsonTracks);
            } catch (JSONException e) {
                throw new IOException(e);
            }
            // The JSON is built before the file is opened, so a JSON error leaves the old file
            // untouched; MODE_PRIVATE then replaces it.
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(json.toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
        }
    }

    /**
     * Makes a playlist of the default tracks, keeping a base playlist's id, title and playback
     * position.
     */
    static class PlaylistExpander {
        enum ExpandState { PENDING, RUNNING, DONE, CANCELLED, FAILED }

        /**
         * Shows callers the progress of the expansion; expand itself checks the separate cancelled
         * flag.
         */
        volatile ExpandState state = ExpandState.PENDING;
        /** Set by cancel() from another thread; unlike the state, expand() never overwrites it. */
        private volatile boolean cancelled;
        private final String id;
        private final String title;
        /**
         * Left at zero unless set before expand; they pass unchanged into the result.
         */
        int currentTrack;
        long progress;
        int completedTracks;
        long lastPlayed;
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] typeFlags;

        PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Sets the default tracks, one track per index of the four arrays.
         * @return This expander.
         */
        PlaylistExpander setDefaultTracks(String[] files, String[] titles, String[] descriptions,
                                          String[] typeFlags) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.typeFlags = typeFlags;
            return this;
        }

        /**
         * Makes the playlist of the default tracks with this expander's id, title and playback
         * position.
         * @return The playlist, or null when cancelled or when the default track arrays are
         * missing or differ in length.
         */
        Playlist expand() {
            // Checked only once, at the start; a later cancel still lets expand return its
            // playlist, though isCancelled then reports true.
            if (cancelled) {
                return null;
            }
            state = ExpandState.RUNNING;
            // Example: three files and two titles give FAILED and null, while empty arrays of
            // equal length give a playlist with no tracks.
            if (files == null || titles == null || descriptions == null || typeFlags == null
                    || titles.length != files.length || descriptions.length != files.length
                    || typeFlags.length != files.length) {
                state = ExpandState.FAILED;
                return null;
            }
            List<Track> tracks = new ArrayList<Track>();
            for (int i = 0; i < files.length; i++) {
                // Index i of each array forms one track, and typeFlags supplies its type.
                tracks.add(new Track(files[i], titles[i], descriptions[i], typeFlags[i]));
            }
            state = ExpandState.DONE;
            // Each call builds a new list and playlist, so expand can run again after
            // setDefaultTracks changes the arrays.
            return new Playlist(id, title, tracks, currentTrack, progress, completedTracks,
                    lastPlayed);
        }

        void cancel() {
            cancelled = true;
            // The flag is set before the state, so a thread that sees CANCELLED also sees
            // isCancelled as true.
            state = ExpandState.CANCELLED;
        }

        boolean isCancelled() {
            return cancelled;
        }
    }
}
