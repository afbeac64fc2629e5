/*
 * Saves a registered cache map to the app's private files, running as a foreground service while
 * it works. The work runs on the IntentService worker thread. onHandleIntent looks the map up in
 * AudioCacheService and writes it with the static save, which AudioCacheUpdater reuses. It then
 * broadcasts the outcome locally with the file name.
 */
package com.prinemex.bdube;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the map registered under FILENAME to the app's file of that name, then broadcasts SAVED,
 * or ERROR when there is no such map or it cannot be written.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService.
        startForeground(R.id.audio_download_notification, foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.prinemex.bdube.extra.FILENAME");
        boolean saved = save(this, filename, AudioCacheService.getCacheMap(filename));
        Intent result = new Intent("com.prinemex.bdube.AudioCacheSaver.broadcast." + (saved ? "SAVED" : "ERROR"));
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.prinemex.bdube.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    static boolean save(Context context, String filename, AudioCacheMap map) {
        // An unregistered name returns false before any file is opened, so an existing file is
        // left as it is.
        if (map == null) {
            return false;
        }
        // FileOutputStream truncates an existing file. Buffered bytes are flushed on close, and a
        // failure there also reaches the catch, so true means the whole map was written.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                new FileOutputStream(context.getFileStreamPath(filename))))) {
            map.writeTo(out);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    static Notification foregroundNotification(Context context) {
        // Shared with AudioCacheUpdater as its foreground notification, on channel "audio_cache".
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build();
    }
}
