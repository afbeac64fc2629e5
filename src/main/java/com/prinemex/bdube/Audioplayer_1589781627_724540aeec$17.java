package com.prinemex.bdube;

// Callback receiving the track details of an audio item.
final class Audioplayer_1589781627_724540aeec$17 implements TrackDetailsCallback {
    final Audioplayer_1589781627_724540aeec this$0;
    final AudioItem val$item;

    Audioplayer_1589781627_724540aeec$17(Audioplayer_1589781627_724540aeec audioplayer, AudioItem audioitem) {
        this$0 = audioplayer;
        val$item = audioitem;
    }
    
    /**
     * Removes the progress dialog, fills in the track info and shows the info dialog.
     */
    @Override
    public void onTrackDetails(TrackDetails result) {
    	// The progress dialog (id 3) is removed before the info dialog (id 2) is shown.
    	this$0.removeDialog(3);
    	Audioplayer_1589781627_724540aeec.access$5300(this$0);
        this$0.infoTitle = val$item.title;
        // Load up whatever we have.
        if (result != null) {
            this$0.infoArtist = result.artist;
            this$0.infoAlbum = result.album;
            this$0.infoGenre = result.genre;
        } else {
            // Blank values keep the previous item's details from showing when no result arrives.
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoGenre = "";
        }
        
        this$0.infoNotes = "";
        this$0.infoFilename = val$item.filename;
        Audioplayer_1589781627_724540aeec.access$5100(this$0);
        this$0.showingTrackInfo = true;
        Audioplayer_1589781627_724540aeec.access$5500(this$0);
        // Every info field is set before showDialog, so the dialog is built from this item's
        // values.
        this$0.showDialog(2);
    }
}
