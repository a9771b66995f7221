package com.rallator.salahboukatier;

/**
 * Stand-in for the app's playback side, of which the PlaylistManagers call only these two: it
 * keeps the playlist handed on and plays nothing.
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
