/*
 * A Runnable holding only the activity it was built with; each run closes dialog 3 and shows the
 * failure string as a long toast.
 */
package com.prinemex.bdube;

import android.widget.Toast;

/**
 * Dismisses the pending dialog and reports a failed lookup.
 */
final class Audioplayer_1589781627_c4ffd6cc09_TrackInfoFailureReporter implements Runnable {

    final Audioplayer_1589781627_c4ffd6cc09 activity;

    Audioplayer_1589781627_c4ffd6cc09_TrackInfoFailureReporter(Audioplayer_1589781627_c4ffd6cc09 audioplayer) {
        activity = audioplayer;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
