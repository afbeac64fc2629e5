/*
 * Operations a client gets after binding to the cache service. In the player screen's calls the
 * key is the track URL: it calls changeCacheFile once connected, then downloadFile, isDownloaded
 * and getFilePath.
 */
package com.prinemex.bdube;

import android.app.PendingIntent;

/**
 * What a bound client can ask of the audio cache: its items, downloads and cache files.
 */
public interface AudioCacheManager {

    void setItemDownloaded(String url, boolean downloaded);

    void setItemStatus(String url, CacheItem.Status status);

    void setItemProgressStatus(String url, int progress, CacheItem.Status status);

    void setItemProgress(String url, int progress);

    String getCacheDirectory();

    boolean downloadFile(String key);

    boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent onFinished);

    void cancelDownload(String key);

    boolean deleteCachedFile(String key);

    CacheItem getItem(String key);

    boolean containsItem(String key);

    boolean isDownloaded(String key);

    String getFilePath(String key);

    String getFileName(String key);

    void changeCacheFile(String filename);

    void mergeAndDelete(String filename);
}
