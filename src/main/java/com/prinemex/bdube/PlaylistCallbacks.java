/*
 * Declares the nested callback through which a playlist lookup returns either a found track or a
 * numeric status with a playlist id.
 */
package com.prinemex.bdube;

/**
 * Callbacks of lookups in the loaded playlist.
 */
public interface PlaylistCallbacks {

    /**
     * The result of looking up a track: its info, or a status code (-1 no playlist loaded, -3 the
     * track is not in it).
     */
    interface TrackInfoCallback {
        void onTrackInfo(PlaylistResult result);

        void onStatus(String playlistId, int infoType);
    }
}
