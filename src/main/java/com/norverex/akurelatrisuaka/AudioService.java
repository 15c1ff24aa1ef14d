/*
 * Holds the most recent playlist passed in, whether it was loaded or expanded, in a volatile
 * static field that any thread can read.
 */
package com.norverex.akurelatrisuaka;

/** A stand-in for the app's audio playback side that only keeps the playlist handed to it. */
final class AudioService {
    /** The playlist last handed over. */
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
