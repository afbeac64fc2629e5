/*
 * Static registry of playlists by id in a ConcurrentHashMap, shared across threads. A loaded or
 * expanded playlist replaces any earlier one with the same id.
 */
package com.prinemex.bdube;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the playlists the playlist managers report, by id, for playback to pick from.
 */
public final class AudioService {

    static final Map<String, Playlist> playlists = new ConcurrentHashMap<>();

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist playlist) {
        playlists.put(playlist.id, playlist);
    }

    static void onPlaylistExpanded(Playlist playlist) {
        playlists.put(playlist.id, playlist);
    }
}
