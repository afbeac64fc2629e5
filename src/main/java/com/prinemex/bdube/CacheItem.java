/*
 * Mutable record for one cached URL; a new item, which empty() also returns, has an empty
 * filename, is not downloaded, is READY and has progress 0.
 */
package com.prinemex.bdube;

/**
 * One entry of the audio cache: the local file name of a URL, whether it is downloaded, and where
 * its download stands.
 */
public class CacheItem {

    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String filename = "";
    public boolean downloaded;
    public Status status = Status.READY;
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
