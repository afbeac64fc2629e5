package com.prinemex.bdube;

// Shows the track info dialog for an audio item without extra details.
final class Audioplayer_1589781627_724540aeec$18 implements Runnable {
    final Audioplayer_1589781627_724540aeec this$0;
    final AudioItem val$item;
    
    Audioplayer_1589781627_724540aeec$18(Audioplayer_1589781627_724540aeec audioplayer, AudioItem audioitem) {
        this$0 = audioplayer;
        val$item = audioitem;
    }
    
    /**
     * Removes the progress dialog, fills in the basic track info and shows the info dialog.
     */
    @Override
    public void run() {
        // Unlike the details callback, artist, album and genre are always blank here. Only the
        // title and filename come from the item.
        this$0.removeDialog(3);
        Audioplayer_1589781627_724540aeec.access$5300(this$0);
        Audioplayer_1589781627_724540aeec.access$5500(this$0);
        this$0.infoTitle = val$item.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoGenre = "";
        this$0.infoNotes = "";
        this$0.infoFilename = val$item.filename;
        Audioplayer_1589781627_724540aeec.access$5100(this$0);
        this$0.showingTrackInfo = true;
        // The fields and showingTrackInfo are set first, so the dialog reads this item's values.
        this$0.showDialog(2);
    }
}
