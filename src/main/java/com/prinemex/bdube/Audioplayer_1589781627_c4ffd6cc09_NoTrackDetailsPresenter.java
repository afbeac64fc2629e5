/*
 * Posted to the main thread by trackInfoReady when the item has no cached file.
 */
package com.prinemex.bdube;

/**
 * Fallback that shows the item's title and url with empty details. Same end state as a null result
 * in the details callback.
 */
final class Audioplayer_1589781627_c4ffd6cc09_NoTrackDetailsPresenter implements Runnable {

    final AudioItem item;

    final Audioplayer_1589781627_c4ffd6cc09 activity;

    Audioplayer_1589781627_c4ffd6cc09_NoTrackDetailsPresenter(Audioplayer_1589781627_c4ffd6cc09 audioplayer, AudioItem audioitem) {
        activity = audioplayer;
        item = audioitem;
    }

    @Override
    public final void run() {
        // The progress dialog is removed and the lookup ended before the fields are filled.
        activity.removeDialog(3);
        activity.stopTrackInfoLookup();
        activity.infoRetrieved();
        activity.trackTitle = item.title;
        // Cleared so earlier track details are not shown for this item.
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackComment = "";
        activity.trackUrl = item.url;
        // trackInfoDetected reads these fields through trackInfoMessage, so they are set first,
        // and dialog 2 then shows them.
        activity.trackInfoDetected();
        activity.trackInfoAvailable = true;
        activity.showDialog(2);
    }

}
