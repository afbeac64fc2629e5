/*
 * A single-method callback; the presenter treats null details as no tags found.
 */
package com.prinemex.bdube;

/**
 * Receives the tags read from a track's file.
 */
public interface TrackDetailsCallback {

    void onTrackDetails(TrackDetails details);
}
