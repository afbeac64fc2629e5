/*
 * Binds one AudioItem to the activity for a playlist lookup: a found track is passed on together
 * with that item, while a status code can only update the activity's remembered playlist id.
 */
package com.prinemex.bdube;

/**
 * Forwards the track info lookup for one item to the activity.
 */
final class Audioplayer_1589781627_c4ffd6cc09_TrackInfoForwarder implements PlaylistCallbacks.TrackInfoCallback {

    final AudioItem item;

    final Audioplayer_1589781627_c4ffd6cc09 activity;

    Audioplayer_1589781627_c4ffd6cc09_TrackInfoForwarder(Audioplayer_1589781627_c4ffd6cc09 audioplayer, AudioItem audioitem) {
        activity = audioplayer;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(PlaylistResult result) {
        // The item comes from construction, because the result carries only a path.
        activity.trackInfoReady(item, result);
    }

    @Override
    public final void onStatus(String playlistId, int infoType) {
        // Only these two status codes record the playlist id. All others are ignored.
        if (infoType == -3 || infoType == -1) {
            activity.lastPlaylistId = playlistId;
        }
    }

}
