/*
 * Immutable one-field result whose path is fixed at construction.
 */
package com.prinemex.bdube;

/**
 * A track found in the playlist: the path of its cached file, or null when it is not cached.
 */
public class PlaylistResult {

    public final String path;

    public PlaylistResult(String path) {
        this.path = path;
    }
}
