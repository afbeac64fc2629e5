/*
 * Mutable holder of four tag strings, each starting empty.
 */
package com.prinemex.bdube;

/**
 * Tags read from a track's file; a missing tag is "".
 */
public class TrackDetails {

    public String artist = "";
    public String album = "";
    public String genre = "";
    public String year = "";
}
