package com.prinemex.bdube;

/**
 * A track found in a playlist, with the path of its cached file, or null when it is not cached.
 */
public class PlaylistResult {

    public final String playlistId;
    public final AudioItem track;
    public final String path;

    public PlaylistResult(String playlistId, AudioItem track, String path) {
        this.playlistId = playlistId;
        this.track = track;
        this.path = path;
    }
}
