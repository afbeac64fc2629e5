/*
 * A callback keyed by the cache item's key that receives only the new status.
 */
package com.prinemex.bdube;

/**
 * Told of every status change of a cache item.
 */
public interface StatusListener {

    void onStatusChanged(String key, CacheItem.Status newStatus);
}
