/*
 * Subclass of the player screen that overrides its factory methods, so the inherited flow in
 * showTrackInfo and trackInfoReady builds this package's presenters. Those presenters write the
 * info fields below instead of the base track fields. trackInfoMessage reads the info fields back
 * when trackInfoDetected rebuilds the dialog text.
 */
package com.prinemex.bdube;

/**
 * The player screen with the other track info callbacks: its dialog shows genre and file name.
 */
public class Audioplayer_1589781627_724540aeec extends Audioplayer_1589781627_c4ffd6cc09 {

    // Set by this screen's track info callbacks.
    String infoTitle = "";
    String infoArtist = "";
    String infoAlbum = "";
    String infoGenre = "";
    String infoNotes = "";
    String infoFilename = "";
    boolean showingTrackInfo;

    @Override
    String trackInfoMessage() {
        // The argument order (title, artist, album, genre, filename) must match the placeholders
        // of track_file_info_message.
        return getString(R.string.track_file_info_message, infoTitle, infoArtist, infoAlbum, infoGenre, infoFilename);
    }

    @Override
    PlaylistCallbacks.TrackInfoCallback trackInfoCallback(AudioItem item) {
        return new Audioplayer_1589781627_724540aeec_TrackInfoForwarder(this, item);
    }

    @Override
    TrackDetailsCallback trackDetailsCallback(AudioItem item) {
        return new Audioplayer_1589781627_724540aeec_TrackDetailsPresenter(this, item);
    }

    @Override
    Runnable noTrackDetails(AudioItem item) {
        return new Audioplayer_1589781627_724540aeec_NoTrackDetailsPresenter(this, item);
    }

    @Override
    Runnable trackInfoFailed() {
        return new Audioplayer_1589781627_724540aeec_TrackInfoFailureReporter(this);
    }
}
