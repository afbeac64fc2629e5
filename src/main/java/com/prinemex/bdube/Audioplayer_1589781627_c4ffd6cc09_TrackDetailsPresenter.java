/*
 * Receives the tag lookup result for one item and copies it, with the item's own title and url,
 * into the activity's track fields. The activity and item are fixed at construction. The callback
 * removes dialog 3, stops the activity's lookup, sets every field, marks info as available and
 * notifies the activity, then opens dialog 2.
 */
package com.prinemex.bdube;

/**
 * Fills the activity's track fields from the details lookup and then shows the info dialog.
 */
final class Audioplayer_1589781627_c4ffd6cc09_TrackDetailsPresenter implements TrackDetailsCallback {

    final AudioItem item;

    final Audioplayer_1589781627_c4ffd6cc09 activity;

    Audioplayer_1589781627_c4ffd6cc09_TrackDetailsPresenter(Audioplayer_1589781627_c4ffd6cc09 audioplayer, AudioItem audioitem) {
        activity = audioplayer;
        item = audioitem;
    }

    @Override
    public final void onTrackDetails(TrackDetails td) {
        // The pending dialog is removed before the result dialog is shown.
        activity.removeDialog(3);
        activity.stopTrackInfoLookup();
        // Title and url always come from the item, whether or not details arrived.
        activity.trackTitle = item.title;
        if (td != null) {
            activity.trackArtist = td.artist;
            activity.trackAlbum = td.album;
            activity.trackYear = td.year;
        } else {
            // Blanked so values from a previously shown track do not remain.
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
        }
        // The comment is blanked on both paths, since neither the item nor the tags supply one.
        activity.trackComment = "";
        activity.trackUrl = item.url;
        activity.trackInfoDetected();
        // The flag is set after trackInfoDetected and before infoRetrieved, so trackInfoDetected
        // runs with the flag as it was, while infoRetrieved and the dialog see it true.
        activity.trackInfoAvailable = true;
        activity.infoRetrieved();
        activity.showDialog(2);
    }

}
