/*
 * Posted to the main thread by trackInfoReady when the item has no cached file to read tags from.
 */
package com.prinemex.bdube;

// Shows the track info dialog for an audio item without extra details.
final class Audioplayer_1589781627_724540aeec_NoTrackDetailsPresenter implements Runnable {
    final Audioplayer_1589781627_724540aeec activity;
    final AudioItem item;
    
    Audioplayer_1589781627_724540aeec_NoTrackDetailsPresenter(Audioplayer_1589781627_724540aeec audioplayer, AudioItem audioitem) {
        activity = audioplayer;
        item = audioitem;
    }
    
    /**
     * Removes the progress dialog, fills in the basic track info and shows the info dialog.
     */
    @Override
    public void run() {
        // Unlike the details callback, artist, album and genre are always blank here. Only the
        // title and filename come from the item.
        activity.removeDialog(3);
        // Interrupts the recorded lookup thread, if any; infoRetrieved then drops the reference.
        activity.stopTrackInfoLookup();
        activity.infoRetrieved();
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoGenre = "";
        activity.infoNotes = "";
        activity.infoFilename = item.filename;
        // trackInfoDetected builds the text through this subclass's trackInfoMessage and pushes it
        // into dialog 2 if that dialog already exists.
        activity.trackInfoDetected();
        activity.showingTrackInfo = true;
        // The fields and showingTrackInfo are set first, so the dialog reads this item's values.
        activity.showDialog(2);
    }
}
