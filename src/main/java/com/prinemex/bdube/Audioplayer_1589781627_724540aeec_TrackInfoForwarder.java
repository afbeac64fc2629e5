/*
 * Built per lookup to pass the result, or a failure code, back to the player screen.
 */
package com.prinemex.bdube;

// Callback of a track info lookup started for an audio item.
final class Audioplayer_1589781627_724540aeec_TrackInfoForwarder implements PlaylistCallbacks.TrackInfoCallback {
    /**
     * The outer player and the item whose track info was requested.
     */
    final Audioplayer_1589781627_724540aeec activity;
    final AudioItem item;

    /**
     * Built on the main thread by trackInfoCallback before the lookup thread starts. Both methods
     * are then called on that thread, so trackInfoReady reads tags off the main thread.
     */
    Audioplayer_1589781627_724540aeec_TrackInfoForwarder(Audioplayer_1589781627_724540aeec audioplayer, AudioItem audioitem) {
        activity = audioplayer;
        item = audioitem;
    }
    
    /**
     * Called with the result of the lookup; hands it to the player together with the item.
     */
    @Override
    public void onTrackInfo(PlaylistResult result) {
    	// The result is passed on together with the item captured at creation, so it lands on the
    	// item that started the lookup.
    	activity.trackInfoReady(item, result);
    }

    /**
     * Called when the lookup reports an error; codes -3 and -1 keep the playlist id.
     */
    @Override
    public void onStatus(String playlistId, int infoType) {
    	// Any other code leaves lastPlaylistId as it was.
    	if ((infoType == -3) || (infoType == -1)) {
    		// lookUpTrack sends -1 with the screen's playlistId when no playlist is loaded, and -3
    		// with the loaded playlist's id when the item is not in it.
    		activity.lastPlaylistId = playlistId;
    	}
    }
}
