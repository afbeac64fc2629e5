/*
 * Plain holder for one track; each field starts as an empty string rather than null.
 */
package com.prinemex.bdube;

/**
 * One track of a playlist.
 */
public class AudioItem {

    public String title = "";
    public String filename = "";
    public String url = "";
    public String description = "";
    public String trackType = "";
}
