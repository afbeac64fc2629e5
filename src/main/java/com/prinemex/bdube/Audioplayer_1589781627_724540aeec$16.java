package com.prinemex.bdube;

// Callback of a track info lookup started for an audio item.
final class Audioplayer_1589781627_724540aeec$16 implements PlaylistCallbacks.TrackInfoCallback {
    /**
     * The outer player and the item whose track info was requested.
     */
    final Audioplayer_1589781627_724540aeec this$0;
    final AudioItem val$item;

    Audioplayer_1589781627_724540aeec$16(Audioplayer_1589781627_724540aeec audioplayer, AudioItem audioitem) {
        this$0 = audioplayer;
        val$item = audioitem;
    }
    
    /**
     * Called with the result of the lookup; hands it to the player together with the item.
     */
    @Override
    public void onTrackInfo(PlaylistResult result) {
    	// The result is passed on together with the item captured at creation, so it lands on the
    	// item that started the lookup.
    	Audioplayer_1589781627_724540aeec.access$3300(this$0, val$item, result);
    }

    /**
     * Called when the lookup reports an error; codes -3 and -1 keep the message.
     */
    @Override
    public void onStatus(String s, int i) {
    	// Any other code leaves trackInfoError as it was.
    	if ((i == -3) || (i == -1)) {
    		this$0.trackInfoError = s;
    	}
    }
}
