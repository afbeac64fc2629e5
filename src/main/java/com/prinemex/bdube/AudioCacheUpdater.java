/*
 * Handles requests one at a time on the IntentService worker thread, running in the foreground. A
 * registered map for the file is updated in place; otherwise the file is read with
 * AudioCacheLoader.load. Either way the entry is updated and written back with
 * AudioCacheSaver.save.
 */
package com.prinemex.bdube;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in the cache file it started in (AUDIO_CACHE_FILENAME), which may no
 * longer be the current one: KEY is marked downloaded at PATH and the file saved. Broadcasts SAVED
 * with KEY, PATH and the autoplay extras, or ERROR with KEY.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService.
        startForeground(R.id.audio_download_notification, AudioCacheSaver.foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Other actions end here with no broadcast.
        if (!"com.prinemex.bdube.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.prinemex.bdube.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.prinemex.bdube.extra.KEY");
        String path = intent.getStringExtra("com.prinemex.bdube.extra.PATH");
        boolean saved = false;
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                // A missing or unreadable file throws IOException and goes straight to ERROR. A
                // map loaded here is saved but not registered.
                map = AudioCacheLoader.load(this, filename);
            }
            // Only the last path segment is stored, so ".../audio/ab12_song.mp3" gives
            // "ab12_song.mp3"; getFilePath rebuilds the full path from the map's folder.
            map.setFileName(key, new File(path).getName());
            // setDownloaded and setStatus each notify the map's status listener.
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            saved = AudioCacheSaver.save(this, filename, map);
        } catch (IOException e) {
            // Reported as ERROR below.
        }
        Intent out = new Intent("com.prinemex.bdube.AudioCacheUpdater.broadcast." + (saved ? "SAVED" : "ERROR"));
        out.addCategory(Intent.CATEGORY_DEFAULT);
        // Every extra of the request is copied, so ERROR carries the same extras as SAVED.
        out.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(out);
    }
}
