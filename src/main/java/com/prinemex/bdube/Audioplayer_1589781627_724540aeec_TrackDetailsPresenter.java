/*
 * Posted to the main thread by trackInfoReady once the cached file's tags are read; tag() has
 * already turned null values into empty strings.
 */
package com.prinemex.bdube;

// Callback receiving the track details of an audio item.
final class Audioplayer_1589781627_724540aeec_TrackDetailsPresenter implements TrackDetailsCallback {
    final Audioplayer_1589781627_724540aeec activity;
    final AudioItem item;

    Audioplayer_1589781627_724540aeec_TrackDetailsPresenter(Audioplayer_1589781627_724540aeec audioplayer, AudioItem audioitem) {
        activity = audioplayer;
        item = audioitem;
    }
    
    /**
     * Removes the progress dialog, fills in the track info and shows the info dialog.
     */
    @Override
    public void onTrackDetails(TrackDetails result) {
    	// The progress dialog (id 3) is removed before the info dialog (id 2) is shown.
    	activity.removeDialog(3);
    	// Interrupts the lookup thread if one is still recorded.
    	activity.stopTrackInfoLookup();
        activity.infoTitle = item.title;
        // Load up whatever we have.
        if (result != null) {
            // When a result arrives, these come straight from the file's tags and may be empty.
            activity.infoArtist = result.artist;
            activity.infoAlbum = result.album;
            activity.infoGenre = result.genre;
        } else {
            // Blank values keep the previous item's details from showing when no result arrives.
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoGenre = "";
        }
        
        activity.infoNotes = "";
        activity.infoFilename = item.filename;
        // Rebuilds the dialog text from the info fields through this subclass's trackInfoMessage.
        activity.trackInfoDetected();
        activity.showingTrackInfo = true;
        // The result is in, so the thread reference is dropped.
        activity.infoRetrieved();
        // Every info field is set before showDialog, so the dialog is built from this item's
        // values.
        activity.showDialog(2);
    }
}
