/*
 * Posted to the main thread by lookUpTrack and trackInfoReady when the lookup fails.
 */
package com.prinemex.bdube;

import android.widget.Toast;

// Reports that the track info could not be fetched.
final class Audioplayer_1589781627_724540aeec_TrackInfoFailureReporter implements Runnable {
    final Audioplayer_1589781627_724540aeec activity;
    
    Audioplayer_1589781627_724540aeec_TrackInfoFailureReporter(Audioplayer_1589781627_724540aeec audioplayer) {
        activity = audioplayer;
    }
    
    /**
     * Removes the progress dialog and shows an error toast.
     */
    @Override
    public void run() {
        // The progress dialog is removed so it does not stay open after the lookup fails.
        activity.removeDialog(3);
        // The info fields and dialog 2 stay as they were.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
